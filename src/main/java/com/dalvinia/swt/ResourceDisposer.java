/*
 * Ties an SWT resource's lifetime to a widget: disposeWithWidget registers a listener that
 * disposes the resource when the widget is disposed, skipping a resource already disposed
 * elsewhere.
 */
package com.dalvinia.swt;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Widget;

public class ResourceDisposer implements DisposeListener
{
	private final Resource _resource;
	
	private ResourceDisposer(Resource resource)
	{
		// A null resource fails at registration instead of at widget disposal.
		if (resource == null)
			throw new NullPointerException();
		_resource = resource;
	}
	
	public void widgetDisposed(DisposeEvent e)
	{
		if (!_resource.isDisposed())
			_resource.dispose();
	}
	
	public static void disposeWithWidget(Resource r, Widget w)
	{
		w.addDisposeListener(new ResourceDisposer(r));
	}
}
