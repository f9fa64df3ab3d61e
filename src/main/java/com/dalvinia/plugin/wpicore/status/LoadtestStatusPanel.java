package com.dalvinia.plugin.wpicore.status;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

public class LoadtestStatusPanel extends Composite
{
	public LoadtestStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
	}
}
