/*
 * Performs cut, copy or paste on whichever widget holds keyboard focus, using that widget's own
 * clipboard methods. Each constant's commit tries a fixed list of strategies in order. A strategy
 * first checks whether the focus control is a type it handles, and if so it runs the operation
 * that matches the constant. The first strategy that succeeds ends the search. False means there
 * is no display on this thread or the focus widget is not a supported type.
 */
package com.dalvinia.plugin.wpicore.workbench.actions;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public enum WidgetSpecificClipboardActions {
	CUT,
	COPY,
	PASTE
	;

	/**
	 * Text and StyledText are unrelated widget classes, so at most one strategy accepts a given
	 * control.
	 */
	private static Strategy<?>[] STRATEGIES = {
		textControl(),
		styledTextControl(),
	};

	private static Strategy<Text> textControl() {
		return new Strategy<Text>() {
			@Override
			public Text getValid(WidgetSpecificClipboardActions action, Control control) {
				if (control instanceof Text)
					return (Text) control;
				else
					return null;
			}

			@Override
			public boolean commit(WidgetSpecificClipboardActions action, Text control) {
				switch (action) {
				case CUT:
					control.cut();
					return true;
				case COPY:
					control.copy();
					return true;
				case PASTE:
					control.paste();
					return true;
				default:
					return false;
				}
			}
		};
	}

	private static Strategy<StyledText> styledTextControl() {
		return new Strategy<StyledText>() {
			@Override
			public StyledText getValid(WidgetSpecificClipboardActions action, Control control) {
				if (control instanceof StyledText)
					return (StyledText) control;
				else
					return null;
			}

			@Override
			public boolean commit(WidgetSpecificClipboardActions action, StyledText control) {
				switch (action) {
				case CUT:
					control.cut();
					return true;
				case COPY:
					control.copy();
					return true;
				case PASTE:
					control.paste();
					return true;
				default:
					return false;
				}
			}
		};
	}

	public boolean commit() {
		Display display = Display.getCurrent();
		// Display.getCurrent is null off the UI thread, so nothing is done there.
		if (display == null) {
			return false;
		}
		Control c = display.getFocusControl();
		for (Strategy<?> exec : STRATEGIES) {
			boolean yay = commit(exec, c);
			if (yay) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The generic helper binds the strategy's wildcard to T, so the control returned by getValid
	 * can be passed back into that strategy's commit.
	 */
	private <T extends Control> boolean commit(Strategy<T> exec, Control control) {
		T valid_control = exec.getValid(this, control);
		if (valid_control == null)
			return false;

		return exec.commit(this, valid_control);
	}

	private static interface Strategy<T extends Control> {

		public T getValid(WidgetSpecificClipboardActions action, Control control);

		public boolean commit(WidgetSpecificClipboardActions action, T control);

	}

}
