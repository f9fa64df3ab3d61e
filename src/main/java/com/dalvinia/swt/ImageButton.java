package com.dalvinia.swt;

import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * An ImageButton is like a Button, except it's displayed as an image
 * instead of badly decorated text.
 * */
public class ImageButton extends Composite implements
		MouseListener , MouseTrackListener
{
	/**
	 * Create an<code>ImageButton</code>.
	 * @param parent - the ImageButton's parent container
	 * @param image - the image to be displayed for the ImageButton
	 */
	public ImageButton(Composite parent, Image image)
	{
		this(parent, image, null);
	}
	/**
	 * Create an<code>ImageButton</code>.
	 * @param parent - the ImageButton's parent container
	 * @param image - the image to be displayed for the ImageButton when it is enabled
	 * @param disabled_image - the image to be displayed for the ImageButton when it is disabled
	 */
	public ImageButton(Composite parent, Image image, Image disabled_image)
	{
		this(parent, image, disabled_image, null);
	}
	/**
	 * Create an<code>ImageButton</code>.
	 * @param parent - the ImageButton's parent container
	 * @param image - the image to be displayed for the ImageButton when it is enabled
	 * @param disabled_image - the image to be displayed for the ImageButton when it is disabled
	 * @param hover_image - the image to be displayed for the ImageButton when the cursor is over it and it is enabled
	 */
	public ImageButton(Composite parent, Image image, Image disabled_image, Image hover_image)
	{
		// The image is drawn by a child Label. The zero-margin FillLayout makes the label cover
		// the whole composite.
		super(parent, 0);
		_image = image;
		_disabled_image = disabled_image;
		_hover_image = hover_image;
		FillLayout layout = new FillLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		this.setLayout(layout);
		_label = new Label(this, SWT.CENTER);
		_label.setImage(_image);
		_label.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		_label.addMouseListener(this);
	}
	public void enableHover()
	{
		// Hover images switch only after this call. Each call adds the listener again.
		_label.addMouseTrackListener(this);
	}
	@Override
	public void setToolTipText(String text)
	{
		_label.setToolTipText(text);
	}
	/**
	 * Set the images to be used when the ImageButton is enabled, disabled, or when it is enabled and the
	 * cursor is over it.
	 * @param image - the image to be used when the ImageButton is enabled
	 * @param disabled_image - the image to be used when the ImageButton is disabled
	 * @param hover_image - the image to be used when the ImageButton is enabled and the cursor is over it
	 */
	public void setImages(Image image, Image disabled_image, Image hover_image) 
	{
		_image = image;
		_disabled_image = disabled_image;
		_hover_image = hover_image;
		updateImage();
	}
	
	/**
	 * Not used.
	 */
	public void mouseDoubleClick(MouseEvent e)
	{
	}
	/**
	 * Not used.
	 */
	public void mouseDown(MouseEvent e)
	{
	}
	/**
	 * Treat a mouse release on the image as a push of the button.
	 */
	public void mouseUp(MouseEvent e)
	{
		Event event = new Event();
		event.widget = this;
		// The event names this ImageButton as its widget, not the inner label, so selection
		// listeners see the button as the source.
		this.buttonPushed(event);
	}
	protected void buttonPushed(Event event)
	{
		// Subclasses override this to replace the notification; MaximizeButton does, and then no
		// selection listener is called.
		_listener.widgetSelected(new SelectionEvent(event));
	}
	private void updateImage()
	{
		// Without a disabled image, a disabled button shows the normal image.
		if (!this.isEnabled() && _disabled_image != null)
			this._label.setImage(_disabled_image);
		else
			_label.setImage(_image);
	}
	
	/**
	 * Not used.
	 */
	public void mouseHover(MouseEvent e)
	{
	}
	public void mouseEnter(MouseEvent e)
	{
		// Without a hover image, entering leaves the current image in place.
		if (_hover_image != null)
			_label.setImage(_hover_image);
	}
	public void mouseExit(MouseEvent e)
	{
		// Exit goes back through updateImage rather than setting _image, so a disabled button
		// keeps its disabled image.
		updateImage();
	}
	
	/**
	 * Set whether the ImageButton is enabled and update its appearance.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// updateImage must follow super.setEnabled so that isEnabled already reports the new
		// state.
		updateImage();
	}
	public void addSelectionListener(SelectionListener listener)
	{
		_listener_manger.addTarget(listener);
	}
	
	public void removeSelectionListener(SelectionListener listener)
	{
		_listener_manger.removeTarget(listener);
	}
	private MethodDispatcher _listener_manger = new MethodDispatcher(SelectionListener.class);
	/**
	 * This depends on _listener_manger being declared above it, since field initializers run in
	 * textual order.
	 */
	protected SelectionListener _listener = (SelectionListener) MethodDispatcher.getImplementation(this._listener_manger);
	
	private Image _image = null;
	private Image _disabled_image = null;
	private Image _hover_image = null;

	private Label _label;
}
