/*
 * Keeps a page's transactions as an ordered list of composite children, usually CompositeWrapper
 * objects around HttpTransaction. It serves them as iComposite elements for the tree model and as
 * plain transactions for testcase code. The page's own monitor, which getModificationLock hands
 * out, guards the children, the page transaction and the listeners. Listeners are notified after
 * the monitor is released, from a copy of the listener list. deepClone copies the whole page
 * through Java serialization.
 */
package com.webperfcenter.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.model.iFilteredComposite;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * A page of a testcase: the transactions a browser made to show one page, the first (or the one
 * the user picks) being the page itself. Each transaction is a child wrapped in a
 * {@link CompositeWrapper}. The page also holds its think time (the delay after it), its start
 * and stop times and its goals.
 */
public class WebPage implements iFilteredComposite, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public WebPage(HttpTransaction first) {
		this(first, first.getMetrics().getStartTime(), null);
		// Example: a first transaction starting at 5000 ms and lasting 1200 gives a stop time of
		// 6200; the three-argument constructor leaves the stop equal to the start.
		_stop_time = _start_time + first.getMetrics().getDuration();
	}

	/**
	 * A page starting with the transaction at the given time, taking the title, think time and
	 * goals of the template page (when not null).
	 */
	public WebPage(HttpTransaction first, long start_time, WebPage template) {
		// The first child is added without checkChild or an event, since no listener can be
		// registered yet.
		_children.add(new CompositeWrapper(first));
		_start_time = _stop_time = start_time;
		if (template != null) {
			// Only these four values come from the template; the children, page transaction and
			// times are this page's own.
			_user_title = template._user_title;
			_time_delay = template._time_delay;
			_performance_goal = template._performance_goal;
			_failure_rate_goal = template._failure_rate_goal;
		}
	}

	// ---- children ----

	@Override
	public synchronized int getCompositeSize() {
		return _children.size();
	}

	@Override
	public synchronized iComposite childAt(int index) {
		return _children.get(index);
	}

	@Override
	public synchronized Enumeration<? extends iComposite> getChildren() {
		// The enumeration walks a snapshot, so it stays valid when the children change while a
		// caller iterates.
		return Collections.enumeration(new ArrayList<iComposite>(_children));
	}

	@Override
	public synchronized int indexOf(iComposite child) {
		for (int i = 0; i < _children.size(); i++)
			if (_children.get(i) == child || unwrap(_children.get(i)) == unwrap(child))
				return i;
		return -1;
	}

	@Override
	public void add(iComposite child) {
		int index;
		synchronized (this) {
			checkChild(child);
			index = _children.size();
			_children.add(child);
		}
		// The index is taken inside the lock and the event fires outside it, so listeners can call
		// back into the page without holding its monitor.
		fire(CompositeEvent.ELEMENT_ADDED, child, index);
	}

	@Override
	public void add(iComposite child, int index) {
		synchronized (this) {
			checkChild(child);
			_children.add(index, child);
		}
		fire(CompositeEvent.ELEMENT_INSERTED, child, index);
	}

	@Override
	public void remove(iComposite child) {
		// indexOf and remove(int) each take the monitor on their own. A caller that needs the
		// lookup and the removal to see the same list holds getModificationLock around the call.
		int index = indexOf(child);
		if (index >= 0)
			remove(index);
	}

	public iComposite remove(int index) {
		iComposite removed;
		synchronized (this) {
			removed = _children.remove(index);
			// Removing the chosen page transaction clears the choice, so getPageTransaction falls
			// back to the first remaining transaction.
			if (unwrap(removed) == _page_transaction)
				_page_transaction = null;
		}
		fire(CompositeEvent.ELEMENT_REMOVED, removed, index);
		// Unlike add, removal also tells the testcase model that it changed.
		HTTPTestCase.fireModelChanged();
		return removed;
	}

	public void remove(HttpTransaction txn) {
		int index = findTransaction(txn);
		if (index >= 0)
			remove(index);
	}

	@Override
	public synchronized List<? extends iComposite> getAllElements(boolean include_hidden) {
		List<iComposite> elements = new ArrayList<iComposite>();
		for (iComposite child : _children)
			if (include_hidden || !isHidden(child))
				elements.add(child);
		return elements;
	}

	@Override
	public void storeElement(int index, iComposite element) {
		// storeElement and unstoreElement map onto add and remove, so they run the same checks and
		// fire the same events.
		add(element, index);
	}

	@Override
	public void unstoreElement(iComposite element) {
		remove(element);
	}

	private static void checkChild(iComposite child) {
		// Only HttpTransaction children, wrapped or not, are allowed; anything else makes add fail
		// before the list changes.
		if (!(unwrap(child) instanceof HttpTransaction))
			throw new IllegalArgumentException("a page holds transactions only: " + child);
	}

	private static Object unwrap(iComposite child) {
		return child instanceof CompositeWrapper ? ((CompositeWrapper)child).getWrappedObject() : child;
	}

	private static boolean isHidden(iComposite child) {
		Object txn = unwrap(child);
		// A child is hidden when its transaction is filtered out by host name;
		// getAllElements(false) and getTransactions(true) skip it.
		return txn instanceof HttpTransaction && ((HttpTransaction)txn).getFilteredByHostname();
	}

	// ---- transactions ----

	public synchronized HttpTransaction getTransaction(int index) {
		return (HttpTransaction)unwrap(_children.get(index));
	}

	/** All the transactions, in order. */
	public List<HttpTransaction> getTransactions() {
		return getTransactions(false);
	}

	/** The transactions in order; when filtered, without those hidden by the host name filter. */
	public synchronized List<HttpTransaction> getTransactions(boolean filtered) {
		List<HttpTransaction> txns = new ArrayList<HttpTransaction>(_children.size());
		for (iComposite child : _children)
			if (!filtered || !isHidden(child))
				txns.add((HttpTransaction)unwrap(child));
		return txns;
	}

	/** Index of the transaction among the children, or -1. */
	public synchronized int findTransaction(HttpTransaction txn) {
		for (int i = 0; i < _children.size(); i++)
			if (unwrap(_children.get(i)) == txn)
				return i;
		return -1;
	}

	/** Index of the transaction with the id, or -1. */
	public synchronized int findTransactionIndexByTestId(int id) {
		for (int i = 0; i < _children.size(); i++)
			if (getTransaction(i).getTransactionId() == id)
				return i;
		return -1;
	}

	/** The transaction that is the page itself: the user's choice, else the first one. */
	public synchronized HttpTransaction getPageTransaction() {
		if (_page_transaction != null)
			return _page_transaction;
		// With no children left there is no page transaction, and getTitle then returns an empty
		// title and getURL returns null.
		return _children.isEmpty() ? null : getTransaction(0);
	}

	/** The page transaction the user chose, or null. */
	public synchronized HttpTransaction getUserSpecifiedPageTransaction() {
		return _page_transaction;
	}

	/** Sets the page transaction; null goes back to the first transaction. */
	public synchronized void setPageTransaction(HttpTransaction txn) {
		// A transaction that is not among the children is refused, so a chosen page transaction is
		// always one of them.
		if (txn != null && findTransaction(txn) < 0)
			throw new IllegalArgumentException("transaction is not on this page: " + txn);
		_page_transaction = txn;
	}

	/** The full URL of the page transaction. */
	public String getURL() {
		HttpTransaction txn = getPageTransaction();
		return txn == null || txn.getRequest() == null ? null : txn.getRequest().getFullURL(txn.isSecure());
	}

	/** Callers hold this while they change the page's children. */
	public Object getModificationLock() {
		return this;
	}

	// ---- title, times and goals ----

	public String getTitle() {
		if (_user_title != null)
			return _user_title;
		HttpTransaction txn = getPageTransaction();
		return txn == null ? "" : txn.getTitle();
	}

	public String getUserDefinedTitle() {
		return _user_title;
	}

	/** Null or empty goes back to the page transaction's title. */
	public void setUserDefinedTitle(String title) {
		// Storing null rather than "" lets getTitle tell a cleared title from a chosen one.
		_user_title = title == null || title.isEmpty() ? null : title;
	}

	/** The think time after the page, ms. */
	public long getTimeDelay() {
		return _time_delay;
	}

	public void setTimeDelay(long delay) {
		_time_delay = delay;
	}

	public long getStartTime() {
		return _start_time;
	}

	public void setStartTime(long start) {
		_start_time = start;
	}

	public long getStopTime() {
		return _stop_time;
	}

	public void setStopTime(long stop) {
		_stop_time = stop;
	}

	public long getDuration() {
		// Clamped to 0 when the stop lies before the start, for example after setStartTime moves
		// the start past the stop.
		return Math.max(0, _stop_time - _start_time);
	}

	/** The page's own duration goal, or null when the testcase default applies. */
	public PageDurationGoal getPerformanceGoal() {
		return _performance_goal;
	}

	public void setPerformanceGoal(PageDurationGoal goal) {
		_performance_goal = goal;
	}

	public FailureRateGoal getFailureRateGoal() {
		return _failure_rate_goal;
	}

	public void setFailureRateGoal(FailureRateGoal goal) {
		_failure_rate_goal = goal;
	}

	/** The goals the page has (duration, failure rate). */
	public List<Object> getGoals() {
		List<Object> goals = new ArrayList<Object>(2);
		if (_performance_goal != null)
			goals.add(_performance_goal);
		if (_failure_rate_goal != null)
			goals.add(_failure_rate_goal);
		return goals;
	}

	/** A copy of the page and its transactions; the copied transactions get new ids. */
	public WebPage deepClone() {
		WebPage copy;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Serializing under the monitor gives a consistent snapshot of the children; reading
			// back happens outside it. Listeners are transient, so the copy starts with none.
			synchronized (this) {
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(this);
				}
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				copy = (WebPage)in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("can't copy page " + getTitle(), e);
		}
		// Each copied transaction takes the id a freshly built HttpTransaction receives, so copies
		// and originals differ in findTransactionIndexByTestId.
		for (HttpTransaction txn : copy.getTransactions())
			txn.setTransactionId(new HttpTransaction().getTransactionId());
		return copy;
	}

	// ---- listeners ----

	@Override
	public synchronized void addCompositeListener(iCompositeListener listener) {
		if (_listeners == null)
			_listeners = new ArrayList<iCompositeListener>();
		_listeners.add(listener);
	}

	@Override
	public synchronized void removeCompositeListener(iCompositeListener listener) {
		if (_listeners != null)
			_listeners.remove(listener);
	}

	private void fire(int type, iComposite target, int index) {
		List<iCompositeListener> listeners;
		synchronized (this) {
			if (_listeners == null || _listeners.isEmpty())
				return;
			// Copying the list lets a listener add or remove listeners during the event without
			// disturbing this loop.
			listeners = new ArrayList<iCompositeListener>(_listeners);
		}
		CompositeEvent event = new CompositeEvent(this, type, target, index);
		for (iCompositeListener listener : listeners)
			listener.compositeEventOccurred(event);
	}

	@Override
	public String toString() {
		return getTitle();
	}

	private final ArrayList<iComposite> _children = new ArrayList<iComposite>();
	private HttpTransaction _page_transaction;
	private String _user_title;
	private long _time_delay;
	private long _start_time;
	private long _stop_time;
	private PageDurationGoal _performance_goal;
	private FailureRateGoal _failure_rate_goal;
	/**
	 * Transient and created lazily; null means no listener has been added.
	 */
	private transient ArrayList<iCompositeListener> _listeners;
}
