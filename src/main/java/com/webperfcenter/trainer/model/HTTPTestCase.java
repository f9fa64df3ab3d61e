/*
 * Holds a recorded HTTP testcase, with its pages and replays kept in lists guarded by the
 * testcase's own monitor. Readers get copies of those lists taken under the lock. Changes to pages
 * fire CompositeEvents to the registered listeners after the lock is released, and changes that
 * events do not describe, such as removals and new replays, also prompt the RefreshManager through
 * fireModelChanged. The whole object is Java-serialized, which is also how deepClone copies it.
 * Listeners are transient and are rebuilt lazily.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.util.ResourceMetadata;
import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.model.iFilteredComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;
import com.webperfcenter.util.iNamed;

import org.eclipse.swt.widgets.Display;

/**
 * A recorded HTTP testcase: its pages (each holding its transactions), the replays made of it
 * and its configuration (identities, restart and loop settings, goals, network settings).
 * It is saved whole inside the repository file.
 */
public class HTTPTestCase implements iFilteredComposite, ITestcase, iNamed, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the name is set; every other setting starts at its field default.
	 */
	public HTTPTestCase(String name) {
		_name = name;
	}

	// ====== identity

	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public ResourceMetadata getMetadata() {
		// The metadata is created on first use without locking, so a testcase never hands out null
		// metadata.
		if (_metadata == null)
			_metadata = new ResourceMetadata();
		return _metadata;
	}

	/** Tells the listeners that this testcase changed (its name or settings). */
	public void notifyObservers() {
		// The event names the testcase itself as the changed element, with index -1.
		fireEvent(new CompositeEvent(this, CompositeEvent.ELEMENT_CHANGED, this, -1));
	}

	/** Holders of this lock may read the pages and transactions while nothing changes them. */
	public Object getModificationLock() {
		// The lock is the testcase itself, so it is the same monitor as listeners(). Code that
		// synchronizes on it blocks every page and replay change.
		return this;
	}

	// ====== composite: the pages

	@Override
	public int getCompositeSize() {
		synchronized (getModificationLock()) {
			return _pages.size();
		}
	}

	@Override
	public iComposite childAt(int index) {
		synchronized (getModificationLock()) {
			return _pages.get(index);
		}
	}

	@Override
	public Enumeration<? extends iComposite> getChildren() {
		synchronized (getModificationLock()) {
			// The enumeration runs over a copy, so later adds and removes don't affect it.
			return Collections.enumeration(new ArrayList<WebPage>(_pages));
		}
	}

	@Override
	public int indexOf(iComposite child) {
		synchronized (getModificationLock()) {
			return _pages.indexOf(child);
		}
	}

	public int indexOf(WebPage page) {
		// The cast picks the iComposite overload; without it this method would call itself
		// forever. The same holds for add(WebPage) and remove(WebPage).
		return indexOf((iComposite) page);
	}

	@Override
	public void add(iComposite child) {
		int index;
		synchronized (getModificationLock()) {
			// A child that is not a WebPage throws ClassCastException before anything changes. The
			// index is taken inside the lock, so the event reports where this page really went.
			_pages.add((WebPage) child);
			index = _pages.size() - 1;
		}
		fireEvent(new CompositeEvent(this, CompositeEvent.ELEMENT_ADDED, child, index));
	}

	public void add(WebPage page) {
		add((iComposite) page);
	}

	@Override
	public void add(iComposite child, int index) {
		synchronized (getModificationLock()) {
			// An index out of range throws from the list, and no event is fired.
			_pages.add(index, (WebPage) child);
		}
		fireEvent(new CompositeEvent(this, CompositeEvent.ELEMENT_INSERTED, child, index));
	}

	@Override
	public void remove(iComposite child) {
		int index;
		synchronized (getModificationLock()) {
			// Removing a page that is not in the testcase does nothing and fires no event.
			index = _pages.indexOf(child);
			if (index < 0)
				return;
			_pages.remove(index);
		}
		fireEvent(new CompositeEvent(this, CompositeEvent.ELEMENT_REMOVED, child, index));
		fireModelChanged();
	}

	public void remove(WebPage page) {
		remove((iComposite) page);
	}

	/** Pages are never hidden, so both forms give every page. */
	@Override
	public List<WebPage> getAllElements(boolean filter_hidden) {
		return getWebPages();
	}

	@Override
	public void storeElement(int index, iComposite element) {
		// Storing and unstoring go through add and remove, so listeners hear about them as well.
		add(element, index);
	}

	@Override
	public void unstoreElement(iComposite element) {
		remove(element);
	}

	@Override
	public void addCompositeListener(iCompositeListener listener) {
		// addIfAbsent means a listener registered twice still gets each event only once.
		listeners().addIfAbsent(listener);
	}

	@Override
	public void removeCompositeListener(iCompositeListener listener) {
		listeners().remove(listener);
	}

	/**
	 * The list is created lazily because the field is transient and null after deserialization.
	 * Synchronizing on this keeps two threads from creating two lists.
	 */
	private synchronized CopyOnWriteArrayList<iCompositeListener> listeners() {
		if (_listeners == null)
			_listeners = new CopyOnWriteArrayList<iCompositeListener>();
		return _listeners;
	}

	private void fireEvent(CompositeEvent event) {
		// The iteration runs over a snapshot of the copy-on-write list, so a listener may add or
		// remove listeners while an event is being delivered.
		for (iCompositeListener listener : listeners())
			listener.compositeEventOccurred(event);
	}

	/**
	 * Tells the open editors and views, which bring themselves up to date through the
	 * RefreshManager, that a testcase changed beyond what its composite events tell: a replay
	 * added, pages or transactions removed (totals, page numbers), the last recorded page's think
	 * time set at the stop. Nothing is told before the workbench's display is set.
	 */
	public static void fireModelChanged() {
		Display display = AsyncUpdater.getInstance().getDisplay();
		if (display != null)
			RefreshManager.getInstance().refreshSoon(display);
	}

	public List<WebPage> getWebPages() {
		synchronized (getModificationLock()) {
			return new ArrayList<WebPage>(_pages);
		}
	}

	/** With include_hidden false, pages whose transactions are all hidden are left out. */
	public List<WebPage> getWebPages(boolean include_hidden) {
		List<WebPage> pages = getWebPages();
		if (!include_hidden) {
			// A page counts as hidden when it has no visible transactions, so a page with no
			// transactions at all is left out as well.
			for (java.util.Iterator<WebPage> it = pages.iterator(); it.hasNext();)
				if (it.next().getTransactions(true).isEmpty())
					it.remove();
		}
		return pages;
	}

	@Override
	public int getNumberPages() {
		return getCompositeSize();
	}

	public WebPage getPage(int index) {
		return (WebPage) childAt(index);
	}

	/** All transactions, hidden ones included. */
	public List<HttpTransaction> getTransactions() {
		return getTransactions(false);
	}

	/** The transactions of all pages in order; with filter_hidden the hidden ones are left out. */
	public List<HttpTransaction> getTransactions(boolean filter_hidden) {
		List<HttpTransaction> txns = new ArrayList<HttpTransaction>();
		// The page list is a snapshot, but each page's transactions are read from the page without
		// this testcase's lock.
		for (WebPage page : getWebPages())
			txns.addAll(page.getTransactions(filter_hidden));
		return txns;
	}

	public int getNumberTransactions() {
		return getTransactions(false).size();
	}

	/** The index of the page holding the transaction, or -1. */
	public int findContainingPageIndex(HttpTransaction txn) {
		List<WebPage> pages = getWebPages();
		// The first page holding the transaction wins. The search is linear over all pages and
		// transactions.
		for (int i = 0; i < pages.size(); i++)
			if (pages.get(i).getTransactions(false).contains(txn))
				return i;
		return -1;
	}

	public HttpTransaction findTransactionById(int id) {
		for (HttpTransaction txn : getTransactions(false))
			if (txn.getTransactionId() == id)
				return txn;
		return null;
	}

	/** The page's own title, or "Page n" from its position. */
	public String getTitle(WebPage page) {
		String title = page.getTitle();
		if (title != null && !title.isEmpty())
			return title;
		// A page that is not in this testcase gets "Page 0", because indexOf gives -1. The third,
		// untitled page gives "Page 3".
		return "Page " + (indexOf(page) + 1);
	}

	/** The transaction's own title, or the page title with its position in the page. */
	public String getTitle(HttpTransaction txn) {
		String title = txn.getTitle();
		if (title != null && !title.isEmpty())
			return title;
		// For example, the second transaction of an untitled third page gives "Page 3 #2". A
		// transaction in no page gives its URL instead.
		int page_index = findContainingPageIndex(txn);
		if (page_index < 0)
			return String.valueOf(txn.getRequest().getRequestLine().getUrl());
		WebPage page = getPage(page_index);
		return getTitle(page) + " #" + (page.getTransactions(false).indexOf(txn) + 1);
	}

	// ====== hostnames

	/** The hostnames the transactions were recorded from; with visible_only, only those not filtered out. */
	public Set<String> getRecordedHostnames(boolean visible_only) {
		Set<String> hostnames = new LinkedHashSet<String>();
		for (HttpTransaction txn : getTransactions(false)) {
			String hostname = txn.getRequest().getRecordedHostname();
			// Null hostnames are skipped, and the set keeps each hostname once, in the order it
			// first appears.
			if (hostname != null && !(visible_only && _filtered_hostnames.contains(hostname)))
				hostnames.add(hostname);
		}
		return hostnames;
	}

	/** Hides the transactions recorded from these hostnames and shows all others. */
	public void setFilteredHostnames(Set<String> hostnames) {
		// The given set is copied. Every transaction is recomputed, so hosts missing from the new
		// set become visible again; then one ELEMENT_CHANGED goes out per page.
		_filtered_hostnames = new LinkedHashSet<String>(hostnames);
		for (HttpTransaction txn : getTransactions(false))
			txn.setFilteredByHostname(_filtered_hostnames.contains(txn.getRequest().getRecordedHostname()));
		for (WebPage page : getWebPages())
			fireEvent(new CompositeEvent(this, CompositeEvent.ELEMENT_CHANGED, page, indexOf(page)));
	}

	/** The hostname most transactions go to, or null when there are none. */
	public static String computeMainApp(HTTPTestCase testcase) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		String main_app = null;
		int best = 0;
		// Only visible transactions are counted. A tie keeps the hostname that reached the count
		// first: for a, b, b, a, b reaches 2 first and a never exceeds it, so the result is b.
		for (HttpTransaction txn : testcase.getTransactions(true)) {
			String hostname = txn.getRequest().getRecordedHostname();
			if (hostname == null)
				continue;
			int count = counts.merge(hostname, 1, Integer::sum);
			if (count > best) {
				best = count;
				main_app = hostname;
			}
		}
		return main_app;
	}

	// ====== times

	public long getStartTime() {
		return _start_time;
	}

	public void setStartTime(long time) {
		_start_time = time;
	}

	public long getStopTime() {
		return _stop_time;
	}

	public void setStopTime(long time) {
		_stop_time = time;
	}

	/** Moves the stop time, for example when think times grow by increase milliseconds. */
	public void adjustStopTime(long increase) {
		_stop_time += increase;
	}

	/** Milliseconds from start to stop; 0 while recording or when never started. */
	public long getDuration() {
		// For example, start 1000 and stop 4500 give 3500. A stop time at or before the start
		// gives 0.
		return (_start_time > 0 && _stop_time > _start_time) ? _stop_time - _start_time : 0;
	}

	/** True while the testcase is being recorded or replayed: started and not yet stopped. */
	public boolean isActive() {
		// A stop time of 0 is taken to mean not yet stopped.
		return _start_time > 0 && _stop_time == 0;
	}

	/** The bytes of all requests and responses of the testcase. */
	public long getSize() {
		long size = 0;
		for (HttpTransaction txn : getTransactions(false)) {
			if (txn.getRequest() != null)
				size += txn.getRequest().getLength();
			if (txn.getResponse() != null)
				size += txn.getResponse().getLength();
		}
		return size;
	}

	// ====== copy

	/** A copy of the testcase with its own pages, transactions and replays. */
	public Object deepClone() throws CloneNotSupportedException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The write happens under the lock so that pages and replays can't change halfway
			// through. Transient listeners are not copied.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				synchronized (getModificationLock()) {
					out.writeObject(this);
				}
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			CloneNotSupportedException failure = new CloneNotSupportedException("testcase " + _name + " cannot be copied: " + e);
			failure.initCause(e);
			throw failure;
		}
	}

	/**
	 * Replaces the pages with those of the other testcase (a replay being promoted). The token
	 * puts the previous pages back.
	 */
	public ContentReplacementToken importTransactions(HTTPTestCase source) {
		// The token keeps a copy of the current page list. The WebPage objects themselves are then
		// shared with the source, not copied.
		ContentReplacementToken token = new ContentReplacementToken(getWebPages());
		replacePages(source.getWebPages());
		return token;
	}

	private void replacePages(List<WebPage> pages) {
		synchronized (getModificationLock()) {
			_pages.clear();
			_pages.addAll(pages);
		}
		// Only a CONTENTS_CHANGED event is fired, with no element and index -1; fireModelChanged
		// is not called.
		fireEvent(new CompositeEvent(this, CompositeEvent.CONTENTS_CHANGED, null, -1));
	}

	/** Restores the content a testcase had before importTransactions. */
	public class ContentReplacementToken {

		/**
		 * The token belongs to its testcase, and undo may be called more than once, putting back
		 * the same list each time.
		 */
		ContentReplacementToken(List<WebPage> pages) {
			_old_pages = pages;
		}

		public void undo() {
			replacePages(_old_pages);
		}

		private final List<WebPage> _old_pages;
	}

	// ====== replays

	public List<HTTPTestCaseReplay> getReplays() {
		synchronized (getModificationLock()) {
			return new ArrayList<HTTPTestCaseReplay>(_replays);
		}
	}

	public void setReplays(List<HTTPTestCaseReplay> replays) {
		synchronized (getModificationLock()) {
			_replays.clear();
			_replays.addAll(replays);
		}
	}

	public int getNumberReplays() {
		synchronized (getModificationLock()) {
			return _replays.size();
		}
	}

	public HTTPTestCaseReplay getReplay(int index) {
		synchronized (getModificationLock()) {
			return _replays.get(index);
		}
	}

	public HTTPTestCaseReplay getReplay(String name) {
		for (HTTPTestCaseReplay replay : getReplays())
			if (replay.getName().equals(name))
				return replay;
		return null;
	}

	/** The replay whose testcase is the given one, or null. */
	public HTTPTestCaseReplay getReplay(HTTPTestCase testcase) {
		// This compares by identity, not by equals.
		for (HTTPTestCaseReplay replay : getReplays())
			if (replay.getTestcase() == testcase)
				return replay;
		return null;
	}

	/** True when the testcase was replayed and its last replay had no serious error. */
	@Override
	public boolean lastReplayIsSuccessful() {
		int replays = getNumberReplays();
		return replays > 0 && !getReplay(replays - 1).getResult().hasSeriousError();
	}

	public HTTPTestCase getReplayTestcase(int index) {
		return getReplay(index).getTestcase();
	}

	/**
	 * Adds a replay. The oldest replays beyond the effective retention limit are dropped.
	 */
	public void addReplay(HTTPTestCaseReplay replay) {
		synchronized (getModificationLock()) {
			_replays.add(replay);
			int limit = getEffectiveReplayRetentionLimit();
			// The oldest replays go first. With a limit of 3, adding a fourth removes the first. A
			// limit of 0 still keeps the newest replay, and a negative effective limit keeps them
			// all.
			while (limit >= 0 && _replays.size() > limit && _replays.size() > 1)
				_replays.remove(0);
		}
		fireModelChanged();
	}

	public void removeReplay(HTTPTestCaseReplay replay) {
		synchronized (getModificationLock()) {
			_replays.remove(replay);
		}
	}

	public void removeAllReplays() {
		synchronized (getModificationLock()) {
			_replays.clear();
		}
	}

	/** -1 means the default of SystemProperties. */
	public void setReplayRetentionLimit(int limit) {
		_replay_retention_limit = limit;
	}

	public int getEffectiveReplayRetentionLimit() {
		// Any negative stored value, -1 by default, defers to the system-wide default.
		return _replay_retention_limit >= 0 ? _replay_retention_limit : SystemProperties.getInstance().getDefaultReplayRententionLimit();
	}

	// ====== configuration

	public boolean isConfigured() {
		return _configured;
	}

	public void setConfigured(boolean configured) {
		_configured = configured;
	}

	/** The identity used for the realm (null: the testcase's default identity). */
	public Identity getIdentity(String realm) {
		return _identities.get(realm);
	}

	public void setIdentity(String realm, Identity identity) {
		// A null identity removes the entry, so the map never holds null values.
		if (identity == null)
			_identities.remove(realm);
		else
			_identities.put(realm, identity);
	}

	public boolean useSpeculativeAuthentication() {
		return _speculative_authentication;
	}

	public void setSpeculativeAuthentication(boolean speculative) {
		_speculative_authentication = speculative;
	}

	public boolean useIdentitiesForProxies() {
		return _use_identities_for_proxy;
	}

	public void setUseIdentitiesForProxy(boolean use) {
		_use_identities_for_proxy = use;
	}

	public int getNumberConnectionsPerHost() {
		return _connections_per_host;
	}

	public void setNumberConnectionsPerHost(int connections) {
		_connections_per_host = connections;
	}

	public int getSocketReceiveBufferSize() {
		return _socket_receive_buffer_size;
	}

	public void setSocketReceiveBufferSize(int size) {
		_socket_receive_buffer_size = size;
	}

	public boolean getUseSNI() {
		return _use_sni;
	}

	public void setUseSNI(boolean use) {
		_use_sni = use;
	}

	public SslConnectionPreferences getSslConnectionPreferences() {
		return _ssl_preferences;
	}

	/** The SSL protocol replays of this testcase ask for; unset: "TLS", the system's choice of version. */
	public static class SslConnectionPreferences implements Serializable {

		private static final long serialVersionUID = 1L;

		public String getProtocol() {
			// An unset protocol reads as "TLS"; a protocol that was set is returned as it is.
			return _protocol == null ? DEFAULT_PROTOCOL : _protocol;
		}

		public void setProtocol(String protocol) {
			_protocol = protocol;
		}

		private String _protocol;

		private static final String DEFAULT_PROTOCOL = "TLS";
	}

	// restart, run-to and loops

	public boolean isOverrideRestartPage() {
		return _override_restart_page;
	}

	public void setOverrideRestartPage(boolean override) {
		_override_restart_page = override;
	}

	public int getRestartPageIndex() {
		return _restart_page_index;
	}

	public void setRestartPageIndex(int index) {
		_restart_page_index = index;
	}

	public boolean isOverrideRuntoPage() {
		return _override_runto_page;
	}

	public void setOverrideRuntoPage(boolean override) {
		_override_runto_page = override;
	}

	public int getRuntoPageIndex() {
		return _runto_page_index;
	}

	public void setRuntoPageIndex(int index) {
		_runto_page_index = index;
	}

	public boolean isKeepUserStateAfterLoop() {
		return _keep_user_state_after_loop;
	}

	public void setKeepUserStateAfterLoop(boolean keep) {
		_keep_user_state_after_loop = keep;
	}

	public boolean isKeepUserStateAfterTestcase() {
		return _keep_user_state_after_testcase;
	}

	public void setKeepUserStateAfterTestcase(boolean keep) {
		_keep_user_state_after_testcase = keep;
	}

	public LoopExitCondition getLoopExitCondition() {
		return _loop_exit_condition;
	}

	public void setLoopExitCondition(LoopExitCondition condition) {
		_loop_exit_condition = condition;
	}

	// goals

	@Override
	public DurationGoal getDefaultDurationGoal() {
		return _default_duration_goal;
	}

	@Override
	public void setDefaultDurationGoal(DurationGoal goal) {
		_default_duration_goal = goal;
	}

	public TransactionDurationGoal getDefaultTransactionDurationGoal() {
		return _default_transaction_duration_goal;
	}

	public void setTransactionDurationGoal(TransactionDurationGoal goal) {
		_default_transaction_duration_goal = goal;
	}

	// data sources made by automatic configuration

	public DataSource getDynaTraceVUPropertyHint() {
		return _dynatrace_vu_property_hint;
	}

	public void setDynaTraceVUPropertyHint(DataSource source) {
		_dynatrace_vu_property_hint = source;
		// The author set is kept in step with the hint, and scanForProContent relies on it.
		if (source == null)
			_data_source_authors.remove(AutomatedDataSourceAuthor.DynaTrace);
		else
			_data_source_authors.add(AutomatedDataSourceAuthor.DynaTrace);
	}

	public boolean hasDataSourceAuthor(AutomatedDataSourceAuthor author) {
		return _data_source_authors.contains(author);
	}

	// ====== pro content

	/** True when the last scan found content that needs the professional edition. */
	public boolean getProContentSupport() {
		return _pro_content;
	}

	/** Pro content: a data source or extractor in a transaction, or automated data sources. */
	public void scanForProContent() {
		// Automated data sources alone are enough; otherwise the loop stops at the first
		// transaction that has pro content.
		boolean found = !_data_source_authors.isEmpty();
		for (HttpTransaction txn : getTransactions(false)) {
			if (found)
				break;
			RequestDataSource source = txn.getRequestDataSource();
			// A data source equal to one rebuilt from the recorded request counts as recorded, not
			// as pro content.
			found = (source != null && !source.equals(RequestDataSource.createRecorded(txn.getRequest()))) || !txn.getExtractors().isEmpty();
		}
		_pro_content = found;
	}

	/** Removes the pro content: the transactions' data sources and extractors and the automated sources. */
	public void downgradeToLite() {
		for (HttpTransaction txn : getTransactions(false)) {
			txn.clearRequestDataSource();
			txn.getExtractors().clear();
		}
		_dynatrace_vu_property_hint = null;
		_data_source_authors.clear();
		// The testcase must be configured again after a downgrade. _pro_content is left as it is
		// until the next scan.
		_configured = false;
	}

	/** Returns the testcase to its state as recorded: no configuration at all. */
	public void resetAllContent() {
		// Replays, network and SSL settings, retention, hostname filters and the restart and
		// run-to page indexes are kept; only the override flags are cleared.
		downgradeToLite();
		_identities.clear();
		_loop_exit_condition = null;
		_override_restart_page = false;
		_override_runto_page = false;
		_default_duration_goal = null;
		_default_transaction_duration_goal = null;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Listeners are never carried across serialization; listeners() creates a new list on
		// first use.
		_listeners = null;
	}

	private String _name;
	private ResourceMetadata _metadata;
	private final List<WebPage> _pages = new ArrayList<WebPage>();
	private final List<HTTPTestCaseReplay> _replays = new ArrayList<HTTPTestCaseReplay>();
	private long _start_time;
	private long _stop_time;
	private boolean _configured;
	private final Map<String, Identity> _identities = new HashMap<String, Identity>();
	private boolean _speculative_authentication;
	private boolean _use_identities_for_proxy;
	/**
	 * Six connections per host unless changed.
	 */
	private int _connections_per_host = DEFAULT_CONNECTIONS_PER_HOST;
	private int _socket_receive_buffer_size;
	/**
	 * SNI is on by default.
	 */
	private boolean _use_sni = true;
	private final SslConnectionPreferences _ssl_preferences = new SslConnectionPreferences();
	private Set<String> _filtered_hostnames = new LinkedHashSet<String>();
	/**
	 * -1 means use the system default retention limit.
	 */
	private int _replay_retention_limit = -1;
	private boolean _override_restart_page;
	private int _restart_page_index;
	private boolean _override_runto_page;
	private int _runto_page_index;
	private boolean _keep_user_state_after_loop;
	private boolean _keep_user_state_after_testcase;
	private LoopExitCondition _loop_exit_condition;
	private DurationGoal _default_duration_goal;
	private TransactionDurationGoal _default_transaction_duration_goal;
	private DataSource _dynatrace_vu_property_hint;
	private final Set<AutomatedDataSourceAuthor> _data_source_authors = EnumSet.noneOf(AutomatedDataSourceAuthor.class);
	private boolean _pro_content;
	private transient CopyOnWriteArrayList<iCompositeListener> _listeners;

	private static final int DEFAULT_CONNECTIONS_PER_HOST = 6;
}
