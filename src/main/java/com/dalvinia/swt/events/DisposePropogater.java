package com.dalvinia.swt.events;

import com.dalvinia.swt.Disposable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/** basically makes it look like a widget to a {@link Disposable} object so we can connect Disposable
 * objects that don't know about swt to swt components.
 *
 */
public class DisposePropogater implements DisposeListener {
	public DisposePropogater(Disposable target) {
		Assert.isNotNull(target);
		_target = target;
	}

	/**
	 * Disposing the watched widget disposes the target; the constructor rejects a null target.
	 */
	@Override public void widgetDisposed(DisposeEvent e) {
		_target.dispose();
	}

	private final Disposable _target;
}
