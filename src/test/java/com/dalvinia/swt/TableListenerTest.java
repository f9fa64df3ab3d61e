/*
 * Exercises TableListener on a real SWT Table and Tree in an opened shell. Synthetic double-clicks
 * go to the centre of a cell, and the test then checks which editor controls are left as children.
 * A cell the TableUser reports as not editable must get neither a text editor nor a combo. For an
 * editable pulldown cell, a combo left with no entry selected must write its preselected value
 * back on focus out. ReadOnlyUser answers every callback with no effect and isEditable with false,
 * and single tests override parts of it.
 */
package com.dalvinia.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class TableListenerTest
{
	/** A user who reports every cell as not editable. */
	static class ReadOnlyUser implements TableUser
	{
		public void columnSelected(TableListener listener, int columnIdx, TableItem item) {}
		public void columnSelected(TableListener listener, int columnIdx, TreeItem item) {}
		public void columnModified(TableListener lister, String text, int row, int column) {}
		public void columnModified(TableListener listener, String value, Object element, int column) {}
		public Object getEmptyRowItem() { return null; }
		public void keyPressed(KeyEvent e, int column, int row, String prevText) {}
		public void keyReleased(KeyEvent e, int column, int row, String prevText) {}
		/**
		 * Every cell reports as not editable; this is the answer the first two tests rely on.
		 */
		public boolean isEditable(Object item, int columnidx) { return false; }
		public void editStarted() {}
		public void editCompleted() {}
		public ComboData getComboItems(int column, int row) { return null; }
	}

	/** Double-clicks the middle of a cell, as the user does to start editing it. */
	private static void doubleClick(Composite table, Rectangle cell)
	{
		Event event = new Event();
		// The midpoint of the cell: a cell at x 150 with width 150 gives x 225.
		event.x = cell.x + cell.width / 2;
		event.y = cell.y + cell.height / 2;
		// The event goes straight to the control's listeners, which locate the cell from the
		// coordinates.
		table.notifyListeners(SWT.MouseDoubleClick, event);
	}

	/** Double-clicking an edit cell the user reports as not editable, in a table or a tree, leaves no editor behind. */
	@Test
	void aCellThatIsNotEditableLeavesNoEditorBehind()
	{
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(400, 200);
		try {
			Table table = new Table(shell, SWT.NONE);
			new TableColumn(table, SWT.NONE).setWidth(150);
			new TableColumn(table, SWT.NONE).setWidth(150);
			new TableItem(table, SWT.NONE).setText(new String[] {"x", "1"});
			Tree tree = new Tree(shell, SWT.NONE);
			new TreeColumn(tree, SWT.NONE).setWidth(150);
			new TreeItem(tree, SWT.NONE).setText("x");
			// Opening and draining events gives the items real bounds before getBounds is read.
			shell.open();
			while (shell.getDisplay().readAndDispatch())
				;
			// Each TextData names the column the test double-clicks: 1 in the table and 0 in the
			// tree.
			new TableListener(new ReadOnlyUser(), table, new TableEditor(table), new TextData[] {new TextData(1, false)}, new int[0]);
			new TableListener(new ReadOnlyUser(), tree, new TreeEditor(tree), new TextData[] {new TextData(0, false)}, new int[0]);

			doubleClick(table, table.getItem(0).getBounds(1));
			// Any editor left behind would be a child control of the table, so zero children means
			// none.
			assertEquals(0, table.getChildren().length);
			doubleClick(tree, tree.getItem(0).getBounds(0));
			assertEquals(0, tree.getChildren().length);
		} finally {
			shell.dispose();
		}
	}

	/** Opens the shell on a table of one column and one row, whose cell holds "x". */
	private static Table openOneCellTable(Shell shell)
	{
		shell.setLayout(new FillLayout());
		shell.setSize(400, 200);
		Table table = new Table(shell, SWT.NONE);
		new TableColumn(table, SWT.NONE).setWidth(150);
		new TableItem(table, SWT.NONE).setText("x");
		shell.open();
		// The pending events are drained so the caller can read real cell bounds at once.
		while (shell.getDisplay().readAndDispatch())
			;
		return table;
	}

	/** Double-clicking a pulldown cell the user reports as not editable leaves no combo behind. */
	@Test
	void aPulldownCellThatIsNotEditableLeavesNoComboBehind()
	{
		Shell shell = new Shell(Display.getDefault());
		try {
			Table table = openOneCellTable(shell);
			// Column 0 goes in the extra last array, which this test uses as the pulldown column,
			// and no column has TextData.
			new TableListener(new ReadOnlyUser(), table, new TableEditor(table), new TextData[0], new int[0], new int[] {0});

			doubleClick(table, table.getItem(0).getBounds(0));
			assertEquals(0, table.getChildren().length);
		} finally {
			shell.dispose();
		}
	}

	/** A combo whose preselection is not among its items, left with no entry chosen, keeps the preselection in the cell. */
	@Test
	void aComboLeftWithNoEntryChosenKeepsTheCellValue()
	{
		Shell shell = new Shell(Display.getDefault());
		try {
			Table table = openOneCellTable(shell);
			String[] modified = new String[1];
			// The cell is editable, and the combo offers "a" and "b" with a preselection of "x"
			// that is not among them; the text reported to columnModified is recorded.
			new TableListener(new ReadOnlyUser() {
				public boolean isEditable(Object item, int columnidx) { return true; }
				public ComboData getComboItems(int column, int row) { return new ComboData(new String[] {"a", "b"}, "x"); }
				public void columnModified(TableListener lister, String text, int row, int column) { modified[0] = text; }
			}, table, new TableEditor(table), new TextData[0], new int[0], new int[] {0});

			doubleClick(table, table.getItem(0).getBounds(0));
			// Exactly one child, the combo opened for the cell.
			assertTrue(table.getChildren().length == 1 && table.getChildren()[0] instanceof WPCCombo);
			WPCCombo combo = (WPCCombo)table.getChildren()[0];
			// Clears the list's selection so that no entry is chosen when the edit ends.
			combo.list.deselectAll();
			// Losing focus ends the edit and triggers the write-back.
			combo.notifyListeners(SWT.FocusOut, new Event());
			// The preselection "x" must be both reported to the user and kept in the cell.
			assertEquals("x", modified[0]);
			assertEquals("x", table.getItem(0).getText(0));
		} finally {
			shell.dispose();
		}
	}
}
