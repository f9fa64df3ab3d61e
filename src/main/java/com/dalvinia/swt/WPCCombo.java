package com.dalvinia.swt;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class WPCCombo extends CCombo
{
	public WPCCombo(Composite parent, int style)
	{
		super(parent, style);
	}

	List list;
}
