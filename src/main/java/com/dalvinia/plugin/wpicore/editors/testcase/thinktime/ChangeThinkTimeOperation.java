package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;

import java.util.Collection;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable operation that sets one think time on a set of pages and moves the test case stop time
 * by the net change.
 */
class ChangeThinkTimeOperation extends AbstractOperation {

	/**
	 * Set up an operation with all of the information required to change the think-time of
	 * {@link WebPage}s. The operation is initially set up in a non-executed state. Executing the
	 * operation will immediately change the think-times of the selected pages.
	 */
	public ChangeThinkTimeOperation(Collection<WebPage> targets, HTTPTestCase parent, long time) {
		super(TextFactory.getText("Change_think_time"));
		// The array fixes the page order, so undo can match each page with _old_think_times by
		// index.
		_pages = targets.toArray(new WebPage[targets.size()]);
		_testcase = parent;
		_think_time = time;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Old times are captured again on every execute, including redo.
		_old_think_times = new long[_pages.length];

		synchronized (_testcase.getModificationLock()) {
			long increase = 0;
			for (int i = 0; i < _pages.length; i++) {
				WebPage page = _pages[i];
				long oldtt = page.getTimeDelay();
				_old_think_times[i] = oldtt;

				// Net change, e.g. pages at 1000 and 3000 ms set to 2000 give +1000 and -1000, a
				// total of 0.
				increase += (_think_time - oldtt);
				page.setTimeDelay(_think_time);
			}

			_testcase.adjustStopTime(increase);
		}

		refreshViewer(info);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Redo applies the new think-time again, the same way execute() does
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		synchronized (_testcase.getModificationLock()) {
			long increase = 0;
			for (int i = 0; i < _pages.length; i++) {
				WebPage page = _pages[i];
				long restore_tt = _old_think_times[i];
				// Mirror of execute: each page contributes restored minus current time.
				increase += (restore_tt - page.getTimeDelay());
				page.setTimeDelay(restore_tt);
			}

			_testcase.adjustStopTime(increase);
		}

		// After we've been undone, our set of old think times should be totally invalid/uninitialized
		_old_think_times = null;

		refreshViewer(info);
		return Status.OK_STATUS;
	}

	private void refreshViewer(IAdaptable info) {
		// info is dereferenced here, so it must not be null. Without a UrlViewer adapter, no
		// refresh happens.
		UrlViewer viewer = info.getAdapter(UrlViewer.class);
		if (viewer == null)
			return;

		// Refresh the set of pages that we modified (including the testcase)
		Object[] changed = new Object[_pages.length + 1];
		// The test case is refreshed too, because its duration follows the stop-time change.
		changed[0] = _testcase;
		System.arraycopy(_pages, 0, changed, 1, _pages.length);
		viewer.update(changed, new String[] { "Think-Time", "Duration" });
	}

	private final WebPage[] _pages;
	private final HTTPTestCase _testcase;
	private final long _think_time;
	private long[] _old_think_times;
}
