/*
 * Adds a toolbar action that inserts a page break into the recording being made. It is enabled
 * only while the application state is RECORDING, and running it asks the shared recorder to start
 * a new page.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.actions.AppStateAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StartPageAction extends AppStateAction
{
	public StartPageAction( int size )
	{
		super( TextFactory.getText( "Insert_Page_Break" ) );
		super.setImageDescriptor( WPImageCache.getInstance().getImageDescriptor( size, "force-new-page.png" ) );
	}

	public void run( )
	{
		Recorder.getInstance().forceNewPage();
	}

	/**
	 * Returns true only in the RECORDING state, so the action can't force a page break when no
	 * recording is active.
	 */
	public boolean updateSelection( IStructuredSelection selection )
	{
		// make button on only when recording
		if ( AppStateMonitor.getInstance().getState() == AppState.RECORDING )
			return true;

		return false;
	}

}
