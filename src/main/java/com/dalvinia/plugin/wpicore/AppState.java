/*
 * Enumerates the application's states. getProcess maps each active state to the singleton driving
 * it, and the three replay states share the Replayer. IDLE and LOADTEST_INITIALIZING fall back to
 * null.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.recorder.Recorder;
import com.dalvinia.analyzer.replay.Replayer;

public enum AppState {
	IDLE,
	RECORDING {
		public Object getProcess(){
			return Recorder.getInstance();
		}
	},
	REPLAYING {
		public Object getProcess(){
			return Replayer.getInstance();
		}
	},
	LOADTEST_INITIALIZING,
	LOADTESTING {
		public Object getProcess(){
			return LoadtestController.getInstance();
		}
	},
	REPLAYING_PAUSED {
	    public Object getProcess(){
	        return Replayer.getInstance();
	    }
	},
	REPLAYING_THINKING {
        public Object getProcess(){
            return Replayer.getInstance();
        }
    };
	
	/**
	 * Default for states that have no running process.
	 */
	public Object getProcess(){
		return null;
	}
}
