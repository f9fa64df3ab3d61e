package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A MaximizeButton is an ImageButton which supports maximizing a window
 * which is contained in one of the cells of a GridLayout.
 */
public class MaximizeButton extends ImageButton
{
	/**
	 * Create a MaximizeButton
	 * @param parent - the MaximizeButton's parent Composite
	 * @param maximizable_control - the control which is to be maximized or restored.
	 * @param layout - the layout that controls maximizable_control
	 * @param cache 
	 */
	public MaximizeButton(Composite parent, Control maximizable_control, MaximizableGridLayout layout, WPImageCache cache)
	{
		// The images start null and are set from the cache below.
		super(parent, null, null);
		_maximizable_control = maximizable_control;
		_maximize_image = cache.getImage("window-maximize.png");
		_maximize_hover = cache.getImage("window-maximize-highlight.png");
		_restore_image = cache.getImage("window-restore.png");
		_restore_hover = cache.getImage("window-restore-highlight.png");
		_layout = layout;
		this.setImages(_maximize_image, null, _maximize_hover);
		
		// The tooltips are static, loaded once and shared by all MaximizeButtons.
		if (_restore_tip == null)
			_restore_tip = TextFactory.getText("MaximizeButton.tip.restore");
		
		if (_maximize_tip == null)
			_maximize_tip = TextFactory.getText("MaximizeButton.tip.maximize");
		
		this.setToolTipText(_maximize_tip);
		this.enableHover();
	}
	private void maximize()
	{
		_maximized = true;
		// The layout hides the other children and stretches this control; the button then offers
		// restore.
		_layout.maximizeControl(_maximizable_control);
		this.setImages(_restore_image, null, _restore_hover);
		this.setToolTipText(_restore_tip);
	}
	private void restore()
	{
		_maximized = false;
		_layout.showAllControls();
		this.setImages(_maximize_image, null, _maximize_hover);
		this.setToolTipText(_maximize_tip);
	}
	
	

	/**
	 * Toggle the maximizable_control between it's normal state and the maximized state.
	 */
	protected void buttonPushed(Event event)
	{
		// This replaces ImageButton's notification, so registered selection listeners are never
		// called for this button.
		if (_maximized)
			this.restore();
		else
			this.maximize();
	}


	
	private boolean _maximized = false;
	private MaximizableGridLayout _layout;
	private Control _maximizable_control;
	private Image _maximize_image;
	private Image _maximize_hover;
	private Image _restore_image;
	private Image _restore_hover;
	
	private static String _maximize_tip;
	private static String _restore_tip;
}
