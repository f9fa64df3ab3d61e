/*
 * Provides a resizable title-area dialog base whose subclasses supply only the content area.
 * Window title, form title and default message are looked up lazily from text keys built from the
 * runtime class's simple name, and are applied once JFace has built the contents. Dialog bounds
 * live in a section of the core plugin's dialog settings named by the settings key; that section
 * is created only after OK has been pressed. Cancel and window close both end in the
 * handleDialogCancelled hook, which subclasses override to reset their result.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.help.ui.internal.views.HelpTray;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class WpiTitleAreaDialog extends TitleAreaDialog {
	
	public WpiTitleAreaDialog( Shell shell)
	{
		this( shell, null);
	}

	public WpiTitleAreaDialog( Shell shell, String settings_key)
	{
		super( shell);
		if( settings_key == null)
		{
			// Defaults to the runtime subclass's fully qualified name, giving each dialog type its
			// own settings section.
			settings_key = getClass().getName();
		}
		_settings_key = settings_key;
	}

	/**
	 * Whether the dialog will be resizable
	 */
	protected boolean isResizable()
	{
		return true;
	}
	
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);

		String title = getDefaultWindowTitle();
		// A null title leaves the shell text as JFace set it.
		if( title != null)
		{
			newShell.setText( title);
		}
	}
	
	protected String getDefaultFormTitle()
	{
		// A title set through setDefaultFormTitle wins; otherwise the key lookup result is cached
		// on first use.
		if( _default_form_title == null)
		{
			setDefaultFormTitle( getTextSubkey( "title")); //$NON-NLS-1$
		}
		return _default_form_title;
	}
	
	public void setDefaultFormTitle( String title)
	{
		_default_form_title = title;
	}
	
	protected String getDefaultWindowTitle()
	{
		if( _default_window_title == null)
		{
			setDefaultWindowTitle( getTextSubkey( "window_title")); //$NON-NLS-1$
		}
		return _default_window_title;
	}
	
	public void setDefaultWindowTitle( String title)
	{
		_default_window_title = title;
	}
	
	protected String getDefaultMessage()
	{
		if( _default_message == null)
		{
			setDefaultMessage( getTextSubkey( "message")); //$NON-NLS-1$
		}
		return _default_message;
	}
	
	public void setDefaultMessage( String message)
	{
		_default_message = message;
	}
	
	protected int getDefaultMessageType()
	{
		return IMessageProvider.NONE;
	}
	
	protected void restoreDefaultMessage()
	{
		setMessage( getDefaultMessage(), getDefaultMessageType());
	}
	
	@Override
	protected void okPressed()
	{
		// Set before super.okPressed because closing saves the bounds through
		// getDialogBoundsSettings, which must then create the section.
		_ok_pressed = true;
		super.okPressed();
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		Control c = super.createContents( parent);
		// Applied after super.createContents because the title area exists only once the contents
		// are built.
		setTitle( getDefaultFormTitle());
		restoreDefaultMessage();
		return c;
	}
	
	@Override
	protected final Control createDialogArea(Composite parent) {
		Control c = createDialogAreaControl( parent);
		// Makes the subclass area fill and grab all spare space, replacing any layout data the
		// subclass set.
		c.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true));
		return c;
	}

	/**
	 * Create the part of the dialog above the button bar.
	 */
	protected abstract Control createDialogAreaControl(Composite parent);
	
	@Override
	protected Control createButtonBar( Composite parent)
	{
		Control bar = super.createButtonBar( parent);
		// Stretches the bar across the bottom without grabbing height, so the content area takes
		// any extra height.
		bar.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, true, false));
		return bar;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton( parent, IDialogConstants.OK_ID, getOkButtonLabel(), true);
		createButton( parent, IDialogConstants.CANCEL_ID, getCancelButtonLabel(), false);
		// Hook for subclasses to set button enablement once both buttons exist.
		setInitialButtonState();
	}
	
	/**
	 * Label for the OK button
	 */
	protected String getOkButtonLabel()
	{
		return IDialogConstants.OK_LABEL;
	}
	
	/**
	 * Label for the cancel button
	 */
	protected String getCancelButtonLabel()
	{
		return IDialogConstants.CANCEL_LABEL;
	}
	
	protected IDialogSettings getDialogBoundsSettings() {
		// Before OK a missing section is not created, so null is returned and JFace persists no
		// bounds; an existing section is still used.
		return getDialogSettings( _ok_pressed);
	}
	
	protected IDialogSettings getDialogSettings( boolean force_non_null)
	{
		IDialogSettings core_settings = WpiCore.getDefault().getDialogSettings();
		IDialogSettings settings = core_settings.getSection( _settings_key);
		// With force_non_null false, a missing section yields null.
		if( settings == null && force_non_null)
		{
			settings = core_settings.addNewSection( _settings_key);
		}
		return settings;
	}
	
	@Override
    public void openTray(DialogTray tray)
            throws IllegalStateException, UnsupportedOperationException {
        super.openTray(tray);

        // For the help tray, turn off showing documents in place
        if( tray instanceof HelpTray)
        {
        	((HelpTray) tray).getHelpPart().setShowDocumentsInPlace( false);
        }
    }
	
	
	/**
	 * Key of the dialog settings section used by this dialog.
	 */
	protected String getSettingsKey()
	{
		return _settings_key;
	}
	
	protected String getTextSubkey( String subkey)
	{
		// For UrlImportDialog and subkey "title" the key is "UrlImportDialog.title".
		return TextFactory.getText( getClass().getSimpleName() + "." + subkey); //$NON-NLS-1$
	}
	
	protected void setOkEnabled( boolean enabled)
	{
		Button button = getButton( IDialogConstants.OK_ID);
		// Null until the button bar has been created.
		if( button != null)
		{
			button.setEnabled( enabled);
		}
	}
	
	protected void setInitialButtonState()
	{
	}
	
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
		// Runs after super has set the return code and closed the shell.
		handleDialogCancelled();
	}
	
	protected void handleDialogCancelled()
	{
	}
	
	@Override
	protected void handleShellCloseEvent() {
		super.handleShellCloseEvent();
		// Gives closing the window through its close control the same cancel handling as the
		// Cancel button.
		handleDialogCancelled();
	}
	
	private boolean _ok_pressed = false;
	private final String _settings_key;
	
	private String _default_message;
	private String _default_window_title;
	private String _default_form_title;

}
