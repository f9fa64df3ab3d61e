/*
 * Builds one browser tile for the start-recording screen: a flat push button, a name label and a
 * version link laid out in one column. Pressing the button hands the tile's browser to the
 * supplied change listener, which decides what to launch. A background monitor reports the set of
 * active browser instances; any non-empty set marks the tile as running. While running, the button
 * is disabled unless the browser allows configuring while running or a process killer is
 * available. The version link shows the running notice, the installed version or a download
 * prompt. Clicking the link counts a usage feature and, for real-browser tiles, opens the
 * prototype's download URL in the workbench browser.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserPrototype;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.BackgroundPollingThread;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** A simple control for launching a browser recording. */
public class StartRecordingButton
{
	/**
	 * @param browser can be null. If it is null then the button behaves
	 * as if the browser it represents cannot be found or doesn't exist.
	 * In this case the button is disabled and '_alternate_text' is
	 * used as a display name.
	 */
	public StartRecordingButton( BrowserPrototype prototype, Browser browser, String alternate_text,
                            	 String image_path, ChangeListener<Browser> changeListener, boolean real_browser )
	{
		_browser_prototype = prototype;
		_browser = browser;
		_alternate_text = alternate_text;
		_image_path = image_path;
		_listener = changeListener;
		_real_browser = real_browser;
	}

	/** Returns the control for this widget (a button with an image, text, and a web link). */
	public Control createControl( Composite base )
	{
		_control = new Composite( base, SWT.NONE );
		_control.setLayout( new GridLayout( 1, false ) );

		_button = new Button( _control, SWT.PUSH | SWT.FLAT );
		_button.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false ) );
		
		// Making this the shell's default button lets Enter launch the browser marked as default.
		if ( _browser != null && _browser.getIsDefault() )
			base.getShell().setDefaultButton( _button );
		
		Label name = new Label( _control, SWT.NONE );
		name.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false ) );

		_version_label = new Link( _control, SWT.CENTER );
		_version_label.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false ) );

		Image btn_image = WPImageCache.getInstance().getImage( _image_path );
		
		_button.setImage( btn_image );

		if ( _browser != null )
		{
			name.setText( _browser.getName() );
			_button.addSelectionListener( new SelectionAdapter()
			{
				public void widgetSelected( SelectionEvent e )
				{
					launch();
				}
			} );			
		}
		else
		{
			name.setText( _alternate_text );
			_button.setEnabled( false );
		}
		
		_version_label.addSelectionListener( new SelectionListener()
		{
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					// The feature count is incremented on every link click, even when
					// _real_browser is false and nothing is opened.
					UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_GET_RB_BROWSER );
					if ( _real_browser )
					{
						PlatformUI.getWorkbench().getBrowserSupport().createBrowser("").openURL(new URL((_browser_prototype.getDownloadURL())));
					}
				}
				catch (PartInitException e)
				{
					Debug.log.out("Can't start browser - ", e);
				}
				catch (MalformedURLException e)
				{
					Debug.log.out("Can't start browser - ", e);
				}
			}
			
			public void widgetDefaultSelected(SelectionEvent event)
			{
			}
		});

		updateVersionLabel();

		// Polling continues in the background until keepLooping() reports the button disposed.
		BackgroundPollingThread.runInBackground( createActiveBrowserMonitor() );
		
		return getControl();
	}

	public Control getControl() { return _control; }

	// CALL IN UI THREAD
	private void updateRunning( boolean is_running )
	{
		// Returning early when the state is unchanged avoids re-enabling the button and relaying
		// out the tile on every poll.
		if ( is_running	== _is_running )
			return;
		
		_is_running	= is_running;

		if ( is_running )
		{
			if ( ! _browser.allowConfigureWhileRunning(_real_browser) && 
					SystemFactory.getInstance().getSystem().getProcessKiller() == null )
				_button.setEnabled( false );
		}
		else
		{
			_button.setEnabled( true );
		}
		updateVersionLabel();
	}

	private ActiveBrowserMonitor createActiveBrowserMonitor()
	{
		return new ActiveBrowserMonitor( _browser ) {
			// Called in UI Thread
			public void changed( Set<Browser> active_browsers )
			{
				// Skipping updates once the button is disposed keeps late polls from touching
				// widgets of a closed dialog.
				if ( keepLooping() )
					updateRunning( active_browsers.size() > 0 );
			}
			protected boolean keepLooping()
			{ return ! _button.isDisposed(); }
		};
	}

	private void launch()
	{
		_listener.changed( _browser );		
	}

	private void updateVersionLabel()
	{
		// Label priority is running notice, then version, then download prompt. For example, an
		// installed browser that needs no update and reports a version shows that version. A null
		// browser whose prototype has no download URL leaves the label unchanged.
		if ( _is_running )
			_version_label.setText( TextFactory.getText( "StartRecordingDialog2.already_running" ) );
		else if ( (_browser != null && !_browser.needsSoftwareUpdate()) || _browser_prototype.getDownloadURL() == null )
		{
			if ( _browser != null && _browser.getVersion() != null )
				_version_label.setText( _browser.getVersion() );
		}
		else
			_version_label.setText( TextFactory.getText( "StartRecordingButton.Download_Latest_Version" ) );

		// Relayout is needed because the new label text can change the link's width.
		_control.layout();
	}

	private Composite _control;
	private Button _button;
	private Link _version_label;
	private BrowserPrototype _browser_prototype;
	private Browser _browser;
	private String _image_path;
	private String _alternate_text;
	
	/**
	 * Starts false, so a first poll with no active browsers changes nothing.
	 */
	private boolean	_is_running;
	private boolean _real_browser;

	private ChangeListener<Browser> _listener;
}
