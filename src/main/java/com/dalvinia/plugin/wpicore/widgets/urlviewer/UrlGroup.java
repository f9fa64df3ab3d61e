package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.graphics.Image;

/**
 * A wrapper for a URL containing child nodes (other URLs beneath this one).
 *
 * Note: this is an equality key by itself (two UrlGroup objects of the same
 * class with the same parent and name are equal).
 */
public abstract class UrlGroup {
	/**
	 * This stays null until setImage is called; _image_set records that setImage ran, even when it
	 * was given null.
	 */
	private Image _image = null;
	/**
	 * Constructs a URL group.
	 */
	protected UrlGroup(UrlGroup parent, String name, Map<String, UrlGroup> children) {
		_parent = parent;
		if (name == null)
			throw new NullPointerException("name");
		_name = name;
		if (children == null)
			throw new NullPointerException("children");
		_children = children;
	}

	/**
	 * Constructs a URL group with a <code>TreeMap</code> for the child list.
	 */
	public UrlGroup(UrlGroup parent, String name) {
		// A TreeMap orders children by case-sensitive name, so "B" sorts before "a".
		this(parent, name, new TreeMap<String, UrlGroup>());
	}


	/**
	 * Returns the parent of this group, if non-null.
	 *
	 * @return The parent of this group.
	 */
	public UrlGroup getParent() {
		return _parent;
	}

	/**
	 * Returns the children of this group.
	 *
	 * @return
	 *		an unmodifiable collection of the children of this group
	 */
	public Collection<UrlGroup> getChildren() {
		// This is a live read-only view, so later additions and removals show through it.
		return Collections.unmodifiableCollection(_children.values());
	}

	/**
	 * Returns a map from the name of each child to the child.
	 *
	 * @return
	 * 	an unmodifiable map from the name of each child to the child object
	 */
	public Map<String, UrlGroup> getChildMap() {
		return Collections.unmodifiableMap(_children);
	}

	/**
	 * Returns the number of children (directly) beneath this one.
	 *
	 * @return
	 *		a nonnegative number
	 */
	public int getChildCount() {
		return _children.size();
	}

	/**
	 * Returns <i>true</i> if this group contains any children, <i>false</i>
	 * otherwise.
	 *
	 */
	public boolean hasChildren() {
		return !_children.isEmpty();
	}


	/**
	 * Returns true if this group has no children.
	 */
	public boolean isEmpty() {
		return _children.isEmpty();
	}


	// ====== Children Operations

	/**
	 * Returns a direct descendant of this object with the given name,
	 * creating it if it does not exist yet.
	 *
	 * @param name
	 *		the name of the requested group (case-SENSITIVE)
	 * @return
	 *		the existing or newly created group
	 */
	protected UrlGroup getChild(String name) {
		// A child is created and announced only on its first request. The added event fires after
		// the put, so listeners already see the child in the map.
		UrlGroup child = _children.get(name);
		if (child == null) {
			child = createChild(name);
			_children.put(name, child);

			// Fire an added-notification for the group
			UrlRootGroup root = getRoot();
			root.fireGroupAdded(child);
		}
		return child;
	}

	/**
	 * Every parent chain must end at a UrlRootGroup. A chain that runs out first reaches null and
	 * throws.
	 */
	protected UrlRootGroup getRoot() {
		UrlGroup group = this;
		while (!(group instanceof UrlRootGroup))
			group = group.getParent();
		return (UrlRootGroup)group;
	}

	/**
	 * Implementations only build the child; getChild stores it and fires the added event.
	 */
	protected abstract UrlGroup createChild(String name);


	// ====== URL Additions and Removals

	/**
	 * Adds the transaction to this group.
	 */
	protected abstract void addTransaction(HttpTransaction txn);

	/**
	 * Removes the specified transaction from the record.  Returns <i>true</i>
	 * if the URL group has become empty and should be removed from its parent
	 * entirely (so that no more transactions associated with it are retained).
	 */
	protected abstract boolean removeTransaction(HttpTransaction txn);

	/**
	 * Delegates the removal operation to the named child.  Returns
	 * <i>true</i> if this group itself has become empty after removing an
	 * emptied child.
	 */
	protected boolean removeTransactionFromChild(String childname, HttpTransaction txn) {
		// If no such child is present, there is nothing to remove
		UrlGroup child = _children.get(childname);
		// An unknown child name is not an error; it just reports "not empty".
		if (child == null)
			return false;

		// If the child indicates that it has become empty, go ahead and start
		// cleaning it up
		boolean removechild = child.removeTransaction(txn);
		if (!removechild)
			return false;

		// Remove the child -- it has become empty
		child = _children.remove(childname);

		// Fire the remove event to display the change
		UrlRootGroup root = getRoot();
		// The child is removed from the map before the event fires. Returning isEmpty lets
		// emptiness cascade upward, one level per call.
		root.fireGroupRemoved(child);

		// Return to the parent whether or not *it* now recommends its parent
		// remove *it*
		return this.isEmpty();
	}

	/**
	 * Assesses whether the transaction is appropriate for this level of URL
	 * group, determines the child, and delegates the search to that child.  It
	 * is expected that the overrider specify the particular type of return
	 * value (to simplify the caller operation).
	 */
	public abstract UrlMatchGroup findTransaction(HttpTransaction txn);


	// ====== Naming

	public final String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Returns a representative URL for the <i>entire</i> set of URLs stored in
	 * this group.  Since this group may be a mere collation of the group leaf
	 * URL, this URL may not <i>exist</i>, but would display the most
	 * appropriate name for the entire set  (e.g.
	 * <code>http://app.example/path/*&#46;html</code>).
	 */
	public abstract String getUrl();

	/**
	 * Assembles a string representing the entirety of the URL down to the
	 * specified node
	 */
	protected abstract StringBuilder assembleUrl();

	/**
	 * Returns the image associated with this group, if any (or null if there
	 * is no associated image).
	 *
	 * @return
	 * 	a meaningful image (or null if none)
	 */
	public Image getImage() {
		return _image;
	}

	/**
	 * Sets the image of this group and marks it as set.
	 */
	protected void setImage(Image img) {
		_image = img;
		_image_set = true;
	}

	/**
	 * Returns a collection of all fields common to all transactions under this
	 * group.
	 *
	 * @return
	 * 	a collection of fields provided common to all transactions under this
	 * 	group
	 */
	public abstract Collection<FieldFacade> getFields();


	// ====== Transactions, Equality and Hashing


	/**
	 * Returns a shallow comprehensive view of the transactions beneath this
	 * URL group.
	 *
	 * @return
	 * 	all of the transactions grouped beneath this node, expanded outward
	 * 	shallowly
	 */
	public Set<HttpTransaction> getGroupedTransactions() {
		// Go ahead and generate a new collection for each iteration (rather
		// than sharing an aggregated collection downward)
		Set<HttpTransaction> transactions = new LinkedHashSet<HttpTransaction>();
		// The LinkedHashSet drops transactions that appear under several children and keeps the
		// order they were first seen. A group with no children yields an empty set.
		for (UrlGroup child : getChildren())
			transactions.addAll(child.getGroupedTransactions());
		return transactions;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if (obj == null || obj.getClass() != getClass())
			return false;
		UrlGroup that = (UrlGroup)obj;
		// Parents are compared through Utils.equal, so groups with the same name under different
		// parents are not equal.
		if (!(_name.equals(that._name) && Utils.equal(_parent, that._parent)))
			return false;
		return true;
	}

	/**
	 * This uses the same three inputs as equals. The rotations keep equal parts from cancelling:
	 * if the name and parent hashes were both 5, a plain XOR would give 0.
	 */
	@Override
	public int hashCode() {
		// Contributions:
		// * Name: the string hash
		// * Parent: rotated left by 10 bits
		// * Class: rotated right by 4 bits
		return _name.hashCode()
				^ Integer.rotateLeft(Utils.lookupHash(_parent), 10)
				^ Integer.rotateRight(getClass().hashCode(), 4);
	}


	// ====== Private data members ======
	protected boolean _image_set = false;
	private final UrlGroup _parent;

	/**
	 * Subclasses that put into or remove from this map directly fire no group events; only
	 * getChild and removeTransactionFromChild do.
	 */
	protected final Map<String, UrlGroup> _children;

	/** The string representation of this object */
	private final String _name;

}
