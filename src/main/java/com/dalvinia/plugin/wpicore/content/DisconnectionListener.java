package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * SWT listener that properly disconnects a {@link ITextViewer} from an
 * {@link IDocumentProvider} when the control is disposed or the text input
 * changes, whichever happens first.
 * 
 *
 */
class DisconnectionListener implements ITextInputListener, DisposeListener
{
	private final ITextViewer _viewer;
	private final IDocumentProvider _provider;
	private final Object _input;
	
	/**
	 * Initializes a new disconnect listener.
	 */
	DisconnectionListener(ITextViewer viewer, IDocumentProvider dp, Object input)
	{
		_viewer = viewer;
		_provider = dp;
		_input = input;
	}
	
	/**
	 * Runs for whichever event comes first. It removes this listener from both the viewer and the
	 * widget, so the other event no longer reaches it.
	 */
	private void disconnect()
	{
		_provider.disconnect(_input);
		_viewer.removeTextInputListener(this);
		Control ctrl = _viewer.getTextWidget();
		// The text widget can be null here; then only the input listener is removed.
		if (ctrl != null)
			ctrl.removeDisposeListener(this);
	}
	
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput)
	{
		disconnect();
	}

	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {}

	public void widgetDisposed(DisposeEvent e)
	{
		disconnect();
	}
	
	/**
	 * Attaches this disconnect listener to the viewer's text widget so that 
	 * the provider is released when that widget is disposed or the input
	 * changed.
	 */
	public void attach()
	{
		_viewer.addTextInputListener(this);
		// The viewer's text widget must already exist when this is called.
		_viewer.getTextWidget().addDisposeListener(this);
	}
}
