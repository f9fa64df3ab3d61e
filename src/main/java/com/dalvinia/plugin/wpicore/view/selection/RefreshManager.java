/*
 * Runs one refresh of every registered part on the UI thread, however many refreshes were asked
 * for in between. A single shared instance holds the parts in registration order, with no
 * duplicates. refreshSoon() posts one refreshNow() to the display's queue and sets a pending flag
 * until that run starts, so further requests fold into it. Parts leave the set explicitly or when
 * their widget is disposed, and the set is guarded by the instance's lock because requests and
 * registrations may come from any thread.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

import com.webperfcenter.util.Debug;

/**
 * Refreshes the registered parts of the UI together, on the UI thread. refreshSoon() coalesces any number of
 * requests into one refresh; a part registered with a widget leaves when the widget is disposed.
 */
public class RefreshManager {
	/**
	 * A part of the UI that can bring itself up to date with its model.
	 */
	public interface Refreshable {
		/**
		 * Runs on the UI thread inside RefreshManager.refreshNow(); a RuntimeException thrown here
		 * is logged, and the other parts are still refreshed.
		 */
		void refreshNow();
	}

	private static final RefreshManager INSTANCE = new RefreshManager();

	/**
	 * Keeps registration order, so parts refresh in the order they registered; registering the
	 * same part twice keeps one entry.
	 */
	private final Set<Refreshable> _refreshables = new LinkedHashSet<>();
	/**
	 * True from the moment a refresh is posted until it starts running; while true, refreshSoon()
	 * posts nothing more.
	 */
	private boolean _pending = false;

	public static RefreshManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Must be called on the widget's UI thread, as SWT allows adding a dispose listener only
	 * there; disposing the widget takes the part out of the set.
	 */
	public void addRefreshable(final Refreshable refreshable, Widget widget) {
		addRefreshableWithExplicitDispose(refreshable);
		widget.addDisposeListener(e -> removeRefreshable(refreshable));
	}

	public synchronized void addRefreshableWithExplicitDispose(Refreshable refreshable) {
		_refreshables.add(refreshable);
	}

	public synchronized void removeRefreshable(Refreshable refreshable) {
		_refreshables.remove(refreshable);
	}

	public void refreshSoon() {
		// getCurrent() is null off the UI thread, so the default display is used instead.
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		refreshSoon(display);
	}

	public void refreshSoon(Display display) {
		synchronized (this) {
			// A request for a disposed display is dropped without setting _pending, so later
			// requests on a live display still post.
			if (_pending || display.isDisposed())
				return;
			_pending = true;
		}
		display.asyncExec(this::refreshNow);
	}

	/**
	 * Refreshes every registered part now; must run on the UI thread.
	 */
	public void refreshNow() {
		List<Refreshable> refreshables;
		// The flag is cleared before the copy, so a refreshSoon() made during the loop posts a
		// fresh run and isn't lost; the copy lets a part register or leave during its own refresh
		// without disturbing the loop.
		synchronized (this) {
			_pending = false;
			refreshables = new ArrayList<>(_refreshables);
		}
		for (Refreshable refreshable : refreshables) {
			try {
				refreshable.refreshNow();
			} catch (RuntimeException e) {
				Debug.log.out("refresh failed: " + refreshable, e);
			}
		}
	}
}
