package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;

import org.eclipse.swt.widgets.Display;

/**
 * Synchronizes a tree of UrlGroup objects with the transactions contained in
 * a collection of testcases.
 */
public class UrlGroupSynchronizer extends RecursiveCompositeListener {

	/**
	 * _display is assigned after the test cases are attached. Any element introduced during
	 * attachTo sees it as null, so it is added at once on the calling thread.
	 */
	public UrlGroupSynchronizer(Display display, UrlGroupingParameters params, Collection<HTTPTestCase> testcases) {
		_root = new UrlRootGroup(params);
		for (HTTPTestCase testcase : testcases)
			attachTo(testcase, true);
		_display = display;
	}

	// ====== RecursiveCompositeListener

	@Override
	protected boolean introduceElement(iComposite parent, final iComposite element, Integer index_hint) {
		Object v = BaseTestcaseElementContentProvider.unwrap(element);
		// If not a transaction, we'll just watch
		if (!(v instanceof HttpTransaction))
			return true;
		final HttpTransaction txn = (HttpTransaction)v;
		// Only use the Display thread if the synchronizer was created
		// with a specified display
		if (_display != null)
			_display.asyncExec(new Runnable() {
				@Override
				public void run() {
					getRoot().addTransaction(txn);
				}
			});
		else
			_root.addTransaction(txn);
		// The root node is maintaining the transaction list
		return false;
	}

	@Override
	protected boolean discardElement(iComposite parent, final iComposite element, Integer index) {
		Object v = BaseTestcaseElementContentProvider.unwrap(element);
		// If not a transaction, we'll just watch
		if (!(v instanceof HttpTransaction))
			return true;
		final HttpTransaction txn = (HttpTransaction)v;
		// Removals go through the same queue as additions, so a removal runs after any earlier
		// queued add of the same transaction.
		if (_display != null)
			_display.asyncExec(new Runnable() {
				@Override
				public void run() {
					getRoot().removeTransaction(txn);
				}
			});
		else
			_root.removeTransaction(txn);
		// The root node is maintaining the transaction list
		return false;
	}

	public UrlRootGroup getRoot() {
		return _root;
	}


	// ====== Private data members ======

	private final UrlRootGroup _root;

	private final Display _display;

}
