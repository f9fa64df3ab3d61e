/*
 * Shows a CloudAccountModel as a checkbox table of name, engine count and elastic IP columns, with
 * a link that opens the cloud account preferences. Requested engine totals go to the model's
 * increaseEngineCount, and only the rows it changed are redrawn. Model changes refresh the table
 * and hide it when there are no accounts. The name column is resized by hand to fill the width
 * left over by the other two columns.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.ControlAttentionIndicator;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class CloudAccountTable extends EngineSelectionViewer {
	/**
	 * Defers building the table until a parent composite exists; each call makes a new table on
	 * the same model.
	 */
	public static EngineAssignmentViewerFactory factory(
			final CloudAccountModel model) {
		return new EngineAssignmentViewerFactory() {
			public EngineSelectionViewer createViewer(Composite parent) {
				return new CloudAccountTable(parent, model);

			}
		};
	}

	public CloudAccountTable(Composite parent, CloudAccountModel model) {
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout());
		_model = model;

		// the table sits in its own composite so it can be hidden apart from
		// the configure accounts link

		Composite tableComposite = new Composite(_control, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		GridLayout tableCompositeLayout = new GridLayout();
		tableCompositeLayout.marginWidth = 0;
		tableCompositeLayout.marginHeight = 0;
		tableComposite.setLayout(tableCompositeLayout);

		// Check state is read from each selection's enabled flag, and clicks are written back
		// through CloudAccountCheckStateListener.
		CheckboxTableViewer tableviewer = CheckboxTableViewer.newCheckList(
				tableComposite, SWT.BORDER | SWT.FULL_SELECTION);
		tableviewer.getTable()
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_cloud_account_viewer = tableviewer;

		for (ColumnConfig cc : createColumns())
			cc.createColumn(tableviewer);

		// Clears the table's layout so the column widths come only from the manual sizing below.
		tableviewer.getTable().setLayout(null);

		tableviewer
				.setCheckStateProvider(new AbstractEngineAssignmentCheckStateProvider());
		tableviewer
				.addCheckStateListener(new CloudAccountCheckStateListener(
						getEngineCountDispatcher()));

		_cloud_account_viewer.setContentProvider(new CloudAccountContentProvider());
		// Hash lookup lets update() locate the rows for given usage objects.
		_cloud_account_viewer.setUseHashlookup(true);
		_cloud_account_viewer.setInput(model);

		Link cloud_account_edit_link = new Link(_control, SWT.NONE);
		cloud_account_edit_link.setText("<a>"
				+ TextFactory.getText("Configure_Cloud_Accounts")
				+ "</a>");
		cloud_account_edit_link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		cloud_account_edit_link
				.addSelectionListener(createConfigureAccountListener());

		_get_more_hint = new ControlAttentionIndicator(cloud_account_edit_link);
		// Run once now so the table starts hidden when the model has no accounts.
		resetTableVisibility();

		// columns are sized manually: the name column takes the remaining width
		final Table table = tableviewer.getTable();
		// One-element array so the anonymous Runnable can change the flag; setting a width can
		// fire another resize while sizing is still running.
		final boolean[] sizingColumns = new boolean[1]; // guards against
														// recursion
		final Runnable sizeColumns = new Runnable() {
			public void run() {
				if (sizingColumns[0])
					return;
				// Skipped until all three columns exist.
				if (table.isDisposed() || table.getColumnCount() < 3)
					return;

				sizingColumns[0] = true;
				try {
					TableColumn engines = table.getColumn(1);
					engines.pack();

					TableColumn eip = table.getColumn(ELASTIC_IP_COLUMN_INDEX);
					eip.pack();

					// Example: client width 400, engines 60, elastic IP 50, trim 24 gives a name
					// width of 266; a non-positive result leaves the name column as it is.
					int trim = Math.max(table.computeTrim(0, 0, 0, 0).width,
							24);
					int nameWidth = table.getClientArea().width
							- engines.getWidth() - eip.getWidth() - trim;
					if (nameWidth > 0)
						table.getColumn(0).setWidth(nameWidth);
				} finally {
					sizingColumns[0] = false;
				}
			}
		};

		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				sizeColumns.run();
			}
		});

		// Queued to the UI thread so it also runs once after the first layout.
		table.getDisplay().asyncExec(sizeColumns);

		// a mouse click on the elastic IP cell toggles the elastic IP setting
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				ViewerCell cell = _cloud_account_viewer.getCell(new Point(event.x, event.y));
				if (cell == null)
					return;

				if (cell.getColumnIndex() != ELASTIC_IP_COLUMN_INDEX)
					return;

				Object element = cell.getElement();
				// Clicks on ineligible rows are ignored, so the cast below only happens for rows
				// that passed this check.
				if (!ElasticIpColumn.isElasticIpEligible(element))
					return;

				CloudAccountUsage usage = (CloudAccountUsage) element;
				usage.setUseElasticIp(!usage.getUseElasticIp());
				_cloud_account_viewer.update(usage,
						new String[] { "UseElasticIp" });
			}
		});

		// The listener removes itself from the model when the control is disposed.
		AccountChangeListener listener = new AccountChangeListener();
		_model.addModelListener(listener);
		_control.addDisposeListener(listener);
	}

	/**
	 * Resets the visibility and layout state of the cloud account table's
	 * container. If there are no cloud accounts, the container is hidden and
	 * excluded from the layout.
	 */
	void resetTableVisibility() {
		// Hidden and excluded from the grid layout when empty, so the configure link is left by
		// itself.
		boolean noaccounts = _model.getAccountUsage().isEmpty();
		Composite tableComposite = _cloud_account_viewer.getControl()
				.getParent();
		((GridData) tableComposite.getLayoutData()).exclude = noaccounts;
		tableComposite.setVisible(!noaccounts);
	}

	private SelectionListener createConfigureAccountListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferencesUtil.createPreferenceDialogOn(
						getControl().getShell(),
						"com.dalvinia.plugin.wpicore.prefs.cloudaccount", null, null)
						.open();
				// Reloads once the dialog's open() call has returned, so account edits show up in
				// the table.
				_model.reloadAccounts();
			}
		};
	}

	private ColumnConfig[] createColumns() {
		CloudAccountNameColumn name = new CloudAccountNameColumn();
		// Weights 70/15/15.
		name._layout_data = new ColumnWeightData(70);

		EngineCountColumn count = new EngineCountColumn(
				getEngineCountDispatcher());
		count._layout_data = new ColumnWeightData(15);

		ElasticIpColumn eip = new ElasticIpColumn();
		eip._layout_data = new ColumnWeightData(15);

		return new ColumnConfig[] { name, count, eip };
	}

	/**
	 * Disabled usages are left out of the sum.
	 */
	public int countSelectedEngines() {
		int engines = 0;
		for (CloudAccountUsage usage : _model.getAccountUsage())
			if (usage.getEnabled())
				engines += usage.getEngineCount();
		return engines;
	}

	@Override
	public Control getControl() {
		return _control;
	}

	@Override
	public int setSelectionCount(int count) {
		// With no accounts nothing can be assigned, so the whole requested count comes back as
		// remainder.
		if (_model.getAccountUsage().isEmpty())
			return count; // no accounts, then no change

		// Example: a request of 10 with 6 selected gives a delta of 4, and the model returns
		// whatever part it could not place.
		int delta = count - countSelectedEngines();
		Collection<CloudAccountUsage> changed_accounts = new ArrayList<CloudAccountUsage>();
		delta = _model.increaseEngineCount(delta, changed_accounts);
		// Redraws only the rows the model reported as changed.
		_cloud_account_viewer.update(changed_accounts.toArray(), new String[] {
				"EngineCount", });
		fireEngineSelectionsChanged();

		return delta;
	}

	@Override
	public void setReadOnly(boolean readonly) {
		_cloud_account_viewer.getControl().setEnabled(!readonly);
	}

	public void configure(EngineAssignmentConfigurationBuilder builder) {
		// Every usage writes itself, enabled or not.
		for (CloudAccountUsage usage : _model.getAccountUsage())
			usage.configure(builder);
	}

	@Override
	public boolean showGetMoreEnginesHint() {
		_get_more_hint.scheduleNow();
		return true;
	}

	class AccountChangeListener implements CloudAccountModelListener,
			DisposeListener {
		/**
		 * Refreshes rows, resets visibility, then lays the control out again so a shown or hidden
		 * table takes or gives up its space.
		 */
		public void accountListChanged(CloudAccountModel model) {
			_cloud_account_viewer.refresh();
			resetTableVisibility();
			_control.layout();
		}

		public void widgetDisposed(DisposeEvent e) {
			_model.removeModelListener(this);
		}
	}

	final ColumnViewer _cloud_account_viewer;
	final CloudAccountModel _model;
	private final ControlAttentionIndicator _get_more_hint;

	final Composite _control;
	/**
	 * Must match the position of ElasticIpColumn in createColumns.
	 */
	private static final int ELASTIC_IP_COLUMN_INDEX = 2;
}
