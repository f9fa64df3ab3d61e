package com.dalvinia.swt;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * FormToolkitDisposer ensures that the associated
 * form toolkit is disposed when the parent widget
 * is disposed.
 *
 */

public class FormToolkitDisposer implements DisposeListener
{
	/**
	 * Creates an object that should be used to listen for the parent
	 * widget's dispose event. 
	 * @param ft the form toolkit to be disposed
	 * @wbp.parser.constructor
	 */
	public FormToolkitDisposer(FormToolkit ft)
	{
		_toolkit = ft;
	}
	/**
	 * Disposes the form toolkit.
	 */
	public void widgetDisposed(DisposeEvent e)
	{
		_toolkit.dispose();
	}
	
	/**
	 * Associates a form toolkit with a widget.
	 * @param toolkit the form toolkit to be disposed
	 * @param w the parent widget
	 */
	public static void disposeWithWidget(FormToolkit toolkit, Widget w)
	{
		// Each call adds another listener, so registering the same toolkit twice disposes it
		// twice. The listener holds the toolkit until the widget is disposed.
		w.addDisposeListener(new FormToolkitDisposer(toolkit));
	}
	
	/**
	 * Creates and associates a form toolkit for a composite.
	 * @param parent the parent composite
	 * @return the newly created form toolkit
	 */
	public static FormToolkit prepareToolkitFor(Control parent)
	{
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		// The toolkit background is taken from the parent, so widgets created with this toolkit
		// match the parent.
		toolkit.setBackground(parent.getBackground());
		disposeWithWidget(toolkit,parent);
		return toolkit;
	}
	private final FormToolkit _toolkit;
}
