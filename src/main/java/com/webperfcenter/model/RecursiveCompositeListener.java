/*
 * Keeps one listener registered on every element of a composite tree as the tree changes. attachTo
 * and detachFrom walk the tree depth first, registering or removing the listener on each element;
 * an added or inserted child attaches the walk to its new subtree, a removed child detaches it,
 * and other events go to elementChanged. Subclasses override the introduce and discard hooks to
 * see elements arrive and leave and to stop the walk below an element.
 */
package com.webperfcenter.model;

import java.util.Enumeration;

/**
 * Listens to a composite and to every element below it. Elements that appear are passed to
 * introduceElement and those that leave to discardElement; the answer says whether the element's
 * own children are followed too.
 */
public abstract class RecursiveCompositeListener implements iCompositeListener {

	/**
	 * Starts listening to the composite and the elements below it. With introduce_existing, the
	 * elements already there are introduced first, as if they had just been added.
	 */
	public void attachTo(iComposite composite, boolean introduce_existing) {
		// The composite itself is always registered, whatever the hooks answer; the hooks only
		// decide on its children.
		composite.addCompositeListener(this);
		int index = 0;
		for (Enumeration<? extends iComposite> children = composite.getChildren(); children.hasMoreElements(); index++) {
			iComposite child = children.nextElement();
			// Without introduce_existing every child is followed and introduceElement is never
			// called.
			if (!introduce_existing || introduceElement(composite, child, Integer.valueOf(index)))
				attachTo(child, introduce_existing);
		}
	}

	/**
	 * Stops listening to the composite and the elements below it. With discard_existing, each
	 * element is discarded first.
	 */
	public void detachFrom(iComposite composite, boolean discard_existing) {
		composite.removeCompositeListener(this);
		int index = 0;
		for (Enumeration<? extends iComposite> children = composite.getChildren(); children.hasMoreElements(); index++) {
			iComposite child = children.nextElement();
			if (!discard_existing || discardElement(composite, child, Integer.valueOf(index)))
				detachFrom(child, discard_existing);
		}
	}

	@Override
	public void compositeEventOccurred(CompositeEvent event) {
		iComposite target = event.getTarget();
		switch (event.getEventType()) {
			case CompositeEvent.ELEMENT_ADDED:
			case CompositeEvent.ELEMENT_INSERTED:
				// The new element is introduced, then attachTo introduces its own children too,
				// since they arrive with it.
				if (introduceElement(event.getSource(), target, indexOf(event)))
					attachTo(target, true);
				break;
			case CompositeEvent.ELEMENT_REMOVED:
				if (discardElement(event.getSource(), target, indexOf(event)))
					detachFrom(target, true);
				break;
			default:
				elementChanged(event);
		}
	}

	private static Integer indexOf(CompositeEvent event) {
		// Negative indexes become null, so hooks receive null for an unknown position.
		return event.getIndex() < 0 ? null : Integer.valueOf(event.getIndex());
	}

	/** Returns true to follow the element's children as well. */
	protected boolean introduceElement(iComposite parent, iComposite element, Integer index_hint) {
		return true;
	}

	/** Returns true to stop following the element's children as well. */
	protected boolean discardElement(iComposite parent, iComposite element, Integer index) {
		return true;
	}

	/** A change that adds or removes no element; nothing to follow. */
	protected void elementChanged(CompositeEvent event) {
	}
}
