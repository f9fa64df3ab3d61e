package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.plugin.wpicore.AppState;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One play button variant: the replay mode and think time it uses, its name and icon, and the
 * application states in which it may run.
 */
public interface InteractivePlayMode
{
    /** The replay mode controls how things are loaded and reported.
     */
    public PlayMode getReplayMode();


    /** The think time generator controls how the think time is injected.
     */
    public ThinkTimeGenerator getThinkTimeGenerator();


    /** Return the name of the play button.
     */
    public String getName();

    /** Return the image to use for the play button.
     */
    public ImageDescriptor getImageDescriptor (int size);

    /** Returns true if the app state is acceptable for this play button.
     */
    public boolean acceptable (AppState state);
}
