/*
 * Base of the actors: it holds the optional tag and supplies toString from getDescription.
 */
package com.dalvinia.net.http.actors;

/**
 * Something attached to a transaction that acts on it during a replay: an extractor, a
 * validator or a processor. A tag marks actors created by a tool (for example
 * "#AutomaticValidator"), so that the tool can find and replace them later; user-made actors
 * have none.
 */
public abstract class Actor implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String getTag() {
		return _tag;
	}

	public void setTag(String tag) {
		_tag = tag;
	}

	public boolean isTagged(String tag) {
		// A null argument matches only untagged actors, so isTagged(null) picks out the user-made
		// ones.
		return tag == null ? _tag == null : tag.equals(_tag);
	}

	/** A short text telling what the actor does, shown in the actor lists. */
	public abstract CharSequence getDescription();

	@Override
	public String toString() {
		// Depends on every subclass returning a non-null description.
		return getDescription().toString();
	}

	private String _tag;
}
