/*
 * Shows a load profile's entries in an in-place editable table and keeps a cut/copy/paste
 * clipboard of entries. setProfile supplies the profile and the repository and then refreshTable
 * hands the viewer an array of the profile's entries. Each non-testcase column gets an
 * EntryEditingSupport, which reads cell values through getValue and writes them through the static
 * setEntryValue; a real change updates the row and sends PROFILE_ENTRY to the EditPanelUser.
 * Adding, pasting and deleting change the profile's entry list, rebuild the viewer input and, for
 * paste and delete, send PROFILE_TESTCASE. Selection changes go to the user and then to the
 * nearest enclosing ProfileEditPanel.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table of the load profile's entries: one row per testcase with the network speed, think time,
 * start of its virtual users, start delay, maximum repeats and (for legacy profiles) the host its
 * requests are redirected to. Cells are edited in place while the profile may be modified. Entries
 * can be cut, copied and pasted between profiles of the same run.
 */
public class ProfileEditTable extends Composite
{
	public ProfileEditTable(Composite parent, EditPanelUser user)
	{
		super(parent, SWT.NONE);
		_user = user;
		setLayout(new FillLayout());
		// MULTI allows several rows to be selected at once, which the copy, cut and delete methods
		// act on together.
		_viewer = new TableViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		_viewer.getTable().setHeaderVisible(true);
		_viewer.getTable().setLinesVisible(true);
		_viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Columns are created in the order of COLUMNS, so that order is the order shown on screen.
		for (int key : COLUMNS)
			createColumn(key);
		_viewer.addSelectionChangedListener(event -> selectionChanged());
	}

	/** Tells the user and the panel holding the table that the selected entries changed. */
	private void selectionChanged()
	{
		_user.testcaseSelectionChanged();
		// Walks up the widget tree and notifies only the first ProfileEditPanel it finds; a table
		// outside any such panel only informs the user.
		for (Composite parent = getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof ProfileEditPanel)
			{
				((ProfileEditPanel)parent).handleTableSelection();
				return;
			}
		}
	}

	private void createColumn(final int key)
	{
		TableViewerColumn column = new TableViewerColumn(_viewer, SWT.NONE);
		// The column's key is used directly as an index into COLUMN_KEYS to find its header text.
		column.getColumn().setText(TextFactory.getText(COLUMN_KEYS[key]));
		column.getColumn().setWidth(100);
		// The key stored on the column lets refreshTable find the redirect column among the
		// table's columns without knowing its position.
		column.getColumn().setData(Integer.valueOf(key));
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override public String getText(Object element)
			{
				return getColumnText((LoadProfileEntry)element, key);
			}
		});
		// The testcase column gets no editing support, so an entry's testcase can't be changed in
		// the table.
		if (key != ProfileEditPanel.TESTCASE)
			column.setEditingSupport(new EntryEditingSupport(key));
	}

	/** The text of an entry's cell. */
	static String getColumnText(LoadProfileEntry entry, int key)
	{
		switch (key)
		{
		case ProfileEditPanel.TESTCASE:
			return entry.getName();
		case ProfileEditPanel.SPEED:
			// A null speed is shown as the unlimited setting, the same value getValue falls back
			// to when a combo is opened.
			return entry.getSpeed() == null ? NetworkSpeedSettingManager.UNLIMITED.getName() : entry.getSpeed().getName();
		case ProfileEditPanel.THINK_TIME:
			return String.valueOf(entry.getThinkTimeGenerator());
		case ProfileEditPanel.VU_START:
			return TextFactory.getText("ProfileEditTable.start." + entry.getStartMode().name());
		case ProfileEditPanel.DELAY:
			return Integer.toString(entry.getDelayMs());
		case ProfileEditPanel.REPEATS:
			// Zero repeats is shown with the unlimited text; getValue gives the editor the plain
			// number, so the user edits "0" and not that word.
			return entry.getMaximumRepeats() == 0 ? TextFactory.getText("ProfileEditTable.unlimited") : Integer.toString(entry.getMaximumRepeats());
		case ProfileEditPanel.REDIRECT:
			return entry.getRedirectHost() == null ? "" : entry.getRedirectHost();
		default:
			return "";
		}
	}

	/** In-place editing of one column: a choice for speed, think time and start, else a text. */
	private class EntryEditingSupport extends EditingSupport
	{
		EntryEditingSupport(int key)
		{
			super(_viewer);
			_key = key;
		}

		/**
		 * Editing depends only on whether the user allows changes; the same check applies to every
		 * row and column.
		 */
		@Override protected boolean canEdit(Object element)
		{
			return _user.isModifiable();
		}

		@Override protected CellEditor getCellEditor(Object element)
		{
			// getChoices is called again each time an editor opens, so the combo lists the speeds
			// and generators available at that moment.
			String[] choices = getChoices(_key);
			if (choices != null)
				return new ComboBoxCellEditor(_viewer.getTable(), choices, SWT.READ_ONLY);
			return new TextCellEditor(_viewer.getTable());
		}

		@Override protected Object getValue(Object element)
		{
			LoadProfileEntry entry = (LoadProfileEntry)element;
			switch (_key)
			{
			case ProfileEditPanel.SPEED:
				// The combo is given an index into a fresh copy of the speed list. A null speed is
				// looked up as the unlimited setting, and a speed missing from the list (index -1)
				// is raised to 0, so the first choice is shown.
				return Math.max(0, getSpeeds().indexOf(entry.getSpeed() == null ? NetworkSpeedSettingManager.UNLIMITED : entry.getSpeed()));
			case ProfileEditPanel.THINK_TIME:
				return Math.max(0, ThinkTimeGenerator.getGenerators().indexOf(entry.getThinkTimeGenerator()));
			case ProfileEditPanel.VU_START:
				return entry.getStartMode().ordinal();
			case ProfileEditPanel.REPEATS:
				// Returns the raw count so that an unlimited (0) entry opens as "0" and
				// setEntryValue can parse it back.
				return Integer.toString(entry.getMaximumRepeats());
			default:
				// The delay and redirect cells are edited starting from their displayed text,
				// which is "" for a missing redirect host.
				return getColumnText(entry, _key);
			}
		}

		@Override protected void setValue(Object element, Object value)
		{
			// A null value leaves the entry unchanged and sends no event.
			if (value == null)
				return;
			if (setEntryValue((LoadProfileEntry)element, _key, value))
			{
				// Only the edited row is refreshed; null means no particular properties are given.
				_viewer.update(element, null);
				_user.handleEvent(EditPanelUser.EventSource.PROFILE_ENTRY);
			}
		}

		private final int _key;
	}

	/**
	 * A new list is built on every call. The choice names from getChoices and the index handled in
	 * setEntryValue both come from this list, so they match as long as the manager's settings
	 * don't change in between.
	 */
	private static List<NetworkSpeedSetting> getSpeeds()
	{
		return new ArrayList<NetworkSpeedSetting>(NetworkSpeedSettingManager.getInstance().getSettings());
	}

	/** The names offered for a column with a fixed choice, or null for a text column. */
	static String[] getChoices(int key)
	{
		List<String> names = new ArrayList<String>();
		switch (key)
		{
		// The order of names here must match the order of getSpeeds, generator list and StartMode
		// values, because the combo's selected index is mapped back through those same lists.
		case ProfileEditPanel.SPEED:
			for (NetworkSpeedSetting speed : getSpeeds())
				names.add(speed.getName());
			return names.toArray(new String[0]);
		case ProfileEditPanel.THINK_TIME:
			for (ThinkTimeGenerator generator : ThinkTimeGenerator.getGenerators())
				names.add(String.valueOf(generator));
			return names.toArray(new String[0]);
		case ProfileEditPanel.VU_START:
			for (LoadProfileEntry.StartMode mode : LoadProfileEntry.StartMode.values())
				names.add(TextFactory.getText("ProfileEditTable.start." + mode.name()));
			return names.toArray(new String[0]);
		default:
			return null;
		}
	}

	/**
	 * Stores an edited value: a choice index for the choice columns, a text for the others. A
	 * number that doesn't parse or is negative leaves the entry as it is. True when it changed.
	 */
	static boolean setEntryValue(LoadProfileEntry entry, int key, Object value)
	{
		switch (key)
		{
		case ProfileEditPanel.SPEED:
		{
			// The choice columns expect the Integer index that ComboBoxCellEditor returns; an
			// index outside the list is refused, so nothing changes.
			int index = (Integer)value;
			List<NetworkSpeedSetting> speeds = getSpeeds();
			if (index < 0 || index >= speeds.size())
				return false;
			entry.setSpeed(speeds.get(index));
			return true;
		}
		case ProfileEditPanel.THINK_TIME:
		{
			int index = (Integer)value;
			List<ThinkTimeGenerator> generators = ThinkTimeGenerator.getGenerators();
			if (index < 0 || index >= generators.size())
				return false;
			entry.setThinkTimeGenerator(generators.get(index));
			return true;
		}
		case ProfileEditPanel.VU_START:
		{
			int index = (Integer)value;
			if (index < 0 || index >= LoadProfileEntry.StartMode.values().length)
				return false;
			entry.setStartMode(LoadProfileEntry.StartMode.values()[index]);
			return true;
		}
		case ProfileEditPanel.DELAY:
		case ProfileEditPanel.REPEATS:
		{
			int number;
			try
			{
				// The text is trimmed before parsing: " 250 " becomes 250, while "abc" or "2.5"
				// makes the method return false and the entry keeps its old value.
				number = Integer.parseInt(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			// A negative value such as "-1" is refused; 0 is accepted and, for repeats, means
			// unlimited.
			if (number < 0)
				return false;
			if (key == ProfileEditPanel.DELAY)
				entry.setDelayMs(number);
			else
				entry.setMaximumRepeats(number);
			return true;
		}
		case ProfileEditPanel.REDIRECT:
		{
			String host = value.toString().trim();
			// A blank host is stored as null, which getColumnText shows as an empty cell. This
			// case reports a change even when the host is the same as before.
			entry.setRedirectHost(host.length() == 0 ? null : host);
			return true;
		}
		default:
			return false;
		}
	}

	public void setProfile(LoadProfile profile, Repository repo)
	{
		_profile = profile;
		_repository = repo;
		refreshTable();
	}

	/** Shows the entries again; the redirect column only while the profile has legacy redirects. */
	public void refreshTable()
	{
		if (isDisposed())
			return;
		// The redirect column is hidden by giving it zero width. When it is shown, it keeps its
		// current width but at least 100 pixels.
		for (TableColumn column : _viewer.getTable().getColumns())
			if (Integer.valueOf(ProfileEditPanel.REDIRECT).equals(column.getData()))
				column.setWidth(_user.hasLegacyHostnameRedirect() ? Math.max(column.getWidth(), 100) : 0);
		// The viewer gets an array copy of the entries, so any change to the profile's list only
		// appears after refreshTable runs again.
		_viewer.setInput(_profile == null ? new Object[0] : _profile.getEntries().toArray());
	}

	public void packColumns()
	{
		// Zero-width columns are skipped so that packing doesn't bring back a hidden redirect
		// column.
		for (TableColumn column : _viewer.getTable().getColumns())
			if (column.getWidth() > 0)
				column.pack();
	}

	/** Adds an entry for the testcase, with the default settings. */
	public void addItem(ITestcase testcase)
	{
		if (_profile == null || testcase == null)
			return;
		LoadProfileEntry entry = new LoadProfileEntry(testcase);
		_profile.add(entry);
		refreshTable();
		// The new entry is selected and scrolled into view; the true flag requests the reveal.
		_viewer.setSelection(new StructuredSelection(entry), true);
	}

	public void removeSelectedItem()
	{
		removeEntries(getSelectedEntries());
	}

	/** The first selected entry, or null. */
	public LoadProfileEntry getSelection()
	{
		LoadProfileEntry[] selected = getSelectedEntries();
		// With several rows selected, this is the first one in the viewer's selection order.
		return selected.length == 0 ? null : selected[0];
	}

	public LoadProfileEntry[] getSelectedEntries()
	{
		IStructuredSelection selection = _viewer.getStructuredSelection();
		List<LoadProfileEntry> entries = new ArrayList<LoadProfileEntry>();
		for (Object element : selection.toList())
			entries.add((LoadProfileEntry)element);
		return entries.toArray(new LoadProfileEntry[0]);
	}

	public boolean hasEntriesOnClipboard()
	{
		return !_clipboard.isEmpty();
	}

	public void copySelectedEntries()
	{
		LoadProfileEntry[] selected = getSelectedEntries();
		// An empty selection leaves the previous clipboard contents in place.
		if (selected.length > 0)
			_clipboard = Collections.unmodifiableList(new ArrayList<LoadProfileEntry>(Arrays.asList(selected)));
	}

	public void cutSelectedEntries()
	{
		// When the profile can't be modified, deleteSelectedEntries does nothing, so a cut then
		// works like a copy.
		copySelectedEntries();
		deleteSelectedEntries();
	}

	/**
	 * Adds a copy of each entry on the clipboard whose testcase this profile's repository holds
	 * (found by name); the others are left out.
	 */
	public void pasteEntries()
	{
		if (_profile == null || _repository == null || !_user.isModifiable())
			return;
		List<LoadProfileEntry> pasted = new ArrayList<LoadProfileEntry>();
		// Every paste makes new copies, so pasting twice adds each entry twice.
		for (LoadProfileEntry entry : _clipboard)
		{
			LoadProfileEntry copy = copyInto(entry, _repository);
			if (copy != null)
				pasted.add(copy);
		}
		// If no clipboard entry's testcase is found, nothing is added and no event is sent.
		if (pasted.isEmpty())
			return;
		for (LoadProfileEntry entry : pasted)
			_profile.add(entry);
		refreshTable();
		// Selects all the pasted entries together and scrolls them into view.
		_viewer.setSelection(new StructuredSelection(pasted), true);
		_user.handleEvent(EditPanelUser.EventSource.PROFILE_TESTCASE);
	}

	/** A copy of the entry for the repository's testcase of the same name, or null when it has none. */
	static LoadProfileEntry copyInto(LoadProfileEntry entry, Repository repo)
	{
		// The name is looked up first as a test case and then as a browser testcase, so a test
		// case wins when both have that name.
		ITestcase testcase = repo.getTestCase(entry.getName());
		if (testcase == null)
			testcase = repo.getBrowserTestcase(entry.getName());
		if (testcase == null)
			return null;
		// The copy is bound to this repository's testcase; all the other settings are taken over
		// one by one from the source entry.
		LoadProfileEntry copy = new LoadProfileEntry(testcase);
		copy.setSpeed(entry.getSpeed());
		copy.setThinkTimeGenerator(entry.getThinkTimeGenerator());
		copy.setStartMode(entry.getStartMode());
		copy.setDelayMs(entry.getDelayMs());
		copy.setMaximumRepeats(entry.getMaximumRepeats());
		copy.setRedirectHost(entry.getRedirectHost());
		return copy;
	}

	public void deleteSelectedEntries()
	{
		if (!_user.isModifiable())
			return;
		if (removeEntries(getSelectedEntries()))
			_user.handleEvent(EditPanelUser.EventSource.PROFILE_TESTCASE);
	}

	private boolean removeEntries(LoadProfileEntry[] entries)
	{
		if (_profile == null || entries.length == 0)
			return false;
		// Entries are removed by equality from the list that getEntries returns, and the table is
		// then rebuilt from the profile.
		_profile.getEntries().removeAll(Arrays.asList(entries));
		refreshTable();
		return true;
	}

	/** The columns shown, in order; the profile entries have no weight of their own. */
	private static final int[] COLUMNS = {ProfileEditPanel.TESTCASE, ProfileEditPanel.SPEED, ProfileEditPanel.THINK_TIME,
		ProfileEditPanel.VU_START, ProfileEditPanel.DELAY, ProfileEditPanel.REPEATS, ProfileEditPanel.REDIRECT};
	private static final String[] COLUMN_KEYS = {"ProfileEditTable.weight", "ProfileEditTable.speed", "ProfileEditTable.think_time",
		"ProfileEditTable.vu_start", "ProfileEditTable.delay", "ProfileEditTable.redirect", "ProfileEditTable.testcase",
		"ProfileEditTable.repeats"};

	/** Entries cut or copied, shared by every profile table of the run. */
	private static List<LoadProfileEntry> _clipboard = Collections.emptyList();

	private final EditPanelUser _user;
	private final TableViewer _viewer;
	private LoadProfile _profile;
	private Repository _repository;
}
