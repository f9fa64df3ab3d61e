/*
 * A menu action whose checked state mirrors the session trace logging property.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;

/**
 * Action for toggling session trace logging.
 */
public class ToggleTracelogAction extends Action
{
	//----------------------------------------------------------------------------
	public ToggleTracelogAction()
	{
		super( TextFactory.getText( "ToggleTracelogAction.name" ), 32 );

		// Starts checked when session logging is already enabled.
		setChecked( SystemProperties.getInstance().isSessionLoggingEnabled() );
	}

	//----------------------------------------------------------------------------
	public void run()
	{
		boolean checked = isChecked();
		// Writes the action's current checked state into the property.
		SystemProperties.getInstance().setSessionLoggingEnabled( checked );
	}
}
