package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.net.WebPage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of a virtual user: its test case, variables, network settings, listeners, the page
 * it is at and whether it thinks. Driving it through the test case (sending the requests) belongs
 * to the replay issue.
 */
public class VirtualUser implements IVirtualUser {
	protected VirtualUser() {
		this(null);
	}

	/**
	 * A user that replays the given test case.
	 */
	protected VirtualUser(ITestcase testcase) {
		_testcase = testcase;
	}

	@Override
	public ITestcase getTestCase() {
		return _testcase;
	}

	@Override
	public UserState getUserState() {
		return _user_state;
	}

	@Override
	public UserContext getUserContext() {
		return _user_context;
	}

	@Override
	public Thread getThread() {
		return _thread;
	}

	@Override
	public void addVUEventListener(VUEventListener listener) {
		_listeners.add(listener);
	}

	@Override
	public void removeVUEventListener(VUEventListener listener) {
		_listeners.remove(listener);
	}

	@Override
	public boolean isThinking() {
		return _think_wakeup_time > System.currentTimeMillis();
	}

	@Override
	public long getThinkWakeupTime() {
		return _think_wakeup_time;
	}

	@Override
	public String getCurrentStepDescription() {
		WebPage page = _current_page;
		return page == null ? "" : String.valueOf(page);
	}

	/**
	 * The page the user replays now, or null.
	 */
	public WebPage getCurrentTestcaseStep() {
		return _current_page;
	}

	/**
	 * The progress of the current business case.
	 */
	public BCState getBCState() {
		return _bc_state;
	}

	/**
	 * The progress through the current page of a business case.
	 */
	public static class BCState {
		public int getCompletedUrlCount() {
			return _completed_urls;
		}

		private int _completed_urls;
	}

	private final ITestcase _testcase;
	private final UserState _user_state = new UserState();
	private final UserContext _user_context = new UserContext(new NetworkContext());
	private final List<VUEventListener> _listeners = new CopyOnWriteArrayList<VUEventListener>();
	private volatile Thread _thread;
	private volatile long _think_wakeup_time;
	private volatile WebPage _current_page;
	private volatile BCState _bc_state = new BCState();
}
