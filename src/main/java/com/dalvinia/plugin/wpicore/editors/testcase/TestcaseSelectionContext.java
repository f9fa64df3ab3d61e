package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;

import org.eclipse.core.runtime.Assert;

/** 
 * TestcaseSelectionContext has the model state for the currently selected testcase.
 * Use it to get the TestcaseSelection model object to provide to other views/etc.
 */
public class TestcaseSelectionContext {

	/**
	 * Holds one listener array per priority, indexed by the priority value, so the outer length is
	 * LISTENER_PRIORITY_LAST + 1.
	 */
	private TestcaseChangeListener[][] _listeners = new TestcaseChangeListener[LISTENER_PRIORITY_LAST+1][0];

	/**
	 * Listener that is activated when the displayed testcase or replay changes.
	 */
	public abstract static class TestcaseChangeListener {
	
		/**
		 * Must be between 0 and LISTENER_PRIORITY_LAST. addListener indexes by it and throws for
		 * any other value.
		 */
		final int _priority;
		public TestcaseChangeListener(int priority) {
			_priority = priority;
		}
		public TestcaseChangeListener() {
			this(LISTENER_PRIORITY_DEFAULT);
		}

		/**
		 * Called when testcase selection CHANGES to something else.
		 * - Displayed replay may be null (no-replay)
		 */
		abstract public void testcaseSelectionChanged(TestcaseSelectionContext context);

	}

	/**
	 * Default listener priority; these listeners are notified first.
	 */
	public final static int LISTENER_PRIORITY_DEFAULT = 0;
	/** Used for internal testcase editor UI; these listeners are notified after the default-priority listeners.
	 */
	public final static int LISTENER_PRIORITY_UI_REACT = 1;
	/**
	 * Must equal the highest priority constant, since it sizes the listener arrays.
	 */
	private static final int LISTENER_PRIORITY_LAST = LISTENER_PRIORITY_UI_REACT;

	public void addListener(TestcaseChangeListener listener) {
		Assert.isNotNull(listener);
		int priority = listener._priority;
		TestcaseChangeListener[] updated_listeners_at_priority =
			ArrayUtils.addTo(_listeners[priority],listener);
		_listeners =
			ArrayUtils.replaceIndex(_listeners,updated_listeners_at_priority,priority);
	}

	public void removeListener(TestcaseChangeListener listener) {
		int priority = listener._priority;
		TestcaseChangeListener[] updated_listeners_at_priority =
			ArrayUtils.removeFrom(_listeners[priority],listener);
		if (updated_listeners_at_priority != _listeners[priority])
			_listeners =
				ArrayUtils.replaceIndex(_listeners,updated_listeners_at_priority,priority);
	}


	/**
	 * Starts null so that the constructor's showTestcase passes its identity check.
	 */
	private HTTPTestCase _testcase;
	//non-null while a replay is displayed
	private HTTPTestCaseReplay _replay = null;
	
	public final TestcaseEditorData core_data;
	
	public TestcaseSelectionContext(TestcaseEditorData data) {
		core_data = data;
		showTestcase();
	}

	public HTTPTestCase getDisplayedTestcase() { return _testcase; }
	public HTTPTestCaseReplay getDisplayedReplay() { return _replay; }
	
	/**
	 * By default on creation, the testcase is shown (and not a replay)
	 * until a replay is selected.
	 */
	public void showTestcase() {
		// Returns without an event when the root testcase is already the displayed one.
		if (_testcase == core_data.testcase) return;
		_testcase = core_data.testcase;
		_replay = null;
		fireTestcaseSelectionChanged();
	}
	
	public void showReplay(HTTPTestCaseReplay replay) {
	
		// The same replay causes no event. A null replay must go through showTestcase; here it
		// would fail at getTestcase.
		if (_replay==replay) return;
		//replay may not be null.

		_replay = replay;
		_testcase = replay.getTestcase();
		fireTestcaseSelectionChanged();
	}

	private void fireTestcaseSelectionChanged() {
	  // Listeners run in priority order, all of one priority before the next. A failing listener
	  // is logged and dispatch continues.
	  for (TestcaseChangeListener[] priority_listeners : _listeners)
	  	for (TestcaseChangeListener listener : priority_listeners)
		  	try { listener.testcaseSelectionChanged(this); }
	  	catch (RuntimeException re) {
	  		Debug.log.out("TestcaseEditorContext.fireTestcaseSelectionChanged() - error dispatching listener: ",re);
	  	}
	}

	/**
	 * Replays, and testcases of a repository that isn't write-enabled, are read-only.
	 */
	public boolean isReadOnly() {
		return (_replay != null || !core_data.repository.isWriteEnabled());
	}
  
  public boolean isReplay() { if (_replay != null) return true; else return false; }

	/**
	 * Always names the root testcase with the current replay, which is null when none is shown.
	 * Each call returns a new object.
	 */
	public TestcaseSelection getSelection() {
		return new TestcaseSelection(
		  core_data.repository,
			core_data.testcase,
			_replay,
			"com.dalvinia.plugin.wpicore.editor.WPEditor");
	}
}
