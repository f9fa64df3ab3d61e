/*
 * Static helpers that walk an SWT control tree. One relays out from the nearest tab folder, sash
 * form, expandable composite or root. One pushes horizontal grab up from Text controls through
 * ancestors that carry GridData. Two paint backgrounds, either one color everywhere or a color
 * that cycles with depth.
 */
package com.dalvinia.swt.diagnostics;

import com.dalvinia.plugin.wpicore.ColorCache;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class CompositeHelper {

	/**
	 * Climbs parents until it reaches a Composite that is one of those three kinds or has no
	 * parent, then lays it out with all descendants. A non-Composite with no parent ends on the
	 * null check and lays out nothing.
	 */
	public static void layoutAncestors(Control control) {
		if (control == null) return;

		boolean should_layout_here = false;
		should_layout_here |= control instanceof TabFolder;
		should_layout_here |= control instanceof SashForm;
		should_layout_here |= control instanceof ExpandableComposite;
		should_layout_here |= control.getParent() == null;
		should_layout_here &= control instanceof Composite;

		if (should_layout_here) {
			((Composite) control).layout(true, true);
		} else {
			layoutAncestors(control.getParent());
		}
	}

	/** if this is a text control or a composite containing at least one text control,
	 *	sets it's gridData to grabExcessHorizontalSpace=true.
	 */
	public static boolean makeHorizontalExpandy(Control control) {
		boolean do_it = false;
		if (!(control instanceof Composite)
				&& control.getLayoutData() instanceof GridData
				&& ((GridData)control.getLayoutData()).grabExcessHorizontalSpace)
		{
			return true;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				// The |= operator evaluates both sides, so every child is visited and updated even
				// after a sibling has already returned true.
				do_it |= makeHorizontalExpandy(child);
			}
		}
		if (control instanceof Text) {
			do_it = true;
		}
		if (do_it && control.getLayoutData() instanceof GridData) {
			((GridData) control.getLayoutData()).grabExcessHorizontalSpace = do_it;
		}
		return do_it;
	}

	public static void colorize(Control c, Color color) {
		c.setBackground(color);
		if (c instanceof Composite) {
			Composite parent = (Composite) c;
			for (Control child : parent.getChildren()) {
				colorize(child, color);
			}
		}
	}

	public static void colorize(Control c) {
		colorize(0, c);
	}

	/** color this control and it's children depending on their depth in the tree */
	private static void colorize(int depth, Control c) {
		// Depth wraps over the four colors: the root gets COLORS[0], and a control five levels
		// down gets COLORS[1].
		depth %= COLORS.length;
		c.setBackground(COLORS[depth]);
		if (c instanceof Composite) {
			Composite parent = (Composite) c;
			for (Control child : parent.getChildren()) {
				colorize(depth + 1, child);
			}
		}
	}
	private static Color[] COLORS = new Color[4];
	static {
		COLORS[0] = ColorCache.BLACK;
		COLORS[1] = ColorCache.GOUCH_BLUE;
		COLORS[2] = ColorCache.WHITE;
		COLORS[3] = ColorCache.RECORDING_LIGHT_RED;
	}
}
