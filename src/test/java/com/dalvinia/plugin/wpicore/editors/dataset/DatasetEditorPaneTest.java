/*
 * Drives a DatasetEditorPane over a one-row data set through its cell editor. Typing and pressing
 * Return stores a value and moves editing on, Escape keeps the cell unchanged and closes the
 * editor, and cancelling the edit of a newly added blank row removes the row again. Operations run
 * through DirectOperations, so each edit changes the data set at once. Field-name validation is
 * tested directly on the static check.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.param.DataSet;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetEditorPaneTest
{
	@TempDir
	Path _dir;

	/** Runs the operations at once, as the workbench history would. */
	private static class DirectOperations extends OperationHelper
	{
		DirectOperations()
		{
			// The proxy answers every IWorkbench call with null and exists only to satisfy the
			// constructor; the two overridden methods below never touch it.
			super((IWorkbench)Proxy.newProxyInstance(IWorkbench.class.getClassLoader(), new Class<?>[] {IWorkbench.class}, (p, m, a) -> null));
		}

		@Override public IStatus runOperation(IUndoableOperation operation)
		{
			try
			{
				// The monitor and info are passed as null, and an ExecutionException is rethrown
				// unchecked so that a failed operation fails the test.
				return operation.execute(null, null);
			}
			catch (ExecutionException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override public IStatus undoOperation(IUndoableOperation operation)
		{
			try
			{
				return operation.undo(null, null);
			}
			catch (ExecutionException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	private Shell _shell;
	private DataSet _dataset;
	private DatasetEditorPane _pane;
	private DirectOperations _operations;

	@BeforeEach
	void openPane() throws Exception
	{
		_shell = new Shell(Display.getDefault());
		// Two columns, name and password; after addRow("") there is one row, so row 0 exists in
		// every test and its password is still "".
		_dataset = new DataSet("Users", new String[] {"name", "password"}, new byte[2][0][]);
		_dataset.addRow("");
		_operations = new DirectOperations();
		_pane = new DatasetEditorPane(_operations, _shell, new WptRepository(new File(_dir.toFile(), "Shop.wpt")), _dataset);
	}

	@AfterEach
	void close()
	{
		_shell.dispose();
	}

	/**
	 * Finds the open cell editor as a non-disposed Text child of the table control, and returns
	 * null when no editor is open.
	 */
	private Text editor()
	{
		for (Control child : _pane._table.getControl().getChildren())
			if (child instanceof Text && !child.isDisposed())
				return (Text)child;
		return null;
	}

	/**
	 * Sends a Traverse event to the text as a key press would; detail picks Return or Escape, and
	 * doit is true so the listener may act on it.
	 */
	private void press(Text text, int detail)
	{
		Event event = new Event();
		event.detail = detail;
		event.doit = true;
		text.notifyListeners(SWT.Traverse, event);
	}

	@Test
	void typedValuesGoIntoTheDatasetAndTheEditorMovesOn()
	{
		// This setting is what the second half of the test depends on: Return must move on within
		// the same row.
		_pane.getEditingSupport().setEditFieldsFirst(true);
		// Both indexes are 0, so the editor opens on the name cell of the only row.
		_pane.getEditingSupport().activateEditor(0, 0);
		// editor() is looked up again after each press, because after Return another cell's editor
		// may be the one that is open.
		editor().setText("alice");
		press(editor(), SWT.TRAVERSE_RETURN);
		assertEquals("alice", _dataset.getValue(0, 0));

		// Fields first: the password of the same row is edited next.
		editor().setText("secret");
		// Escape drops "secret", so the password keeps the "" from addRow and no editor is left
		// open.
		press(editor(), SWT.TRAVERSE_ESCAPE);
		assertEquals("", _dataset.getValue(1, 0));
		assertNull(editor());
	}

	@Test
	void aNewRowLeftBlankIsTakenBackWhenItsEditIsCancelled()
	{
		// The operation runs at once; the test expects it to leave an editor open on the new row,
		// since the next press looks that editor up.
		_operations.runOperation(new AddDatasetRowOperation(_pane));
		assertEquals(2, _dataset.getNumberRows());
		// Escaping while the new row is still blank removes it, taking the count from 2 back to 1.
		press(editor(), SWT.TRAVERSE_ESCAPE);
		assertEquals(1, _dataset.getNumberRows());
	}

	@Test
	void aFieldNameMustBeGivenAndUnused()
	{
		// null means accepted: " name " is valid for column 0, which is already called name, so a
		// column may keep its own name even with surrounding spaces.
		assertNull(DatasetEditorPane.validateFieldName(_dataset, " name ", 0));
		// "name" for column 1 clashes with column 0, so the result is non-null, meaning rejected.
		assertNotNull(DatasetEditorPane.validateFieldName(_dataset, "name", 1));
		// A blank name is refused even with the index -1.
		assertNotNull(DatasetEditorPane.validateFieldName(_dataset, "  ", -1));
	}
}
