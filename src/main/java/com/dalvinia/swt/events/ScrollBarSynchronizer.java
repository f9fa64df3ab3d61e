/*
 * Links scroll bars in both directions: each bar gets a selection listener that moves the other
 * bar to the same fraction of its range. For two scrollables, horizontal and vertical bars are
 * paired separately, skipping any axis where either side lacks a bar.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/** keeps two scrollbars in the same relative position */
public class ScrollBarSynchronizer implements Listener {

	private final ScrollBar _target;

	private ScrollBarSynchronizer(ScrollBar scrollbar) {
		if (scrollbar == null) throw new NullPointerException("scrollbar");
		_target = scrollbar;
	}

	public void handleEvent(Event event) {
		ScrollBar sb = (ScrollBar)event.widget;
		int srcmin = sb.getMinimum();
		// Example: a source range of 0..200 at 50 gives 0.25, so a target range of 10..410 is set
		// to 10 + 100 = 110.
		double srcpoint = (double)(sb.getSelection() - srcmin) / (sb.getMaximum() - srcmin);
		int tarmin = _target.getMinimum();
		_target.setSelection(tarmin + (int)Math.round(srcpoint * (_target.getMaximum() - tarmin)));
	}

	public static void synchronize(Scrollable a, Scrollable b) {
		ScrollBar sba = a.getHorizontalBar(), sbb = b.getHorizontalBar();
		if (sba != null && sbb != null) synchronize(sba, sbb);
		sba = a.getVerticalBar();
		sbb = b.getVerticalBar();
		if (sba != null && sbb != null) synchronize(sba, sbb);
	}

	public static void synchronize(ScrollBar a, ScrollBar b) {
		a.addListener(SWT.Selection, new ScrollBarSynchronizer(b));
		b.addListener(SWT.Selection, new ScrollBarSynchronizer(a));
	}
}
