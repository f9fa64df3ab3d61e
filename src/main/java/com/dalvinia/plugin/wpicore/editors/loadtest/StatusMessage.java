/*
 * Immutable status line for the load-test editor, holding text, an optional image name, a warning
 * flag, whether the test start button stays enabled, and an optional help file. Only the static
 * factories create instances. Plain warnings disable starting, bypassable warnings leave it
 * enabled, and info messages enable it. The image is looked up in the shared image cache each time
 * it is requested.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

class StatusMessage
{
	private final String _text;
	private final String _imagename;
	private final boolean _iswarning;
	private final boolean _enable_test_start;
	private final String _help_file;
	
	private StatusMessage(String text, String image, boolean warning)
	{
		this(text, image, warning, (warning==false), null); // default: disabled if a warning, otherwise enabled
	}
	
	private StatusMessage(String text, String image, boolean warning, boolean enablestart, String helpfile)
	{
		// Null text is replaced with a placeholder and logged with a stack trace, so getText never
		// returns null.
		if(text == null)
		{
			_text = "null message(?)"; //$NON-NLS-1$
			Debug.log.out("received null message text", new Exception()); //$NON-NLS-1$
		}
		else
			_text = text;
		_imagename = image;
		_iswarning = warning;
		_enable_test_start = enablestart;
		_help_file = helpfile;
	}
	
	public static StatusMessage createWarning(String text)
	{
		return new StatusMessage(text, null, true);
	}
	
	public static StatusMessage createWarning(String text, String image)
	{
		return new StatusMessage(text, image, true);
	}
	
	public static StatusMessage createBypassableWarningWithHelp(String text, String image, String helpfile)
	{
		return new StatusMessage(text, image, true, true, helpfile);
	}
	
	public static StatusMessage createBypassableWarning(String text, String image)
	{
		return new StatusMessage(text, image, true, true, null);
	}
	
	public static StatusMessage createInfo(String text, String image)
	{
		return new StatusMessage(text, image, false);
	}
	
	public Image getImage()
	{
		// Messages without an image name return null instead of asking the cache.
		if(_imagename == null)
			return null;
		return WPImageCache.getInstance().getImage(_imagename);
	}
	
	public boolean isWarning()
	{
		return _iswarning;
	}
	
	public boolean enableTestStartButton()
	{
		return _enable_test_start;
	}
	
	public String getText()
	{
		return _text;
	}
	
	public String getHelpFile()
	{
		return _help_file;
	}
}
