/*
 * A single shared listener selects all of a Text's content each time it gains focus. On the first
 * modification it removes itself from both focus and modify events, so focusing after an edit no
 * longer selects everything. detachFrom ends this early.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/** selects the text content of a widget on focus, until the text is first modified */
public class TextSelector implements FocusListener, ModifyListener {
	private TextSelector() {}

	@Override public void focusGained(FocusEvent e) {
		((Text)e.widget).selectAll();
	}

	@Override public void focusLost(FocusEvent e) {}

	@Override public void modifyText(ModifyEvent e) {
		detach((Text)e.widget);
	}

	private void detach(Text widget) {
		widget.removeFocusListener(this);
		widget.removeModifyListener(this);
	}

	public static void attachTo(Text widget) {
		widget.addFocusListener(INSTANCE);
		widget.addModifyListener(INSTANCE);
	}

	public static void detachFrom(Text widget) {
		INSTANCE.detach(widget);
	}

	private static final TextSelector INSTANCE = new TextSelector();
}
