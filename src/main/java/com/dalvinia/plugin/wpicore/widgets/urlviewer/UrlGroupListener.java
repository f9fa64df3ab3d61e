/*
 * Callbacks for changes to a UrlGroup tree; the root fires group events when a child is created or
 * an emptied child is removed.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

public interface UrlGroupListener {

	public void transactionAdded(UrlMatchGroup parent, HttpTransaction txn);

	public void groupAdded(UrlGroup child);

	public void transactionRemoved(UrlMatchGroup parent, HttpTransaction txn);

	public void groupRemoved(UrlGroup child);

}
