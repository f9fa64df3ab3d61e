/*
 * Edits an ordered list of data sources, shown in an SWT list with a vertical toolbar to move,
 * add, edit and remove entries. Each action keeps _sources and the widget's items aligned by
 * index. Each action that changes the list calls fireChangeEvent, which drops the cached
 * ConcatenatingDataSource and re-evaluates which actions are enabled. getSource rebuilds the
 * concatenation lazily, returning null for no entries and the single entry itself when there is
 * only one.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class ConcatenatingDatasourceEditor extends DatasourceEditor {
	public ConcatenatingDatasourceEditor(DatasourceEditorInitializationContext context, Composite p) {
		super(context, p);

		_body = new Composite(p, SWT.NONE);
		_body.setLayout(new BorderLayout());
		_list_control = new List(_body, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		_list_control.setLayoutData(new GridData(
					GridData.FILL, GridData.FILL, true, true));
		// This second call replaces the GridData with the BorderLayout position, which is what the
		// body's layout reads.
		_list_control.setLayoutData(BorderLayout.CENTER);
		_list_control.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshActions();
			}
		});

		_up = createAction("Move_up", "uparrow.png", new Runnable() {
			public void run() {
				int movable[] = getSelectionRange();
				if (movable == null) {
					return;
				}

				// Moving up takes the entry just above the selected block and reinserts it after
				// the block; for selection 2..4, entry 1 goes to index 4.
				if (movable[0] == 0) {
					return;
				}
				moveIndex(movable[0] - 1, movable[movable.length - 1]);
			}
		});

		_down = createAction("Move_down", "downarrow.png", new Runnable() {
			public void run() {
				int movable[] = getSelectionRange();
				if (movable == null) {
					return;
				}

				// Moving down takes the entry just below the block and reinserts it at the block's
				// first index; for selection 2..4, entry 5 goes to index 2. Nothing happens when
				// the block already ends at the last entry.
				int removal_index = movable[movable.length - 1] + 1;
				if (removal_index >= _sources.size()) {
					return;
				}
				moveIndex(removal_index, movable[0]);
			}
		});

		_add = createAction("Add...", "add_button.gif", new Runnable() {
			public void run() {
				DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, null);
				if (dialog.open() != Window.OK) {
					return;
				}
				DataSource added = dialog.getDataSource();
				if (added == null) {
					return;
				}
				int pos = _list_control.getSelectionIndex();

				// A new entry goes right after the selected entry, or at the end when nothing is
				// selected; with index 1 selected it is inserted at 2.
				if (pos < 0) {
					pos = _sources.size();
				} else {
					pos++;
				}
				_sources.add(pos, added);
				_list_control.add(added.toString(), pos);
				_list_control.setSelection(pos);
				fireChangeEvent();
			}
		});

		_edit = createAction("Edit", "edit.gif", new Runnable() {
			public void run() {
				int selected = _list_control.getSelectionIndex();
				if (selected < 0) {
					return;
				}

				DataSource editme = _sources.get(selected);
				final DataSource edited = showEditor(editme);

				// A null result or the same instance leaves the list untouched and fires no
				// change.
				if (edited == null || edited == editme) {
					return;
				}

				_sources.set(selected, edited);
				_list_control.setItem(selected, edited.toString());
				fireChangeEvent();
			}
		});

		_remove = createAction("Remove", "delete_button.gif", new Runnable() {
			public void run() {
				int toremove[] = _list_control.getSelectionIndices();
				// Separate selections are removed from the highest index down, relying on the sort
				// done by sortAndCheckIfRange, so no removal shifts an index still to be removed.
				// A contiguous block is cleared as one sublist and one widget range.
				if (!sortAndCheckIfRange(toremove)) {
					for (int i = toremove.length - 1; i >= 0; i--) {
						_sources.remove(toremove[i]);
					}
					_list_control.remove(toremove);
				} else {
					_sources.subList(toremove[0], toremove[toremove.length - 1] + 1).clear();
					_list_control.remove(toremove[0], toremove[toremove.length - 1]);
				}
				fireChangeEvent();
			}
		});

		ToolBarManager toolbar = new ToolBarManager(SWT.VERTICAL);
		toolbar.add(_up);
		toolbar.add(_down);
		toolbar.add(_add);
		toolbar.add(_edit);
		toolbar.add(_remove);
		toolbar.createControl(_body).setLayoutData(BorderLayout.EAST);

		refreshActions();
	}

	/**
	 * Returns the sorted selection indices when they form one contiguous block, or null when
	 * nothing is selected or there are gaps.
	 */
	int[] getSelectionRange() {
		int[] selected = _list_control.getSelectionIndices();
		if (!sortAndCheckIfRange(selected)) {
			selected = null;
		}
		return selected;
	}

	/**
	 * Sorts the array in place when it has two or more entries, then reports whether it is a
	 * gap-free run: {4,2,3} becomes {2,3,4} and passes, {1,3} fails, and an empty array fails.
	 */
	boolean sortAndCheckIfRange(int[] selection) {
		switch (selection.length) {
		case 0:
			return false;
		case 1:
			// Always a range
			break;
		default:
			Arrays.sort(selection);
			// Check if they form a range
			for (int i = 1; i < selection.length; i++) {
				if (selection[i] - 1 != selection[i - 1]) {
					return false;
				}
			}
			break;
		}
		return true;
	}

	/**
	 * The target index counts positions after the removal, in both the list and the widget.
	 */
	void moveIndex(int from, int to) {
		DataSource ds = _sources.remove(from);
		_list_control.remove(from);

		_sources.add(to, ds);
		_list_control.add(ds.toString(), to);
		fireChangeEvent();
	}

	void refreshActions() {
		boolean modifiable = !_init_context._read_only;
		int[] selection = _list_control.getSelectionIndices();
		boolean isRange = sortAndCheckIfRange(selection);
		_add.setEnabled(modifiable);
		// isRange is evaluated first, so an empty selection is never indexed; up needs a block
		// that does not start at 0, and down needs one that ends before the last entry.
		_up.setEnabled(modifiable && isRange && selection[0] > 0);
		_down.setEnabled(modifiable && isRange && selection[selection.length - 1] < _sources.size() - 1);
		_edit.setEnabled(modifiable && selection.length == 1);
		_remove.setEnabled(modifiable && selection.length > 0);
	}

	@Override
	public Control getControl() {
		return _body;
	}

	@Override
	protected void fireChangeEvent() {
		// Clearing the cache makes the next getSource build a fresh concatenation from the edited
		// list.
		_datasource = null;
		super.fireChangeEvent();
		refreshActions();
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context) {
		DataSource selected = context.getSource();
		if (selected instanceof ConcatenatingDataSource) {
			_datasource = (ConcatenatingDataSource) selected;
			refresh(_datasource.getElements());
		} else {
			// Any other selection becomes a one-entry list, and a null selection becomes an empty
			// list.
			_datasource = null;
			Collection<DataSource> sources = Collections.emptyList();
			if (selected != null) {
				sources = Collections.singletonList(selected);
			}
			refresh(sources);
		}
	}

	private void refresh(Collection<DataSource> sources) {
		_sources = new ArrayList<DataSource>(sources);
		String[] items = new String[_sources.size()];
		for (int i = items.length - 1; i >= 0; i--) {
			items[i] = _sources.get(i).toString();
		}
		_list_control.setItems(items);
		refreshActions();
	}

	@Override
	public DataSource getSource() {
		ConcatenatingDataSource ds = _datasource;
		if (ds == null) {
			// Fewer than two entries are not wrapped. A concatenation that is built is cached
			// until the next change.
			switch (_sources.size()) {
			case 0:
				return null;
			case 1:
				return _sources.get(0);
			}
			ds = new ConcatenatingDataSource(
					DataSourceInitializer.createUserInitiatedContext(),
					_sources);
			_datasource = ds;
		}
		return ds;
	}

	private static IAction createAction(String key, String image_descriptor, final Runnable r) {
		RunnerAction ra = new RunnerAction(TextFactory.getText(key), r);
		if (image_descriptor != null) {
			ra.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(image_descriptor));
		}
		return ra;
	}

	ArrayList<DataSource> _sources = new ArrayList<DataSource>();
	final List _list_control;
	final IAction _up;
	final IAction _down;
	final IAction _add;
	final IAction _edit;
	final IAction _remove;
	private final Composite _body;

	private ConcatenatingDataSource _datasource;
}
