/*
 * Caches one SWT Color per RGB value for a single device, so that repeated getColor calls for an
 * equal RGB share one Color. A Color is made on first request, or again if the cached one was
 * disposed. Callers must not dispose the returned colors themselves; clear or dispose releases
 * them all.
 */
package com.dalvinia.jface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;

public class SharedColorCache implements ISharedTextColors
{
	public SharedColorCache(Device device)
	{
		_device = device;
	}

	public void dispose()
	{
		clear();
	}

	/**
	 * Clears the cache, disposing any cached colors
	 */
	public void clear()
	{
		// Colors already disposed elsewhere are skipped so that each color is disposed at most
		// once.
		for (Color c : _color_map.values())
		{
			if (!c.isDisposed())
				c.dispose();
		}
		_color_map.clear();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.ISharedTextColors#getColor(org.eclipse.swt.graphics.RGB)
	 */
	@Override
	public Color getColor(RGB rgb)
	{
		Color c = _color_map.get(rgb);
		// A disposed entry is replaced in place, so a stale Color is never handed out.
		if ((c == null) || (c.isDisposed()))
		{
			c = new Color(_device, rgb);
			_color_map.put(rgb, c);
		}
		return c;
	}

	private final Device _device;
	private final Map<RGB, Color> _color_map = new HashMap<RGB, Color>();
}
