/*
 * Collects one URL in a title-area dialog and exposes it through getUrl after the dialog closes.
 * The URL is either typed or pasted into a text field, or picked as a local file through a Browse
 * button. Each edit re-parses the field, clearing the stored URL first, so OK stays enabled only
 * while the text is a well-formed URL, and a parse failure shows as the dialog's error message.
 * Browsing writes the file's URL into the field with the edit listener detached, and cancelling
 * leaves getUrl returning null.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UrlImportDialog extends WpiTitleAreaDialog {
	
	public UrlImportDialog( Shell shell)
	{
		this( shell, null);
	}

	public UrlImportDialog( Shell shell, String settings_key)
	{
		super( shell, settings_key);
	}
	
	/**
	 * The extensions go to the SWT file dialog as given; if never set, no filter is applied.
	 */
	public void setFileBrowseFilterExtensions( String... extensions)
	{
		_file_browse_filter_extensions = extensions;
	}
	
	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		parent = new Composite( parent, SWT.NONE);
		parent.setLayout( new GridLayout( 2, false));
		
		Label lbl = new Label( parent, SWT.LEFT);
		lbl.setText( TextFactory.getText( "URL:")); //$NON-NLS-1$
		lbl.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false));
		
		_url_entry = new Text( parent, SWT.SINGLE | SWT.BORDER);
		_url_entry.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false));
		// Seeds the field with clipboard text; a valid paste stores the URL before any button
		// exists, and an invalid one is cleared so the dialog opens blank.
		_url_entry.paste();
		if( getUpdateUrlError() != null)
		{
			_url_entry.setText( ""); //$NON-NLS-1$
		}
		
		// Kept in a field so browseForFile can detach and reattach this same listener.
		_url_modification_listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateUrl();
			}};
		_url_entry.addModifyListener( _url_modification_listener);
		
		return parent;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar( parent);
		// Runs after super has created OK, because the paste check in createDialogAreaControl ran
		// before any button existed and could not disable it.
		updateOkButton();
		
		// buttonPressed routes BROWSE_ID to browseForFile instead of closing the dialog.
		createButton( parent, BROWSE_ID, TextFactory.getText( "UrlImportDialog.browse"), false); //$NON-NLS-1$
	}
	
	private void browseForFile()
	{
		FileDialog selector = new FileDialog( getShell(), SWT.OPEN);
		if( _file_browse_filter_extensions != null)
		{
			selector.setFilterExtensions( _file_browse_filter_extensions);
		}
		
		String result = selector.open();
		// A cancelled file dialog gives null, leaving field, URL and message untouched.
		if( result == null)
		{
			return;
		}
		
		String error = null;
		// Detached so setText does not fire updateUrl, which would re-parse and replace _url and
		// the message; finally reattaches it even when conversion throws.
		_url_entry.removeModifyListener( _url_modification_listener);
		try
		{
			setUrl( new File( result).toURL());
			_url_entry.setText( _url.toExternalForm());
		}
		catch( MalformedURLException mue)
		{
			error = TextFactory.getText( "UrlImportDialog.invalid_file", mue.getLocalizedMessage()); //$NON-NLS-1$
		}
		finally
		{
			_url_entry.addModifyListener( _url_modification_listener);
		}
		// A null error clears any message left by an earlier bad entry.
		setErrorMessage( error);
	}
	
	private String getUpdateUrlError()
	{
		String proposed_url = _url_entry.getText();
		// Clearing first makes empty or malformed text leave no URL and a disabled OK; empty text
		// raises no error message.
		setUrl( null);
		String error = null;
		try
		{
			if( proposed_url.length() > 0)
			{
				setUrl( new URL( proposed_url));
			}
		}
		catch( MalformedURLException mue)
		{
			error = TextFactory.getText( "UrlImportDialog.invalid_url_basic"); //$NON-NLS-1$
			String detail = mue.getLocalizedMessage();
			// The exception detail is appended only when present; otherwise the basic message
			// stands.
			if( detail != null)
			{
				error = TextFactory.getText( "UrlImportDialog.invalid_url_detailed", error, detail); //$NON-NLS-1$
			}
		}
		return error;
	}
	
	void updateUrl()
	{
		setErrorMessage( getUpdateUrlError());
	}
	
	private void setUrl( URL url)
	{
		_url = url;
		updateOkButton();
	}
	
	private void updateOkButton()
	{
		Button ok = getButton( IDialogConstants.OK_ID);
		// getButton gives null until the button bar exists, as during the initial paste check.
		if( ok != null)
		{
			ok.setEnabled( _url != null);
		}
	}
	
	@Override
	protected void buttonPressed( int id)
	{
		if( id == BROWSE_ID)
		{
			browseForFile();
		}
		else
		{
			super.buttonPressed( id);
		}
	}
	
	@Override
	protected void handleDialogCancelled()
	{
		// After Cancel or closing the window, getUrl returns null even if a valid URL was entered.
		_url = null;
	}

	public URL getUrl()
	{
		return _url;
	}
	
	public static int BROWSE_ID = 2049;
	
	private URL _url = null;
	private Text _url_entry;
	private ModifyListener _url_modification_listener;
	private String[] _file_browse_filter_extensions = null;
}
