/*
 * The text the combo shows for a separator row; instances hold no state.
 */
package com.dalvinia.jface.viewers;

/**
 * An input element of a GroupedComboViewer that stands for a line between two groups; it can't be selected.
 */
public class ComboSeparator {
	@Override
	public String toString() {
		return "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	}
}
