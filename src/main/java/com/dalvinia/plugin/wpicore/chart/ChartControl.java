package com.dalvinia.plugin.wpicore.chart;

import com.webperfcenter.util.Debug;
import com.dalvinia.chart.LineChart;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.image.ImageConverter;
import com.dalvinia.swt.async.AsyncUpdater;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

/**
 * Canvas that draws a WpiChart's JFreeChart through AWT into a cached SWT image. The chart is
 * built off the UI thread, and the image is kept until a resize or a chart change discards it.
 */
public class ChartControl extends Canvas
{

	public ChartControl(Composite parent,
		int      swt_style)
    {
		// NO_BACKGROUND is safe because every paint either draws the full-size image or fills the
		// damaged area. Clearing NO_REDRAW_RESIZE makes a resize repaint everything, since the
		// image is re-rendered at the new size.
		super(parent, (swt_style | SWT.NO_BACKGROUND) & ~SWT.NO_REDRAW_RESIZE);
		clearChartMaker();
		addControlListener(_responder);
		addDisposeListener(_responder);
		addPaintListener(_responder);
    } // end constructor for ChartControl



	/**
     *  Set the specified chart to be displayed within this Canvas. If exclusive is true, the given chart
     *  maker will be destroyed when it is replaced or when this widget is disposed.
     */
	public void setChart(WpiChart chart,
		boolean exclusive)
		{       checkWidget();
        // Passing the same chart again keeps the current chart and image and only updates the
        // exclusive flag. destroyChartMaker runs before the flag is overwritten, so the old maker
        // is destroyed according to its own setting.
        if(_chart_maker != chart)
        {       destroyChartMaker();

	        _chart_maker = chart;
        }

        // save a copy of the desired setting to be honored next time
        _destroy_chart_maker = ((exclusive) & (chart != null));

        redraw();
		} // end method setChart


	/**
	 *  Set the image mode for rendering. This must be called prior to the widget displaying the chart.
	 *
	 *  @param image_mode
	 *         one of the managed constants defined in java.awt.image.BufferedImage. These values indicate
	 *         the number of color bits per-pixel and the color model used.
	 *  @see          java.awt.image.BufferedImage
	 */
	public void setImageMode(int image_mode)
	{
	    checkWidget();
	    _image_mode = image_mode;
	} // end method setImageMode()


	/**
	 *  Destroy the previously loaded image (deferred to the UI thread).
	 *
	 *  @return true if an image was destroyed, false otherwise.
	 */
	boolean destroyImage()
	{       Image the_image = _current_image;
        // The field is cleared first so the next getImage renders a fresh image. Disposal is
        // queued on the UI thread because this method is also reached from chartChanged on other
        // threads, and a paint already holding the image finishes first.
        _current_image = null;

        if(the_image != null)
        {       getDisplay().asyncExec(new Runnable()
            {       public void run()
	            {       the_image.dispose();
	            }
	        });

        } // end if we have the image, so free it

        // refresh uses this result to decide whether a redraw is needed.
        return((the_image != null) ? true : false);
	} // end method destroyImage()


	/**
	 *  Destroy the previously loaded chart and its associated image (if any).
	 */
	void destroyChart()
	{       destroyImage();
	    // Detach the listener so the old chart's changes no longer trigger refresh.
	    if(_current_chart != null)
	    {       _current_chart.removeChangeListener(_responder);
	        _current_chart = null;
	    } // end if we have the chart, so free it
	} // end method destroyChart



	/**
     *  Destroy whatever chart maker is loaded.
     */
	void destroyChartMaker()
	{       destroyChart();
	    // The flag is only true for an exclusive, non-null maker.
	    if(_destroy_chart_maker)
	    {       _chart_maker.destroy();
	    }
	} // end method destroyChartMaker



	/**
     *  Destroy all previously established internal caches.
     */
	void destroyInternalCaches()
	{       _chart_image = null;
	    _swt_image_data_cache = null;
	} // end method destroyInternalCaches()



	/**
     * Clear the chart maker field of the ChartControl.
     */
	void clearChartMaker()
	{
		_chart_maker = null;
		_destroy_chart_maker = false;
	} // end method clearChartMaker



    /**
     *  Return a SWT image that represents the chart maintained by this Canvas.
     */
    Image getImage()
    {
    	    if(_current_image == null)
        {
        	    JFreeChart chart = getChart();
        	    if(chart != null)
        	    {
        	    		// Chart is rendered at twice the size and then scaled down for smoother output.
        	    		int width = _dimensions.width * 2;
            int height = _dimensions.height * 2;
            BufferedImage highResImg = new BufferedImage(width, height, _image_mode);
            Graphics2D highResGfx = highResImg.createGraphics();

            // Configure anti-aliasing and quality hints for the offscreen renderer
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION, java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_COLOR_RENDERING, java.awt.RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_DITHERING, java.awt.RenderingHints.VALUE_DITHER_ENABLE);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_FRACTIONALMETRICS, java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL, java.awt.RenderingHints.VALUE_STROKE_PURE);
            // This replaces the text antialiasing value set above; the last value set for a key is
            // the one used.
            highResGfx.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);

            // Perform the rendering at high quality
            highResGfx.scale(2, 2);
            chart.draw(highResGfx, new Rectangle(0, 0, _dimensions.width, _dimensions.height));
            highResGfx.dispose();

            // This buffer is reused between renders and is not cleared first.
            BufferedImage img = getRenderingImage();
            Graphics2D gfx = (Graphics2D) img.getGraphics();
            gfx.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            // Scale the high resolution chart into the low-res buffer which will be used to produce the SWT image
            gfx.drawImage(highResImg, 0, 0, _dimensions.width, _dimensions.height, null);
            gfx.dispose();

            ImageData cached = null;
            if(_swt_image_data_cache != null)
                cached = _swt_image_data_cache.get();

            // The converter may fill the cached ImageData in place; only a newly allocated one
            // replaces the soft reference.
            ImageData converted = ImageConverter.convertToSWT(img, cached, true);
            if(converted != cached)
                _swt_image_data_cache = new SoftReference<ImageData>(converted);

            // This control owns the image, and destroyImage disposes it.
            _current_image = new Image(getDisplay(), converted);
            } // end if we have a chart, render!

        } // end if we need to render the image

        return(_current_image);
    } // end method getImage



	/**
     *  Get a buffered image suitable for use in rendering the chart.
     *
     *  <p>This uses a soft reference to try to avoid allocating too many buffers needlessly.</p>
     */
    private BufferedImage getRenderingImage()
    {
    	    BufferedImage img = null;

        // The soft reference may have been cleared by GC, in which case a new buffer is allocated.
        // controlResized drops the buffer, so a stale size is never reused.
        if(_chart_image != null)
          img = _chart_image.get();

        if(img == null)
        {
        	    img = new BufferedImage(_dimensions.width,
        		    _dimensions.height,
        		    _image_mode);
            _chart_image = new SoftReference<BufferedImage>(img);
        } // end if we don't have the image, create it

        return(img);
    }



    /**
     *  Get the JFreeChart instance displayed within this ChartControl.
     *
     *  <p>If no chart exists yet, its creation is scheduled asynchronously and null is returned until
     *  it is available.</p>
     */
    private JFreeChart getChart()
    {

        // getAndSet ensures at most one creation job is queued at a time. The job resets the flag
        // on every path.
        if((_current_chart == null) &&
           (_chart_maker != null) &&
           !_needs_new_chart.getAndSet(true))
        {
        	    // the chart is created on the metric storage service's alternate queue
        	    final Color bg = Charting.convertAndDispose(getBackground());
        	    Color fg_ = Charting.convertColor(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
        	    // If the shadow colour matches the background, the foreground is used instead so
        	    // the axes stay visible.
        	    if(fg_.equals(bg))
        		    fg_ = Charting.convertAndDispose(getForeground());
        	    final Color fg = fg_;
        	    final Color background_paint = Charting.convertColor(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        	    MetricStorageService.getInstance().sendToAlternateQueue(new Runnable()
        	    {	public void run()
        	    {
        	    		// Re-read the maker, because disposal or setChart may have cleared it
        	    		// after this job was queued.
        	    		WpiChart chart_maker = _chart_maker;
        	    		if(chart_maker == null)
        	    		{	_needs_new_chart.set(false);
            		return;
        	    		}

        	    		// This is the same lock paintControl takes, so the chart is never built
        	    		// while the model is being modified.
        	    		synchronized(chart_maker.getModificationLock())
        	    		{
        	    			try
                    {
        	    				JFreeChart new_chart = chart_maker.createChart(bg);
                    // A null chart still clears the flag and requests a redraw in finally, so the
                    // next paint schedules another attempt.
                    if(new_chart == null)
                    	    return;

                Plot plot = new_chart.getPlot();
                plot.setBackgroundPaint(background_paint);
                if(plot instanceof XYPlot)
                {       XYPlot xy = ((XYPlot)plot);
                	    LineChart.setAxisAppearance(xy.getDomainAxis(), fg);
                	    LineChart.setAxisAppearance(xy.getRangeAxis(), fg);
                } // end if we have an XY Plot to work with

                // save the new chart instance ... and listen for changes in it
                new_chart.addChangeListener(_responder);
                // The chart is published only after it is fully configured, so the UI thread never
                // reads a half-set-up chart through the volatile field.
                _current_chart = new_chart;
                    } // end try
                    finally
                    {	_needs_new_chart.set(false);
	            	        // The job runs off the UI thread, so the repaint is requested through
	            	        // AsyncUpdater.
	            	        AsyncUpdater.getInstance().redraw(ChartControl.this); // we changed something, so let folks know we should be redrawn
		    } // end finally we no longer need to do the work
                    } // end synchronized chart
        	    } // end run method
        	    });
        } // end if we need to go look for a chart

	    // This stays null until the queued job finishes; callers must handle that.
	    return(_current_chart);
    } // end method getChart()



    /** the BufferedImage type used when rendering the chart */
	private int _image_mode = BufferedImage.TYPE_INT_ARGB;


	/** the handler for all listener responsibilities of this ChartControl */
	private final ChartResponder _responder = new ChartResponder();


	/**
	 * Our handler for all of the listener responsibilities associated with this ChartControl.
	 *
	 */
	class ChartResponder
	implements ChartChangeListener,
	ControlListener,
	DisposeListener,
	PaintListener
	{

		/**
		 * {@inheritDoc}
		 */
		public void widgetDisposed(DisposeEvent evt)
		{
			// Destroy the maker while its exclusive flag is still valid, then clear the reference
			// and the flag.
			destroyChartMaker();
			destroyInternalCaches();
			clearChartMaker();
		} // end method widgetDisposed



		/**
		 * {@inheritDoc}
		 */
		public void paintControl(PaintEvent evt)
		{
            // While a chart is being built, only the damaged area is filled with the background.
            if(_needs_new_chart.get())
            {	evt.gc.fillRectangle(evt.x, evt.y, evt.width, evt.height);
            	return;
            }

        		WpiChart chart = _chart_maker;
        		if(chart != null)
        		{
        			try
        			{
    	                /*
    	                 * technically, the user could be modifying the model
    	                 * when this happens, so let's be prepared in case.
    	                 */
        				boolean drawn = false;
        				synchronized(chart.getModificationLock())
        				{	synchronized(ChartControl.this)
        				{
        					Image image = getImage();
        					if(image != null)
        					{	evt.gc.drawImage(image, 0, 0);
        						drawn = true;
        					}
        				} // end sync chart-control
        				} // end sync model
        				// Returning here skips the background fill once the image has been drawn.
        				if(drawn)
        					return;
        			} // end try
        			catch(RuntimeException re)
        			{
        				Debug.log.out("ChartControl.paintControl() - exception while rendering chart:", re);
        			} // end exception handling
        		} // end if we have a chart

        		// This runs when there is no maker, no image yet, or rendering threw an exception; it
        		// paints the damaged area with the background colour.
        		evt.gc.fillRectangle(evt.x, evt.y, evt.width, evt.height);
		} // end method paintControl


		/**
		 * {@inheritDoc}
		 */
		public void controlMoved(ControlEvent evt)
		{

		} // end method controlMoved



		/**
		 * {@inheritDoc}
		 */
		public void controlResized(ControlEvent evt)
		{
			// destroy the cached image and image_data so that they do not clog up so much room
			// on the heap.
			Point sz = getSize();
			// The new size is stored before the caches are dropped, so the next getImage renders
			// at that size.
			_dimensions.width = sz.x;
			_dimensions.height = sz.y;

			destroyInternalCaches();
			destroyImage();
		} // end method controlResized()


		/**
		 * {@inheritDoc}
		 */
		public void chartChanged(ChartChangeEvent evt)
		{
			// Change events may arrive on any thread; refresh only discards the image and
			// schedules a redraw.
			refresh();
		} // end method chartChanged


	} // end class ChartResponder


	/** A reference to the ChartMaker that will be viewable via this widget instance */
	WpiChart _chart_maker;


	/** an internal indication to whether or not the _chart_maker should be destroyed or not */
	private boolean _destroy_chart_maker;


	/** The current JFreeChart configured to be displayed by this widget. */
	private volatile JFreeChart _current_chart = null;


	/** The current SWT image to display for the specified ChartMaker. */
	private volatile Image _current_image = null;


	/** a cached image used when actually rendering the image (see the getImage method) */
	private Reference<BufferedImage> _chart_image = null;


	/** a cached image data referenced not by SWT, but us to allow additional images to be rendered faster */
	private Reference<ImageData> _swt_image_data_cache = null;


	/** our most recent set of dimensions */
	final Rectangle _dimensions = new Rectangle();


	/** are we needing a new chart to hit the screen or...? */
	private AtomicBoolean _needs_new_chart = new AtomicBoolean(false);



	/**
	 *  Refresh the image (if any) displayed by this ChartControl.
	 *
     *  <p>This method will not directly repaint the canvas. If an image was discarded, it requests an
     *  asynchronous redraw on the UI-Thread.</p>
     */
	public void refresh()
    {
        // No redraw is requested when there was no image to discard.
        if(destroyImage())
		{	AsyncUpdater.getInstance().redraw(this);
		}
    } // end method refresh



} // end class ChartControl
