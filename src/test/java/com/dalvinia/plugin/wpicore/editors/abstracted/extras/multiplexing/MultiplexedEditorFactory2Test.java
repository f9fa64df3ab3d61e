/*
 * Checks that a multiplexed editor passes on hints it got before any value to the editor it then
 * makes for that value. The test factory builds a Label-backed editor whose hint method stores the
 * map in _received, and the multiplexer's chooser always returns that factory.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

import java.util.Collections;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MultiplexedEditorFactory2Test
{
	/**
	 * Set only by the inner editor's hint method and read by the assertion; it stays null if no
	 * created editor ever receives hints.
	 */
	private Map<String, Object> _received;

	@Test
	void hintsGivenBeforeAValueReachTheEditorChosenForIt()
	{
		EditorFactory<String> text_factory = (parent, listener) -> {
			Label label = new Label(parent, SWT.NONE);
			return new Editor<String>()
			{
				@Override public void setValue(String value) { label.setText(value); }
				@Override public void hint(Map<String, Object> hints) { _received = hints; }
				@Override public Control getControl() { return label; }
			};
		};
		Shell shell = new Shell(Display.getDefault());
		try
		{
			// The chooser ignores the value and always returns text_factory, so whatever value
			// arrives selects the label editor.
			Editor<String> editor = new MultiplexedEditorFactory2<String>(value -> text_factory).createControl(shell, modification -> {});
			Map<String, Object> hints = Collections.singletonMap("testcase", "Login");
			editor.hint(hints);
			// The hints came before any value, so the assertion below passes only if setValue
			// hands the held hints to the editor it picks.
			editor.setValue("user");
			assertEquals(hints, _received);
		}
		finally
		{
			// Disposing the shell also disposes the label the factory created inside it.
			shell.dispose();
		}
	}
}
