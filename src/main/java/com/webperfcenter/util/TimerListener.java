/*
 * Callback that Timer calls on its own thread after each delay.
 */
package com.webperfcenter.util;

public interface TimerListener {
	void timeElapsed(Timer timer);
}
