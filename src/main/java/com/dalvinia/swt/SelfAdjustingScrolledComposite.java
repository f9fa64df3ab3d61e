/*
 * Keeps scroll bar steps proportional to the visible extent: after each resize, and on layouts
 * until a real thumb size is seen, each bar's page increment becomes its thumb size and its line
 * increment a tenth of it.
 */
package com.dalvinia.swt;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

public class SelfAdjustingScrolledComposite extends ScrolledComposite
{
	public SelfAdjustingScrolledComposite(Composite parent, int style)
    {
	    super(parent, style);
	    addControlListener(
	    	new ControlAdapter()
	    	{
		        @Override
		        public void controlResized(ControlEvent e)
		        {
			        recalculateScrollIncrements();
		        }
	    	}
		);
    }
	
	public void layout(boolean changed, boolean all)
	{
		super.layout(changed, all);
		if (first)
			recalculateScrollIncrements();
	}
	
	private boolean first=true;

	public void recalculateScrollIncrements()
    {
    	ScrollBar vertical = getVerticalBar();
    	if (vertical != null)
    	{
    		vertical.setPageIncrement(vertical.getThumb());
    		if(vertical.getThumb() != 10) {
    			first = false;
    		}
    		vertical.setIncrement(Math.max(1, vertical.getThumb() / 10));
    	}
    	ScrollBar horizontal = getHorizontalBar();
    	if (horizontal != null)
    	{
    		horizontal.setPageIncrement(horizontal.getThumb());
    		if(horizontal.getThumb() != 10) {
    			first = false;
    		}
    		horizontal.setIncrement(Math.max(1, horizontal.getThumb() / 10));
    	}
    }
}
