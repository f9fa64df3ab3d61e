package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ImageViewer extends Composite
{
	public ImageViewer(Composite parent)
	{
		super(parent, SWT.NONE);
	}
}
