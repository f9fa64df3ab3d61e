/*
 * Shows a resizable JFace dialog where the user checks which EC2 instances to monitor. The table
 * lists each discovered adapter as a live row, and each previously stored id that was not
 * discovered as a grayed "(not found)" row. installInstanceTable builds the rows, columns, label
 * provider and check rules, then returns an InstanceTablePicker. The dialog's Select All and
 * Deselect All buttons and okPressed work through that picker. On OK the checked live ids are
 * copied into _selectedIds and on Cancel it becomes null, so callers read getSelectedInstanceIds
 * once the dialog has closed.
 */
package com.peltanor.serveranalysis.aws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EC2InstanceSelectionDialog extends TitleAreaDialog {

	private final List<EC2ServerAdapter> _discovered;
	private final List<String> _previouslySelected;
	private InstanceTablePicker _picker;
	/**
	 * Stays null until OK is pressed; Cancel sets it back to null, and OK stores a list that may
	 * be empty.
	 */
	private List<String> _selectedIds;

	public EC2InstanceSelectionDialog(Shell parentShell,
			List<EC2ServerAdapter> discovered, List<String> previouslySelected) {
		super(parentShell);
		// Null arguments become empty lists so createDialogArea can pass them straight on; an
		// empty previous list also turns on the first-run default of checking every live row.
		_discovered = discovered != null ? discovered : Collections.emptyList();
		_previouslySelected = previouslySelected != null ? previouslySelected
				: Collections.emptyList();
		// RESIZE lets the user enlarge the shell, and the table's fill GridData grows with it.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Returns the live ids that were checked when OK was pressed, in table order, or null before
	 * closing or after Cancel.
	 */
	public List<String> getSelectedInstanceIds() {
		return _selectedIds;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select EC2 Instances");
		newShell.setSize(700, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Select EC2 Instances");
		setMessage("Choose which instances to monitor with CloudWatch.");

		Composite body = new Composite(area, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		_picker = installInstanceTable(body, _discovered, _previouslySelected);
		_picker.getViewer().getTable()
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite buttonBar = new Composite(body, SWT.NONE);
		buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

		Button selectAll = new Button(buttonBar, SWT.PUSH);
		selectAll.setText("Select All");
		selectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_picker.selectAllLive();
			}
		});

		Button deselectAll = new Button(buttonBar, SWT.PUSH);
		deselectAll.setText("Deselect All");
		deselectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_picker.deselectAll();
			}
		});

		return area;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed because closing the dialog disposes the table, and the
		// checked items can no longer be queried after that.
		_selectedIds = _picker.getCheckedInstanceIds();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		_selectedIds = null;
		super.cancelPressed();
	}

	/**
	 * Builds a checkbox instance table inside {@code parent}: one row per
	 * discovered adapter, plus a grayed-out "(not found)" row for every stored
	 * instance id that no longer exists. Such stale rows can't be checked.
	 * Returns a picker wrapping the table's viewer.
	 */
	public static InstanceTablePicker installInstanceTable(Composite parent,
			List<EC2ServerAdapter> discovered, List<String> previouslySelected) {
		List<EC2ServerAdapter> safeDiscovered = discovered != null ? discovered
				: Collections.<EC2ServerAdapter> emptyList();
		List<String> safePrevious = previouslySelected != null ? previouslySelected
				: Collections.<String> emptyList();

		List<InstanceEntry> entries = buildEntries(safeDiscovered,
				safePrevious);

		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent,
				SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		createColumn(table, "Name", 180);
		createColumn(table, "Instance ID", 140);
		createColumn(table, "Region", 100);
		createColumn(table, "Type", 90);
		createColumn(table, "State", 70);
		createColumn(table, "Tags", 220);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new InstanceLabelProvider(table.getDisplay()));
		viewer.setInput(entries);

		// Held as a set so each row's membership test is a hash lookup and not a list scan.
		Set<String> previousSet = new HashSet<String>(safePrevious);
		for (InstanceEntry entry : entries) {
			// Stale rows come only from previous ids, but they are grayed and never checked; live
			// rows are checked only if their id was stored before.
			if (entry.isStale()) {
				viewer.setGrayed(entry, true);
			} else if (previousSet.contains(entry.getInstanceId())) {
				viewer.setChecked(entry, true);
			}
		}
		// First-run default: check all live discovered instances
		if (safePrevious.isEmpty()) {
			// With no previous ids, buildEntries made no stale rows, so every row here is a
			// discovered instance.
			for (InstanceEntry entry : entries) {
				if (!entry.isStale()) {
					viewer.setChecked(entry, true);
				}
			}
		}

		// Stale rows can never become checked
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Undoes any user click on a stale row at once; selectAllLive skips stale rows
				// itself and does not depend on this listener.
				InstanceEntry entry = (InstanceEntry) event.getElement();
				if (entry.isStale()) {
					viewer.setChecked(entry, false);
				}
			}
		});

		return new InstanceTablePicker(viewer, entries);
	}

	/**
	 * Facade around a {@link #installInstanceTable} wired table: exposes
	 * selection, tag filtering and the select-all (live only) and deselect-all
	 * actions.
	 */
	public static final class InstanceTablePicker {
		private final CheckboxTableViewer _viewer;
		private final List<InstanceEntry> _entries;
		private TagFilter _tagFilter;

		InstanceTablePicker(CheckboxTableViewer viewer,
				List<InstanceEntry> entries) {
			_viewer = viewer;
			_entries = entries;
		}

		public CheckboxTableViewer getViewer() {
			return _viewer;
		}

		/**
		 * Filters the table by tag value and returns the number of live rows
		 * that match.
		 */
		public int setTagFilter(String term) {
			// Null becomes empty and the term is trimmed, so a term made only of whitespace clears
			// the filter.
			String t = term == null ? "" : term.trim();
			// The filter is created and attached once; later calls only change its term, so the
			// viewer never holds two TagFilters from this picker.
			if (_tagFilter == null) {
				_tagFilter = new TagFilter();
				_viewer.addFilter(_tagFilter);
			}
			_tagFilter.setTerm(t);
			_viewer.refresh();
			// Counted over _entries with the same test as TagFilter, and stale rows are always
			// left out. For three live rows where only one has a tag value containing "prod", the
			// term " prod " returns 1. An empty term returns the number of live rows, even though
			// the table then also shows the stale rows.
			int n = 0;
			for (InstanceEntry entry : _entries) {
				if (!entry.isStale()
						&& (t.isEmpty() || EC2ServerAdapter.tagValuesContain(
								entry._adapter.getTags(), t))) {
					n++;
				}
			}
			return n;
		}

		public List<String> getCheckedInstanceIds() {
			List<String> ids = new ArrayList<String>();
			for (Object checked : _viewer.getCheckedElements()) {
				InstanceEntry entry = (InstanceEntry) checked;
				if (!entry.isStale()) {
					ids.add(entry.getInstanceId());
				}
			}
			return ids;
		}

		/**
		 * Checks every live row and leaves rows that are already checked as they are; grayed stale
		 * rows stay unchecked.
		 */
		public void selectAllLive() {
			for (InstanceEntry entry : _entries) {
				if (!entry.isStale()) {
					_viewer.setChecked(entry, true);
				}
			}
		}

		public void deselectAll() {
			_viewer.setAllChecked(false);
		}

		/**
		 * The live (non-stale) discovered adapters that are currently checked.
		 */
		public List<EC2ServerAdapter> getCheckedAdapters() {
			List<EC2ServerAdapter> adapters = new ArrayList<EC2ServerAdapter>();
			for (Object checked : _viewer.getCheckedElements()) {
				InstanceEntry entry = (InstanceEntry) checked;
				if (!entry.isStale() && entry._adapter != null) {
					adapters.add(entry._adapter);
				}
			}
			return adapters;
		}
	}

	/**
	 * Builds the discovered rows first, in their given order, then one stale row for each previous
	 * id that was not discovered. For example, discovered [a] with previous [a, b] gives rows a
	 * (live) and b (stale). A missing id listed twice gets two stale rows, because only
	 * discoveredIds is checked.
	 */
	private static List<InstanceEntry> buildEntries(
			List<EC2ServerAdapter> discovered, List<String> previouslySelected) {
		List<InstanceEntry> entries = new ArrayList<InstanceEntry>();
		Set<String> discoveredIds = new HashSet<String>();
		for (EC2ServerAdapter adapter : discovered) {
			entries.add(new InstanceEntry(adapter));
			discoveredIds.add(adapter.getInstanceId());
		}
		for (String id : previouslySelected) {
			if (!discoveredIds.contains(id)) {
				entries.add(new InstanceEntry(id));
			}
		}
		return entries;
	}

	private static TableColumn createColumn(Table table, String text,
			int width) {
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setText(text);
		col.setWidth(width);
		return col;
	}

	/**
	 * An empty term shows every row, stale ones included. Any other term hides stale rows and
	 * keeps the live rows whose tag values contain the term.
	 */
	private static final class TagFilter extends ViewerFilter {
		private String _term = "";

		void setTerm(String term) {
			_term = term == null ? "" : term;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if (_term.isEmpty()) {
				return true;
			}
			InstanceEntry entry = (InstanceEntry) element;
			if (entry.isStale()) {
				return false;
			}
			return EC2ServerAdapter.tagValuesContain(entry._adapter.getTags(),
					_term);
		}
	}

	/**
	 * A row is either a live adapter or just a stale id, and a null _adapter is what marks it
	 * stale; tag text is formatted once when the row is built.
	 */
	static class InstanceEntry {
		private final EC2ServerAdapter _adapter;
		private final String _staleId;
		private final String _formattedTags;

		InstanceEntry(EC2ServerAdapter adapter) {
			_adapter = adapter;
			_staleId = null;
			_formattedTags = EC2ServerAdapter
					.formatTagsExcludingName(adapter.getTags());
		}

		InstanceEntry(String staleInstanceId) {
			_adapter = null;
			_staleId = staleInstanceId;
			_formattedTags = "";
		}

		boolean isStale() {
			return _adapter == null;
		}

		String getInstanceId() {
			return _adapter != null ? _adapter.getInstanceId() : _staleId;
		}

		/**
		 * A stale row's name is its id followed by " (not found)".
		 */
		String getDisplayName() {
			return _adapter != null ? _adapter.getDisplayName() : _staleId
					+ " (not found)";
		}

		String getRegion() {
			return _adapter != null ? _adapter.getRegion() : "";
		}

		/**
		 * Null type and state become empty strings, so no table cell ever gets null text.
		 */
		String getInstanceType() {
			return _adapter != null
					? _adapter.getInstanceType() != null
							? _adapter.getInstanceType() : ""
					: "";
		}

		String getState() {
			return _adapter != null
					? _adapter.getInstanceState() != null
							? _adapter.getInstanceState() : ""
					: "";
		}

		String getTags() {
			return _formattedTags;
		}
	}

	/**
	 * The column indexes here must match the order of the createColumn calls in
	 * installInstanceTable: Name, Instance ID, Region, Type, State, Tags.
	 */
	private static class InstanceLabelProvider extends LabelProvider
			implements ITableLabelProvider, ITableColorProvider {

		private final Color _grayColor;

		InstanceLabelProvider(Display display) {
			// A system color belongs to the Display, so the provider never disposes it.
			_grayColor = display.getSystemColor(SWT.COLOR_GRAY);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			InstanceEntry entry = (InstanceEntry) element;
			switch (columnIndex) {
			case 0:
				return entry.getDisplayName();
			case 1:
				return entry.getInstanceId();
			case 2:
				return entry.getRegion();
			case 3:
				return entry.getInstanceType();
			case 4:
				return entry.getState();
			case 5:
				return entry.getTags();
			default:
				return "";
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			InstanceEntry entry = (InstanceEntry) element;
			// Null keeps the default color, so only stale rows are drawn gray.
			return entry.isStale() ? _grayColor : null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}
	}
}
