package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.util.MethodDispatcher;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The Class TestItemChooser displays a hierarchical picker for various nodes of
 * a loadtest:<br>
 * The first selection allows a general group of test results to be selected,
 * including test summary stats, engine, server, and profile entries.<br>
 * The Profile Entries selection may have dependent page and transaction
 * selections.<br>
 */
public class TestItemChooser extends Composite
		implements SelectionListener
{

	/**
	 * Instantiates a new test item chooser.
	 * 
	 * @param parent
	 *            the parent
	 * @param style
	 *            SWT.HORIZONTAL or SWT.VERTICAL arrangement of the choosers
	 */
	public TestItemChooser(Composite parent, int style)
	{
		// The style argument only picks the column count; the composite itself is always created
		// with SWT.NONE.
		super(parent, SWT.NONE);
		GridLayout layout;

		if (style == SWT.HORIZONTAL)
		{
			// One row holds the main combo plus the Page and URL label/combo pairs: 1 + 2 + 2 = 5
			// columns.
			layout = new GridLayout(5, false);
		}
		else
		{
			// Two columns give one label/combo pair per row, so Category, Page and URL line up
			// vertically.
			layout = new GridLayout(2, false);
		}

		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		setLayout(layout);

		// The Category label exists only in the vertical layout; the horizontal five-column grid
		// has no cell for it.
		if (style == SWT.VERTICAL)
		{
			// Main category selection
			Label label = new Label(this, SWT.RIGHT);
			label.setText(TextFactory.getText("Category:"));
		}

		_main_chooser = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
		_main_chooser.addSelectionListener(this);
		_main_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// Page selection
		Label label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("Page:"));
		_page_chooser = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
		_page_chooser.addSelectionListener(this);
		_page_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// URL selection
		label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("URL:"));
		_url_chooser = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
		_url_chooser.addSelectionListener(this);
		_url_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

	}

	/**
	 * Clear selection.
	 */
	public void clearSelection()
	{
		// Drops the drill-down state and empties the choosers. The group indices and selected set
		// id are left as they are.
		_results = null;
		_selected_entry = null;
		_selected_page = null;
		_main_chooser.removeAll();
		resetPages(false);
		resetURLs(false);
	}

	/**
	 * Sets the available statistics for this test.
	 * 
	 * @param stats
	 *            the test statistics
	 */
	public void setTestStats(LoadtestResult stats)
	{
		_results = stats;
		_main_chooser.removeAll();
		// Items 0 and 1 are fixed, so profile entries always start at index 2. selectEntry's "2 +
		// index" and selectMain's "index -= 2" depend on this.
		_main_chooser.add(TextFactory.getText("Top-level_Metrics"));
		_main_chooser.add(CHOICE_SEPARATOR);

		// Add the summary stats entries to the main chooser
		int number = 1;
		List<ProfileEntryMetricSetDefinition> entries = _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions();
		for (ProfileEntryMetricSetDefinition entry : entries)
		{
			// The suffix is the 1-based position, so two entries with the same name still show as
			// different items, e.g. "Login (1)" and "Login (2)".
			_main_chooser.add(entry.getName() + " (" + number + ")");
			number++;
		}
		_main_chooser.select(0);

		// Test to see if any stats for servers are available
		// and add entries for it.
		List<ServerMetricDefinition> servers = _results.getDefinition().getServerDefinition().getServerMetricDefinitions();
		// Example: with 3 entries, items 0..4 are taken. The server separator is item 5, and two
		// servers get items 6..7, so _first_server_index = 6 and _last_server_index = 7.
		if (servers.size() > 0)
		{
			_main_chooser.add(CHOICE_SEPARATOR);
			// Remember the indices to test if they are
			// selected from this group
			_first_server_index = _main_chooser.getItemCount();
			// For each server stats set, add an entry.
			for (ServerMetricDefinition server : servers)
			{
				_main_chooser.add(TextFactory.getText("Server") + " - " + server.getName());
			}
			_last_server_index = _main_chooser.getItemCount() - 1;
		}
		else
		{
			// -1 marks the group as absent. selectMain checks this before its separator test, and
			// no real index falls in the range -1..-1.
			_first_server_index = -1;
			_last_server_index = -1;
		}

		// Repeat the above for engine stats
		List<EngineMetricSetDefinition> engines = _results.getDefinition().getEngineDefinition().getEngineList();
		if (engines.size() > 0)
		{
			_main_chooser.add(CHOICE_SEPARATOR);
			_first_engine_index = _main_chooser.getItemCount();
			for (EngineMetricSetDefinition engine : engines)
			{
				_main_chooser.add(TextFactory.getText("Engine") + " - " + engine.getName());
			}
			_last_engine_index = _main_chooser.getItemCount() - 1;
		}
		else
		{
			_first_engine_index = -1;
			_last_engine_index = -1;
		}
		// Makes the whole list visible at once, without scrolling.
		_main_chooser.setVisibleItemCount(_main_chooser.getItemCount());
		// Page and URL choosers stay disabled until a profile entry is chosen.
		resetPages(false);
		resetURLs(false);
	}

	/**
	 * Select the test item (ie, top-level item)
	 */
	public void selectTest()
	{
		_main_chooser.select(0);
		selectMain();
	}

	/**
	 * Select engine definition.
	 * 
	 * @param engine_def
	 *            the engine definition
	 */
	public void selectEngine(EngineMetricSetDefinition engine_def)
	{
		// The engine's position is relative to the engine group. It is only valid after
		// setTestStats has added at least one engine.
		int index = _results.getDefinition().getEngineDefinition().getDefinitionIndex(engine_def);
		_main_chooser.select(_first_engine_index + index);
		_selected_set_id = engine_def.getSetId();
		// selectMain notifies the listener and overwrites _selected_set_id with this same engine's
		// id.
		selectMain();
	}

	/**
	 * Select server def.
	 * 
	 * @param server_def
	 *            the server def
	 */
	public void selectServer(ServerMetricDefinition server_def)
	{
		int index = _results.getDefinition().getServerDefinition().getDefinitionIndex(server_def);
		_main_chooser.select(_first_server_index + index);
		_selected_set_id = server_def.getSetId();
		selectMain();
	}

	/**
	 * Select entry.
	 * 
	 * @param entry_def
	 *            the entry def
	 */
	public void selectEntry(ProfileEntryMetricSetDefinition entry_def)
	{
		// Select the item in the choice list:
		int index = _results.getDefinition().getTestSummaryDefinition().getDefinitionIndex(entry_def);
		// Offset 2 skips the top-level item and the separator. Unlike selectMain, this path does
		// not notify the listener.
		_main_chooser.select(2 + index);

		_selected_entry = entry_def;
		_selected_set_id = entry_def.getSetId();
		populatePages();
		_selected_page = null;
	}

	/**
	 * Select page.
	 * 
	 * @param page_def
	 *            the page def
	 */
	public void selectPage(PageMetricSetDefinition page_def)
	{
		// The cast assumes a page's parent definition is always a profile entry.
		ProfileEntryMetricSetDefinition entry_def = (ProfileEntryMetricSetDefinition) _results.getDefinition().findDefinitionParent(page_def);
		selectEntry(entry_def);
		int index = entry_def.getDefinitionIndex(page_def);
		// The page chooser was just refilled by selectEntry, so the list is indexed from the top
		// again.
		_page_chooser.select(1 + index); // Account for "choose" item in list
		_selected_page = page_def;
		_selected_set_id = page_def.getSetId();
		// populateURLs reads _selected_page, so it must run after the assignment above.
		populateURLs();
	}

	/**
	 * Select URL.
	 * 
	 * @param txn_def
	 *            the txn def
	 */
	public void selectURL(TransactionMetricSetDefinition txn_def)
	{
		PageMetricSetDefinition page_def = (PageMetricSetDefinition) _results.getDefinition().findDefinitionParent(txn_def);
		selectPage(page_def);
		int index = page_def.getDefinitionIndex(txn_def);
		// populateURLs inside selectPage has just rebuilt this list, which is why the selection is
		// made afterwards.
		_url_chooser.select(1 + index); // Account for "choose" entry in list
		_selected_set_id = txn_def.getSetId();
	}

	private void selectMain()
	{

		// Cleared first so that every summary branch ends in summarySelected rather than
		// profileEntrySelected.
		_selected_entry = null;

		int index = _main_chooser.getSelectionIndex();

		// Careful selction logic here: the first two options (top level selection
		// and separator) are a constant, next N items are the summary entries,
		// then servers, then engines.
		if (index == 0 || index == 1)
		{
			// the first two selections do the same thing (show summary)
			selectSummary();
		}
		else if ((_first_engine_index >= 0) && index == (_first_engine_index - 1)) // Accounting for separator bar
		{
			// The separator just before the engine group; choosing any separator falls back to the
			// summary.
			selectSummary();
		}
		else if (index >= _first_engine_index && index <= _last_engine_index)
		{
			resetPages(false);
			resetURLs(false);
			int selected_engine_index = index - _first_engine_index;
			// Engine selected.
			EngineMetricSetDefinition selected_engine = _results.getDefinition().getEngineDefinition().getEngineMetricDefinition(selected_engine_index);
			_selected_set_id = selected_engine.getSetId();
			_listener.engineSelected(selected_engine);
		}
		else if ((_first_server_index >= 0) && index == (_first_server_index - 1))
		{
			selectSummary();
		}
		else if (index >= _first_server_index && index <= _last_server_index)
		{
			resetPages(false);
			resetURLs(false);
			int selected_server_index = index - _first_server_index;
			// Calculate the server index
			ServerMetricDefinition selected_server = _results.getDefinition().getServerDefinition().getServerMetricDefinitions()
					.get(selected_server_index);
			_selected_set_id = selected_server.getSetId();
			_listener.serverSelected(selected_server);
		}
		else
		{
			// Profile entries: we select the entry and populate subsequent choices.
			// All other cases mean that an entry was selected. In this case, we
			// need to populate the subsequent
			// lists with entry data.
			index -= 2;
			// Any index not caught above is an entry at position index - 2 of the summary's entry
			// list.
			_selected_entry = _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(index);
			_selected_set_id = _selected_entry.getSetId();
			populatePages();
			_selected_page = null;
			// Fires after populatePages, so the listener sees the new page list and an empty URL
			// list.
			notifyEntrySelection();
		}
	}

	private void selectSummary()
	{
		// Clear the page and url choosers and notify the listener to
		// display summary info

		// The test summary entry is at index 0 in the main chooser:
		_main_chooser.select(0);
		// When reached from selectMain, _selected_entry is already null, so notifyEntrySelection
		// reports a summary.
		_selected_set_id = _results.getDefinition().getTestSummaryDefinition().getSetId();
		resetPages(false);
		resetURLs(false);

		notifyEntrySelection();
	}

	private void populatePages()
	{
		// Read before resetPages, which also clears _selected_page.
		List<PageStepMetricSetDefinition> pages = _selected_entry.getPageStepMetricDefinitions();
		resetPages(true);

		for (PageStepMetricSetDefinition page : pages)
		{
			_page_chooser.add(page.getName());
		}

		// clear the url list:
		resetURLs(false);
	}

	private void notifyEntrySelection()
	{
		if (_selected_entry == null)
		{
			_listener.summarySelected();
		}
		else
		{
			_listener.profileEntrySelected(_selected_entry);
		}
	}

	private void selectPage()
	{
		int index = _page_chooser.getSelectionIndex();
		// Choosing the placeholder goes back to reporting the entry itself.
		if (index == 0)
		{
			// First index is the "choose" item.
			resetURLs(false);
			notifyEntrySelection();
			return;
		}
		index--; // Account for first item being text
		// Same order in which populatePages added the items, shifted by the placeholder.
		_selected_page = _selected_entry.getPageStepMetricDefinitions().get(index);
		_selected_set_id = _selected_page.getSetId();
		populateURLs();
		notifyPageSelection();
	}

	private void notifyPageSelection()
	{
		_listener.pageSelected(_selected_page);
	}

	private void populateURLs()
	{
		// The list is enabled even for page steps that are not pages. In that case it holds only
		// the placeholder.
		resetURLs(true);
		// Only pages (not other page steps) have URL stats
		if (_selected_page instanceof PageMetricSetDefinition)
		{
			List<TransactionMetricSetDefinition> transactions = ((PageMetricSetDefinition) _selected_page).getTransactionDefinitions();
			for (TransactionMetricSetDefinition transaction : transactions)
			{
				_url_chooser.add(transaction.getName());
			}
		}
	}

	private void selectURL()
	{
		int index = _url_chooser.getSelectionIndex();
		// Choosing the placeholder goes back to reporting the page itself.
		if (index == 0)
		{
			// First index is the "choose" item.
			notifyPageSelection();
			return;
		}
		index--;
		// The cast holds because items after the placeholder are only added when _selected_page is
		// a PageMetricSetDefinition.
		TransactionMetricSetDefinition selected_txn = ((PageMetricSetDefinition) _selected_page).getTransactionDefinitions().get(index);
		_selected_set_id = selected_txn.getSetId();
		_listener.transactionSelected(selected_txn);
	}

	private void resetPages(boolean enabled)
	{
		_page_chooser.removeAll();
		// Item 0 is always this placeholder, so every page index is offset by 1.
		_page_chooser.add(TextFactory.getText("choose_page"));
		_page_chooser.select(0);
		_page_chooser.setEnabled(enabled);
		_selected_page = null;
	}

	private void resetURLs(boolean enabled)
	{
		_url_chooser.removeAll();
		_url_chooser.add(TextFactory.getText("choose_URL"));
		_url_chooser.select(0);
		_url_chooser.setEnabled(enabled);
	}

	/**
	 * Not used.
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{

		// One listener serves all three combos, so the event source decides which level changed.
		if (e.getSource() == _main_chooser)
		{
			selectMain();
		}
		else if (e.getSource() == _page_chooser)
		{
			selectPage();
		}
		else if (e.getSource() == _url_chooser)
		{
			selectURL();
		}
	}

	/**
	 * Adds the item selection listener.
	 * 
	 * @param a_listener
	 *            the listener
	 */
	public void addTestStatsChooserListener(TestItemChooserListener a_listener)
	{
		_listener_manger.addTarget(a_listener);
	}

	/**
	 * Gets the selected metric set id.
	 * 
	 * @return the selected metric set id
	 */
	public int getSelectedSetId()
	{
		return _selected_set_id;
	}

	private MethodDispatcher _listener_manger = new MethodDispatcher(TestItemChooserListener.class);
	/**
	 * Built from _listener_manger, which must be declared above it because field initializers run
	 * in textual order. Every notification in this class goes through this object.
	 */
	protected TestItemChooserListener _listener = (TestItemChooserListener) MethodDispatcher.getImplementation(_listener_manger);

	// UI widgets
	private Combo _main_chooser;
	private Combo _page_chooser;
	private Combo _url_chooser;

	// Required info to drilldown through the stats selections:
	private LoadtestResult _results; // Result from this test
	private ProfileEntryMetricSetDefinition _selected_entry; // Last entry
																														// selected
	private PageStepMetricSetDefinition _selected_page; // Last page selected
	/**
	 * Stays -1 until the first selection.
	 */
	private int _selected_set_id = -1; // Set id of current selection
	private int _first_engine_index; // first index in list reserved for

	// engines, negative: no engines in list
	private int _last_engine_index; // Last index in list reserved for engines
	private int _first_server_index; // First index in list reserved for servers,
																		// negative: no servrs in list
	private int _last_server_index; // Last index in list reserved for servers
																	// negative: no servers in list
	// Static text used to separate groups in the main chooser
	private static final String CHOICE_SEPARATOR = "---------------";

}
