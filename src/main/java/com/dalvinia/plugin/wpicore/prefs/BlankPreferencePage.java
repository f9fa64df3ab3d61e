/*
 * Placeholder preference page that shows only a wrapped, localized message and the product icon,
 * with the Defaults and Apply buttons turned off. It has no settings, and init does nothing.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BlankPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	public BlankPreferencePage()
	{
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		Label l = new Label(parent, SWT.LEFT | SWT.WRAP);
		// The text comes from the TextFactory key, so the wording can change without touching this
		// class.
		l.setText(TextFactory.getText("BlankPreferencePage.message"));
		return l;
	}

	@Override
	public void init(IWorkbench workbench) { }
}
