package com.dalvinia.plugin.wpicore.chart;

import com.dalvinia.chart.WpiChartFactory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Static helpers that convert colours between AWT and SWT and cache the default chart palette.
 */
public class Charting
{
    /**
     * This caches the initial list of colors that would be returned by {@link #convertDefaultChartColor(int)}.
     */
	private static Reference<RGB []>   COLORS = null;
	
	
	private static ArrayList<Color> SWT_COLORS = null;

	/**
	 * Convert one of the default chart colors into an SWT color.
	 * <p>
	 * The converted colors are cached and recreated if they have been disposed.
	 */
	public static Color convertDefaultChartSWTColor(int index)
	{
		// The index wraps around the palette: with 10 colours, 12 becomes 2. A negative index
		// stays negative after % and fails on the list lookup.
		index %= getDefaultChartRgbs().length;
		
		if(SWT_COLORS == null)
		{
			SWT_COLORS = new ArrayList<Color>();
			for(int i=0; i<getDefaultChartRgbs().length; i++)
			{
				SWT_COLORS.add(i, null);
			}
		} // end if we haven't converted any of the colors yet
		
		// A colour is recreated if it is missing or has been disposed elsewhere.
		if((SWT_COLORS.get(index) == null) || SWT_COLORS.get(index).isDisposed())
		{
			SWT_COLORS.set(index, new Color(Display.getDefault(), convertDefaultChartColor(index)));
		} // end if we had a null or disposed color
		
		return(SWT_COLORS.get(index));
	}
	
	
	
	/**
     * Convert one of the default chart colors into the RGB equivalent for it.
     */
	public static RGB convertDefaultChartColor(int index)
	{
		RGB[] rgbs = getDefaultChartRgbs();
		return rgbs[index%rgbs.length];
	}


	/**
	 * Synchronized so only one thread rebuilds the palette after the soft reference has been
	 * cleared.
	 */
	private static synchronized RGB[] getDefaultChartRgbs()
    {
        RGB [] rgbs = null;
		
		if(COLORS != null)
		{
			rgbs = COLORS.get();
		} // end if we had a cached array
		
		if(rgbs == null)
		{
			java.awt.Color[] def_colors = WpiChartFactory.getDefaultColorList();
			rgbs = new RGB[def_colors.length];
			
			for(int idx = (rgbs.length - 1); idx >= 0; idx--)
			{
				java.awt.Color c = def_colors[idx];
				rgbs[idx] = new RGB(c.getRed(),
					c.getGreen(),
					c.getBlue());
			} // end for each color
			
			COLORS = new SoftReference<RGB[]>(rgbs);
			return rgbs;
		} // end if we need to seed the colors array
		
		return rgbs;
    }


    /**
     *  Convert the specified SWT color into its AWT equivalence.
     *  
     *  @implNote this method does NOT dispose of the colour
     */
	public static java.awt.Color convertColor(Color c)
    {       return(new java.awt.Color(c.getRed(),
        c.getGreen(),
        c.getBlue()));
    } // end method convertColor



    /**
     *  Convert the specified SWT color into its AWT equivalence, then dispose of it.
     *  
     *  @implNote the colour has to be disposed! be aware where this method is called.
     */
	public static java.awt.Color convertAndDispose(Color c)
    {
    	    // c is disposed even if the conversion throws.
    	    try
    	    {       return(convertColor(c));
    	    } // end try
    	    finally
    	    {       c.dispose();
    	    } // end try
    } // end method convertAndDispose

} // end class Charting
