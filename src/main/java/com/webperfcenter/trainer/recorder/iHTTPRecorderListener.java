/*
 * Callbacks of the Recorder outside its lock: started, then finishedCommand per transaction and
 * finishedWebPage as pages close, then stopped.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * Follows an HTTP recording: its start and stop, and each transaction and page it records.
 */
public interface iHTTPRecorderListener {

	void started();

	void stopped();

	void finishedCommand(HttpTransaction transaction);

	void finishedWebPage(WebPage page);
}
