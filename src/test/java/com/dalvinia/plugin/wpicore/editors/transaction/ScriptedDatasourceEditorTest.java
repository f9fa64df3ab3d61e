/*
 * Tests ScriptedDatasourceEditor, which runs the script text off the UI thread and shows each
 * outcome in a result Text. The scripts use System properties as gates: a script busy-waits while
 * a property is set, so the test can hold a run open and release it by clearing the property.
 * pumpUntil spins the SWT event loop so that results posted back to the UI thread get applied.
 * Each test gets a fresh shell and editor over a repository in a temporary directory. Afterwards
 * the gate properties are cleared and the shell is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptedDatasourceEditorTest
{
	@TempDir
	Path _dir;

	private Shell _shell;
	private ScriptedDatasourceEditor _editor;
	/**
	 * The first and second Text found depth-first under the editor; the tests use the first as the
	 * script input and the second as the result display.
	 */
	private Text _script;
	private Text _result;

	@BeforeEach
	void openEditor()
	{
		_shell = new Shell(Display.getDefault());
		WptRepository repository = new WptRepository(new File(_dir.toFile(), "Shop.wpt"));
		_editor = new ScriptedDatasourceEditor(new DatasourceEditorInitializationContext(repository, null, null, false), _shell);
		List<Text> texts = new ArrayList<Text>();
		collectTexts(_editor.getControl(), texts);
		_script = texts.get(0);
		_result = texts.get(1);
	}

	@AfterEach
	void close()
	{
		// Clearing the gates lets a script still spinning after a failed test run to its end, and
		// the next test starts with no gate set.
		System.clearProperty("ScriptedDatasourceEditorTest.hold_old");
		System.clearProperty("ScriptedDatasourceEditorTest.hold_new");
		_shell.dispose();
	}

	/**
	 * Depth-first, in child order; a Text is collected without looking inside it.
	 */
	private static void collectTexts(Control control, List<Text> texts)
	{
		if (control instanceof Text)
			texts.add((Text)control);
		else if (control instanceof Composite)
			for (Control child : ((Composite)control).getChildren())
				collectTexts(child, texts);
	}

	/**
	 * Dispatches events, yielding when none are pending, until the condition holds, and fails
	 * after 20 s. Once it holds, events still queued are drained so that UI updates posted behind
	 * the signal are applied too.
	 */
	private static void pumpUntil(BooleanSupplier condition)
	{
		Display display = Display.getDefault();
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			if (!display.readAndDispatch())
				Thread.yield();
		}
		while (display.readAndDispatch())
			;
	}

	private static String waitWhile(String property)
	{
		// The script prefix sleeps in 10 ms steps for as long as the named property is set.
		return "while (java.lang.System.getProperty('ScriptedDatasourceEditorTest." + property + "') != null) java.lang.Thread.sleep(10); ";
	}

	@Test
	void theResultOfARunForEditedTextIsDroppedAndTheLatestRunDecides()
	{
		System.setProperty("ScriptedDatasourceEditorTest.hold_old", "1");
		System.setProperty("ScriptedDatasourceEditorTest.hold_new", "1");
		// The first run blocks on hold_old; the result text shown while it runs is recorded next.
		_script.setText(waitWhile("hold_old") + "'old'");
		String running = _result.getText();
		// The user edits the script while the first run still executes.
		_script.setText("java.lang.System.setProperty('ScriptedDatasourceEditorTest.started_new', '1'); " + waitWhile("hold_new") + "'new'");
		// Releases the first run, then pumps events until the second script signals that it has
		// started.
		System.clearProperty("ScriptedDatasourceEditorTest.hold_old");
		pumpUntil(() -> System.getProperty("ScriptedDatasourceEditorTest.started_new") != null);
		System.clearProperty("ScriptedDatasourceEditorTest.started_new");

		// The first run's result arrived for text that had since changed, so it must neither set
		// the source nor replace the text shown while running.
		assertNull(_editor.getSource());
		assertEquals(running, _result.getText());

		// Releasing the second run lets its result, the latest for the current text, become the
		// source and appear as "new".
		System.clearProperty("ScriptedDatasourceEditorTest.hold_new");
		pumpUntil(() -> _editor.getSource() != null);
		assertEquals("new", _result.getText());
	}

	@Test
	void aFailureWithoutMessageIsShownAndLeavesTheSourceInvalid()
	{
		// requireNonNull(null) throws a NullPointerException that carries no message.
		_script.setText("java.util.Objects.requireNonNull(null)");
		String running = _result.getText();
		// Waits for the result to change from the text shown while the run is in progress.
		pumpUntil(() -> !_result.getText().equals(running));

		// With no message to show, the exception's class name must still appear, and the source
		// stays null.
		assertTrue(_result.getText().contains("NullPointerException"));
		assertNull(_editor.getSource());
	}

	@Test
	void theScriptWorkerEndsWithTheEditor() throws Exception
	{
		// Threads present before the first run, so the ones the run creates can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		_script.setText("'a' + 1");
		pumpUntil(() -> _editor.getSource() != null);
		assertEquals("a1", _result.getText());
		List<Thread> workers = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		workers.removeAll(before);
		// Threads named with "pool-", as the default executor thread factory names them, are taken
		// as the editor's workers.
		workers.removeIf(thread -> !thread.getName().startsWith("pool-"));
		assertFalse(workers.isEmpty());

		// Disposing the editor's shell must end every worker, each within 5 s.
		_shell.dispose();
		for (Thread worker : workers)
		{
			worker.join(5000);
			assertFalse(worker.isAlive(), worker.getName());
		}
	}
}
