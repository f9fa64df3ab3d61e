/*
 * Toggle button drawn as a single Label showing one of two images. A mouse release flips the
 * selected flag, switches the image and then sends a SelectionEvent to the registered
 * SelectionListeners through the dispatcher-backed _listener. setSelection changes the state and
 * image without notifying anyone.
 */
package com.dalvinia.swt;

import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class ImageCheckButton implements
		MouseListener
{
	public ImageCheckButton(Composite parent, Image on_image, Image off_image)
	{
		_on_image = on_image;
		_off_image = off_image;
		
		_label = new Label(parent, SWT.CENTER);
		_label.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		_label.addMouseListener(this);
		_label.setImage(off_image);
	}
	public void setToolTipText(String text)
	{
		_label.setToolTipText(text);
	}
	public void mouseDoubleClick(MouseEvent e)
	{
	}
	public void mouseDown(MouseEvent e)
	{
	}
	public void mouseUp(MouseEvent e)
	{
		Event event = new Event();
		// The label is used as the event's widget because this object is not itself a widget.
		event.widget = _label;
		this.buttonPushed(event);
	}
	protected void buttonPushed(Event event)
	{
		_selected = !_selected;
		updateImage();
		_listener.widgetSelected(new SelectionEvent(event));
	}
	/**
	 * Programmatic change: updates the image but sends no selection event.
	 */
	public void setSelection(boolean selected)
	{
		_selected = selected;
		updateImage();
	}
	public boolean getSelection()
	{
		return _selected;
	}
	private void updateImage()
	{
		Image image;
		if (_selected)
			image = _on_image;
		else
			image = _off_image;
		AsyncUpdater.getInstance().updateLabel(_label, image);
	}
	public void addSelectionListener(SelectionListener listener)
	{
		_listener_manger.addTarget(listener);
	}
	
	public void removeSelectionListener(SelectionListener listener)
	{
		_listener_manger.removeTarget(listener);
	}

	/**
	 * Callers need the label to place it or set layout data on it, since this object is not a
	 * Control.
	 */
	public Control getControl()
	{
		return _label;
	}
	private MethodDispatcher _listener_manger = new MethodDispatcher(SelectionListener.class);
	/**
	 * This is built from _listener_manger, so this initializer must stay below that field.
	 * Instance initializers run in declaration order, and the manager would still be null
	 * otherwise.
	 */
	protected SelectionListener _listener = (SelectionListener) MethodDispatcher.getImplementation(this._listener_manger);
	
	private Image _on_image = null;
	private Image _off_image = null;
	private boolean _selected = false;
	private Label _label;
}
