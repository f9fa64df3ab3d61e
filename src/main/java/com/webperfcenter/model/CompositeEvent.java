/*
 * Immutable record of one change to a composite's children, sent to iCompositeListener objects;
 * RecursiveCompositeListener uses the type to attach to added elements, detach from removed ones,
 * or only report the change.
 */
package com.webperfcenter.model;

/**
 * A change of a composite's children. The type is one of the constants; target is the child
 * concerned (null for CONTENTS_CHANGED) and index its position, or -1.
 */
public class CompositeEvent {

	/**
	 * Values 0 to 4; RecursiveCompositeListener treats any type other than added, inserted or
	 * removed as a plain change.
	 */
	public static final int ELEMENT_ADDED = 0;
	public static final int ELEMENT_INSERTED = 1;
	public static final int ELEMENT_REMOVED = 2;
	public static final int ELEMENT_CHANGED = 3;
	public static final int CONTENTS_CHANGED = 4;

	public CompositeEvent(iComposite source, int type, iComposite target, int index) {
		_source = source;
		_type = type;
		_target = target;
		_index = index;
	}

	public iComposite getSource() {
		return _source;
	}

	public int getEventType() {
		return _type;
	}

	public iComposite getTarget() {
		return _target;
	}

	public int getIndex() {
		return _index;
	}

	private final iComposite _source;
	private final int _type;
	private final iComposite _target;
	private final int _index;
}
