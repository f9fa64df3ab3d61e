package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A URL group whose child for each transaction is chosen by a name derived
 * from the transaction.
 */
abstract class UrlGroupContainer extends UrlGroup {

	/**
	 * Constructs a UrlGroupContainer under the given parent, by name.
	 *
	 * @param name
	 *		the name of the URL group
	 */
	public UrlGroupContainer(UrlGroup parent, String name) {
		super(parent, name);
	}

	/** Returns the name to use for the child that should receive the node. */
	protected abstract String getChildName(HttpTransaction txn);


	/**
	 * getChildName must return the same name for a transaction when it is added, removed and
	 * found, or removal and lookup miss the child.
	 */
	@Override
	protected void addTransaction(HttpTransaction txn) {
		// The child is created if it does not exist yet
		UrlGroup child = getChild(getChildName(txn));
		child.addTransaction(txn);
	}

	@Override
	protected boolean removeTransaction(HttpTransaction txn) {
		return removeTransactionFromChild(getChildName(txn), txn);
	}

	@Override
	public UrlMatchGroup findTransaction(HttpTransaction txn) {
		// Lookup reads the map directly, so a search never creates a child; it returns null when
		// none exists.
		UrlGroup child = _children.get(getChildName(txn));
		if (child == null)
			return null;
		// Defer to the child
		return child.findTransaction(txn);
	}
	
	@Override
	public String getUrl() {
		// Containers have no representative URL.
		return null;
	}

}
