/*
 * Workbench preference page that holds no settings and shows only a wrapped, localized message
 * with the product icon. The Defaults and Apply buttons are turned off, and init does nothing, so
 * the page has no state to load or store.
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

public class AccountsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.accounts";

	public AccountsPreferencePage()
	{
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Label l = new Label(parent, SWT.LEFT | SWT.WRAP);
		// Uses the same message key as BlankPreferencePage, so both pages show identical text.
		l.setText(TextFactory.getText("BlankPreferencePage.message"));
		return l;
	}

	@Override
	public void init(IWorkbench workbench) { }
}
