package com.dalvinia.plugin.wpicore.widgets;

import com.dalvinia.plugin.wpicore.ColorCache;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class allows one to specify a graphic and then have one or more
 * regions that, when clicked, cause some action to be performed.
 * 
 * For example, you may wish to present the user with some sort of image
 * and have them be able to click on a given "part" of the image to select
 * that control element. The image may have a checkered "inactive" part and
 * a circled "active" part. This class would allow you to associate an
 * action with each of those areas of the image.
 */
public class ImageRegionPicker {
  /**
   * Subclass this class to implement each region in your image that should
   * perform some action after it is clicked.
   */
  public abstract static class ImageRegion {
    /**
     * The clicked( ) callback will be called when the associated image
     * region is clicked.
     */
    public abstract void clicked();
    
    /** @see ImageRegionMode for details on drawing modes/styles */
    public ImageRegion(Rectangle rect, ImageRegionMode mode, String label_text_on_mouseover ) {
      _rectangle = rect;
      _draw_mode = mode;
      _text = label_text_on_mouseover;
    }
    
    /**
     * Uses canvas coordinates from the mouse event. The image is drawn at 0,0, so a rectangle is
     * given in image pixels.
     */
    private boolean contains(int x, int y) {
      return _rectangle.contains(x, y);
    }
    
    /**
     * A region is marked dirty only when its hover state changes, so moving within a region, or
     * staying outside it, causes no repaint.
     */
    private void setHovered( boolean mouse_is_hovering ) {
      if ( _mouse_is_hovering != mouse_is_hovering ) {
        _dirty = true;
      }
      _mouse_is_hovering = mouse_is_hovering;
    }
    
    /**
     * Outlines are drawn translucent at ALPHA. The label is drawn fully opaque whenever it is
     * non-null, whether or not the mouse hovers; passing null shows no label.
     */
    private void paintSelectedRectangle( GC gc ) {
      Rectangle r = _rectangle;
      
      // Draw the "underlining" line for an underline-mode ImageRegion
      if ( _mouse_is_hovering && _draw_mode == ImageRegionMode.UNDERLINE ) {
        gc.setLineWidth( 3 );
        gc.setAlpha( ALPHA );
        gc.setForeground( ColorCache.GOUCH_BLUE );
        // The 3-pixel line lies on the bottom edge of the rectangle.
        gc.drawLine( r.x, r.y + r.height, r.x + r.width, r.y + r.height );
      }
      
      // Draw the "bevelled" square for a rectangular-mode ImageRegion
      if ( _mouse_is_hovering && _draw_mode == ImageRegionMode.RECTANGULAR ) {
        gc.setLineWidth( 1 );
        gc.setAlpha( ALPHA );
        
        gc.setForeground( ColorCache.WHITE );
        // A white outline one pixel inside and black outlines on the edge give the bevelled look.
        gc.drawRoundRectangle( r.x + 1, r.y + 1, r.width - 1, r.height - 1, 1, 1 );
        
        gc.setForeground( ColorCache.BLACK );
        gc.drawRoundRectangle( r.x, r.y, r.width - 1, r.height - 1, 1, 1 );
        
        gc.setForeground( ColorCache.BLACK );
        gc.drawRoundRectangle( r.x, r.y, r.width, r.height, 0, 0 );
      }
      
      // Draw the help text overlaying the ImageRegion area
      if ( _text != null ) {
        gc.setAlpha( NO_ALPHA );
        gc.setForeground( ColorCache.WHITE );
        gc.setBackground( ColorCache.GOUCH_BLUE );
        Point text_extent = gc.stringExtent( _text );
        // The text is centred horizontally, and its top sits 8/7 of the text height above the
        // bottom edge. For example, text 14 pixels high starts 16 pixels above the bottom.
        gc.drawText( _text, _rectangle.x + _rectangle.width/2 - text_extent.x/2,
            _rectangle.y + _rectangle.height - (text_extent.y * 8 / 7),
            SWT.DRAW_TRANSPARENT );
      }
    }
    
    private void redraw( Canvas c ) {
      // Only regions whose hover state changed are repainted. The flag is cleared first, so later
      // mouse events do not repaint them again until the state changes.
      if ( !_dirty ) return;
      _dirty = false;
      
      Rectangle r = _rectangle;
      c.redraw( r.x - 10, r.y - 10, r.x + r.width + 10, r.y + r.height + 10, false );
    }
    
    private boolean          _dirty;
    private boolean          _mouse_is_hovering;
    private ImageRegionMode  _draw_mode;
    private final Rectangle  _rectangle;
    private String           _text = "";
  }
  
  /**
   * Specify the ImageRegion drawing mode.
   *
   * <ul>
   * <li>UNDERLINE: You will see a GOUCH_BLUE underline added to the bottom
   *     of the ImageRegion.</li>
   * <li>RECTANGULAR: You will see a set of rectangles bordering the image region.</li>
   * <li>NO_OUTLINE: There will be no change to the current image frame when the mouse
   *     hovers over the associated ImageRegion</li>
   * </ul>
   */
  public enum ImageRegionMode {
    UNDERLINE,
    RECTANGULAR,
    NO_OUTLINE
  }
  
  /** The image to display in this widget */
  public void setImage( Image image ) {
    // Must be set before createControl, which reads the image size.
    _image = image;
  }
  
  /** Register a new active area on the image. @see ImageRegion for details. */
  public void addImageRegion( ImageRegion region ) {
    // Regions are kept in a HashSet, so the order of painting and of clicked() calls is not fixed.
    // Adding an equal region twice keeps only one.
    _regions.add( region );
  }
  
  /**
   * Create the ImageRegionPicker in the given Composite parent.
   * 
   * @return The Control you can add restrictions / layouts to. */
  public Control createControl( Composite parent ) {
    createImageRegion( parent );
    return _canvas;
  }
  
  private void createImageRegion(Composite parent) {
    // With NO_BACKGROUND the paint listener must cover the whole canvas. That holds because the
    // canvas is sized to the image drawn at 0,0.
    _canvas = new Canvas( parent, SWT.NO_BACKGROUND );
    
    // Use transparent backgrounds, if necessary
    _canvas.setBackground( null );
    parent.setBackground( null );
    
    // Size the canvas to the image and paint it
    _canvas.setLayoutData( new GridData( _image.getImageData().width, _image.getImageData().height ) );
    _canvas.addPaintListener( new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // The translucent outlines and antialiasing below rely on advanced graphics.
        e.gc.setAdvanced( true );
        e.gc.setAntialias( SWT.ON );
        // The image is drawn first so the region overlays land on top of it.
        e.gc.drawImage( _image, 0, 0  );
        
        for ( ImageRegion r : _regions ) {
          r.paintSelectedRectangle( e.gc );
        }
      }
    });
    
    // Add listeners for the given image regions
    _canvas.addMouseMoveListener( new MouseMoveListener() {
      @Override
      public void mouseMove(MouseEvent e) {
        noticeMouse( e );
      }
    });

    _canvas.addMouseTrackListener( new MouseTrackListener() {
      @Override
      public void mouseEnter(MouseEvent e) {
        noticeMouse( e );
      }

      @Override
      public void mouseExit(MouseEvent e) {
        forgetMouse();
      }

      @Override
      public void mouseHover(MouseEvent e) {
      }
    });

    _canvas.addMouseListener( new MouseListener() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {
      }

      @Override
      public void mouseDown(MouseEvent e) {
      }

      @Override
      public void mouseUp(MouseEvent e) {
        // A click fires on mouse up. Every region containing the point is clicked, so overlapping
        // regions all fire.
        for ( ImageRegion r : _regions ) {
          if (r.contains( e.x, e.y )) {
            r.clicked();
          }
        }
      }
    });    
  }
  
  /**
   * Recomputes the hover state of every region, then repaints only the regions that changed.
   */
  private void noticeMouse(MouseEvent e) {
    for ( ImageRegion r : _regions ) {
      r.setHovered( r.contains( e.x, e.y ) );
    }
    redraw();
  }
  
  /**
   * On mouse exit all regions drop their hover highlight.
   */
  private void forgetMouse() {
    for ( ImageRegion r : _regions ) {
      r.setHovered( false );
    }
    redraw();
  }
  
  private void redraw() {
    for ( ImageRegion r : _regions ) {
      r.redraw( _canvas );
    }
  }

  private Canvas _canvas;
  private Image  _image;
  private HashSet<ImageRegion> _regions = new HashSet<ImageRegion>();
  
  /**
   * 150 of 255 is about 59% opaque; 255 is fully opaque.
   */
  private static final int ALPHA    = 150;
  private static final int NO_ALPHA = 255;
}
