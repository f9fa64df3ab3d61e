/*
 * Builds the five interactive replay configurations offered to the user, each as a fresh anonymous
 * InteractivePlayMode on every call, so callers never share a mode instance. Each mode bundles
 * what the playback actions read from it: a think-time generator, the PlayMode handed to replay, a
 * localized label with an icon, and the application states in which it may be started. Four modes
 * use a CappedTTG, with either the configured maximum or no delay as the cap, and the fifth uses a
 * RecordedTTG. Three modes use the default interactive replay mode, while the two step modes use
 * SINGLE_PAGE or SINGLE_URL.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.replay.CappedTTG;
import com.webperfcenter.trainer.model.replay.RecordedTTG;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Easy access to the most common interactive playback modes
 */
public class PlayModes {
    
    /**
     * This will construct the play mode for plain vanilla play with think times
     * capped using the SystemProperty setting
     */
    public static InteractivePlayMode playWithLimitedThinkTime() {        
        return new InteractivePlayMode() {
            @Override
            public ThinkTimeGenerator getThinkTimeGenerator() {
                // A new generator is built on each call and reads the configured maximum from
                // SystemProperties at that moment, so a changed setting applies to the next replay
                // that asks for a generator without rebuilding this mode.
                return new CappedTTG(SystemProperties.getInstance().getReplayMaxThinkTime());
            }

            @Override
            public PlayMode getReplayMode() {
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
            }

            @Override
            public String getName() {
                return TextFactory.getText("PlayAction.play");
            }

            @Override
            public ImageDescriptor getImageDescriptor(int size) {
                return WPImageCache.getInstance().getImageDescriptor(size, "play-limited.png");
            }
            
            @Override
            public boolean acceptable(AppState state) {
                // Starting is allowed from idle or from a paused replay; while replay is thinking
                // this mode is refused, unlike the no-think-time mode.
                return (state == AppState.IDLE || state == AppState.REPLAYING_PAUSED);
            }                      
        };            
    }
    
    /**
     *  This will construct the play mode for play with no think times at all
     */
    public static InteractivePlayMode playWithoutThinkTime() {        
        return new InteractivePlayMode() {
            @Override
            public ThinkTimeGenerator getThinkTimeGenerator() {
                // The same capped generator as the limited mode, but with Duration.NO_DELAY as its
                // cap instead of the configured maximum.
                return new CappedTTG(Duration.NO_DELAY);
            }

            @Override
            public PlayMode getReplayMode() {
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
            }

            @Override
            public String getName() {
                return TextFactory.getText("PlayAction.play_fast");
            }

            @Override
            public ImageDescriptor getImageDescriptor(int size) {
                return WPImageCache.getInstance().getImageDescriptor(size, "play-fast.png");
            }
            
            @Override
            public boolean acceptable(AppState state) {
                // The only one of the five modes that also accepts REPLAYING_THINKING, so it can
                // still be chosen while a replay sits in a think-time pause.
                return (state == AppState.IDLE || state == AppState.REPLAYING_PAUSED ||
                        state == AppState.REPLAYING_THINKING);
            }                      
        };    
    }
    
    /**
     * This will construct a play mode for replay of the next page
     */
    public static InteractivePlayMode playNextPage() {
        return new InteractivePlayMode() {
            @Override
            public ThinkTimeGenerator getThinkTimeGenerator() {
                // The same no-delay cap as playWithoutThinkTime; the two step modes differ from
                // each other only in the PlayMode, label and icon.
                return new CappedTTG(Duration.NO_DELAY);
            }

            @Override
            public PlayMode getReplayMode() {
                // SINGLE_PAGE is what separates this mode from playWithoutThinkTime, which has the
                // same generator but the default interactive mode.
                return PlayMode.SINGLE_PAGE;
            }

            @Override
            public String getName() {
                return TextFactory.getText("PlayAction.play_next_page");
            }
            
             @Override
            public ImageDescriptor getImageDescriptor(int size) {
                return WPImageCache.getInstance().getImageDescriptor(size, "play-next-page.png");
            }          
            
            @Override
            public boolean acceptable(AppState state) {
                // Unlike playWithoutThinkTime, a step cannot be requested while replay is
                // thinking.
                return (state == AppState.IDLE || state == AppState.REPLAYING_PAUSED);
            }                      
        };             
    }
    
    /**
     * This will construct a play mode for replay of the next transaction
     */
    public static InteractivePlayMode playNextTransaction() {
        return new InteractivePlayMode() {
            @Override
            public ThinkTimeGenerator getThinkTimeGenerator() {
                return new CappedTTG(Duration.NO_DELAY);
            }

            @Override
            public PlayMode getReplayMode() {
                // SINGLE_URL is the replay granularity this mode hands to replay.
                return PlayMode.SINGLE_URL;
            }

            @Override
            public String getName() {
                return TextFactory.getText("PlayAction.play_next_transaction");
            }
            
             @Override
            public ImageDescriptor getImageDescriptor(int size) {
                return WPImageCache.getInstance().getImageDescriptor(size, "play-next-element.png");
            }  
             
            @Override
            public boolean acceptable(AppState state) {
                return (state == AppState.IDLE || state == AppState.REPLAYING_PAUSED);
            }                      
        };               
    }     
    
    /**
     * This will construct the play mode for play with think times
     * using the recorded value for think times.
     */
    public static InteractivePlayMode playWithRecordedThinkTime() {        
        return new InteractivePlayMode() {
            @Override
            public ThinkTimeGenerator getThinkTimeGenerator() {
                // Unlike the other four modes, nothing here passes a cap to the generator.
                return new RecordedTTG();
            }

            @Override
            public PlayMode getReplayMode() {
                return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
            }

            @Override
            public String getName() {
                return TextFactory.getText("PlayAction.play_actual");
            }

            @Override
            public ImageDescriptor getImageDescriptor(int size) {
                return WPImageCache.getInstance().getImageDescriptor(size, "play-limited.png");
            }
            
            @Override
            public boolean acceptable(AppState state) {
                return (state == AppState.IDLE || state == AppState.REPLAYING_PAUSED);
            }                      
        };            
    }    
}
