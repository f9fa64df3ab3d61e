/*
 * Places every child of the composite in the client area less the margins and makes only
 * topControl visible. A child whose StackLayout2Data aligns an axis to something other than
 * SWT.FILL takes its preferred size on that axis and is moved to the requested side or centre,
 * then clamped by SwtUtils to the area; a child without layout data fills the whole area.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This layout supports simple alignment of controls to one element of
 * the stack, unlike the actual stack layout which stretches each control
 * to fill the entire client area.
 */
public class StackLayout2 extends StackLayout
{
	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle rect = composite.getClientArea();
		rect.x += marginWidth;
		rect.y += marginHeight;
		rect.width -= 2 * marginWidth;
		rect.height -= 2 * marginHeight;
		for (Control child : composite.getChildren())
		{
			StackLayout2Data data = (StackLayout2Data)child.getLayoutData();
			Rectangle childbounds = rect;
			if (data != null)
			{
				boolean alignx = data.horizontalAlignment != SWT.FILL;
				boolean aligny = data.verticalAlignment != SWT.FILL;
				if (alignx | aligny) 
				{
					// An aligned axis asks for the child's own preferred size, while a filled axis
					// passes the available extent as the hint.
					Point prefsize = child.computeSize(alignx ? SWT.DEFAULT : rect.width, aligny ? SWT.DEFAULT : rect.height, flushCache);
					// A copy, so that adjusting it leaves rect unchanged for later children.
					childbounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
					switch (data.horizontalAlignment)
					{
						case SWT.RIGHT:
							// RIGHT shifts x by the spare width and then falls through to LEFT to
							// take the preferred width; with 300 available and 100 preferred, x
							// moves by 200 and width becomes 100.
							childbounds.x += childbounds.width-prefsize.x;
						case SWT.LEFT:
							childbounds.width = prefsize.x;
							break;
						case SWT.CENTER:
							childbounds.x += (childbounds.width-prefsize.x)/2;
							childbounds.width = prefsize.x;
							break;
					}
					SwtUtils.lateralConstrain(childbounds, rect.x, rect.width);
					switch (data.verticalAlignment)
					{
						case SWT.BOTTOM:
							childbounds.y += childbounds.height-prefsize.y;
						case SWT.TOP:
							childbounds.height = prefsize.y;
							break;
						case SWT.CENTER:
							childbounds.y += (childbounds.height-prefsize.y)/2;
							childbounds.height = prefsize.y;
							break;
					}
					SwtUtils.verticalConstrain(childbounds, rect.y, rect.height);
				}
			}
			child.setBounds(childbounds);
			child.setVisible(child == topControl);
	    }
	}
}
