/*
 * Per-child alignment for StackLayout2; the default of SWT.FILL on both axes makes the child fill
 * the whole area.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;

public class StackLayout2Data
{
	public int horizontalAlignment;
	public int verticalAlignment;
	
    public StackLayout2Data()
    {
    	this(SWT.FILL, SWT.FILL);
    }
    
    public StackLayout2Data(int horizontalAlign, int verticalAlign)
    {
    	horizontalAlignment = horizontalAlign;
    	verticalAlignment = verticalAlign;
    }
}
