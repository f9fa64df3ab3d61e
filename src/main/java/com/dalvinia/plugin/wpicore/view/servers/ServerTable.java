package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.chart.Charting;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.FontHelper;
import com.dalvinia.swt.TooltipController;
import com.dalvinia.swt.TooltipProvider;
import com.dalvinia.swt.table.HideableTableColumn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

// This is a table of the servers involved in the test run.  The first two
// columns are configuration-related: the server name and the activity color
// (used in the associated activity chart to show detail for that server).  The
// following columns are the monitor type and the statistics for this test run
// (CPU, memory, disk %, network, version).
@SuppressWarnings("serial")
class ServerTable extends Composite implements IStructuredContentProvider, ITableLabelProvider, ITableColorProvider,
		TooltipProvider {

	/**
	 * Owns the table, its checkbox viewer and the type combo editor. Rows come from the current
	 * ServerTableProvider, which can be swapped or removed with setProvider.
	 */
	public ServerTable(final Composite parent, final ServersView view) {
		super(parent, SWT.NONE);

		super.setLayout(new GridLayout());

		_table = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.CHECK);
		_viewer = new CheckboxTableViewer(_table);
		_table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Columns must exist before the column properties are set, so each property lines up with
		// its column index.
		createColumns();
		_viewer.setColumnProperties(COLUMN_PROPERTIES);
		_viewer.setContentProvider(this);
		_viewer.setLabelProvider(this);
		// The viewer disposes its providers, this table, when the table goes, which is only while
		// this table is already being released: dispose then leaves the release to finish alone.
		addListener(SWT.Dispose, e -> _released = true);

		_view = view;

		_table.setLinesVisible(true);
		_table.setHeaderVisible(true);

		// Hovers on the table are answered by findTooltip and getTooltip below.
		new TooltipController(_table, this, 0);

		// Make sure our font is consistent with the overall theme.
		FontHelper.applyTableFont(_table);

		// We use the cell editor capability of the SWT table to allow editing of the type column.
		_type_editor = new ComboBoxCellEditor(_table,
				new String[] { TextFactory.getText("ServerMonitorType.wp_basic"),
						TextFactory.getText("ServerMonitorType.wp_advanced") }, 9);
	}

	// Use a gc to size the columns in pixels (based on the average char
	// width), this should do a better job of taking into account different fonts
	// than simple constants.
	private void createColumns() {
		GC gc = new GC(this);
		gc.setFont(this.getFont());

		FontMetrics fm = gc.getFontMetrics();
		// For example, an average char width of 7 px gives round(8.4) = 8, so the Server column is
		// 25 * 8 = 200 px wide.
		int char_size = Math.round(1.2f * fm.getAverageCharWidth());
		// The GC is only needed for the metrics. It is disposed before the columns are built
		// because it holds a native resource.
		gc.dispose();

		// Creation order fixes the column indexes and must match NAME_COLUMN through
		// VERSION_COLUMN and COLUMN_PROPERTIES.
		_name = new TableColumn(_table, SWT.LEFT);
		_name.setText(TextFactory.getText("Server"));
		_name.setWidth(25 * char_size);

		_color = new TableColumn(_table, SWT.CENTER);
		_color.setText(TextFactory.getText("Color"));
		_color.setWidth(5 * char_size);

		_type = new TableColumn(_table, SWT.LEFT);
		_type.setText(TextFactory.getText("Type"));
		_type.setWidth(15 * char_size);

		_cpu = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_cpu.getTableColumn().setText(TextFactory.getText("CPU"));
		_cpu.setWidth(12 * char_size);

		_memory = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_memory.getTableColumn().setText(TextFactory.getText("Memory"));
		_memory.setWidth(12 * char_size);

		_disk = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_disk.getTableColumn().setText(TextFactory.getText("Disk_%"));
		_disk.setWidth(12 * char_size);

		_network = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_network.getTableColumn().setText(TextFactory.getText("Network"));
		_network.setWidth(12 * char_size);

		_version = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_version.getTableColumn().setText(TextFactory.getText("Version"));
		_version.setWidth(15 * char_size);
	}

	@Override
	public void dispose() {
		if (!_released)
			super.dispose();
	}

	ComboBoxCellEditor getTypeEditor() {
		return _type_editor;
	}

	/**
	 * Requires a non-null provider. setProvider calls this only after installing one.
	 */
	public void refreshList() {
		Object[] configs = _table_data_provider.getElements();
		// The enabled set is built before setInput, then applied after it, because check state can
		// only be set on rows the viewer already has.
		List<Object> elements_to_check = new ArrayList<Object>(configs.length);
		for (Object o : configs) if (_table_data_provider.isElementEnabled(o)) elements_to_check.add(o);

		CheckboxTableViewer viewer = getViewer();
		// The columns keep the editing support an earlier provider's cell modifier set up, and it
		// asks the viewer's modifier about the column's property on each click: a provider with no
		// modifier gives the columns no property, so no cell is edited.
		viewer.setColumnProperties(_table_data_provider.getCellModifier(this) != null ? COLUMN_PROPERTIES : new String[0]);
		viewer.setInput(configs);
		viewer.setCheckedElements(elements_to_check.toArray());
		// When the provider is not modifiable, every row is grayed, and CheckListener reverts any
		// click on a grayed row.
		viewer.setAllGrayed(!_table_data_provider.isModifiable());

		System.out.println("[ServerTable] refreshList: configs=" + configs.length
			+ " enabled=" + elements_to_check.size()
			+ " tableItems=" + _table.getItemCount()
			+ " provider=" + _table_data_provider.getClass().getSimpleName());
		for (int idx = 0; idx < configs.length; idx++) {
			String name;
			// A failing getText is logged in place of the name, so the remaining rows still get
			// listed.
			try { name = _table_data_provider.getText(configs[idx], NAME_COLUMN); }
			catch (Exception e) { name = "ERR:" + e; }
			System.out.println("[ServerTable]   [" + idx + "] " + configs[idx].getClass().getSimpleName()
				+ " name=" + name);
		}
		if (_table.getItemCount() > 0) {
			TableItem ti0 = _table.getItem(0);
			System.out.println("[ServerTable] item0: text[0]=\"" + ti0.getText(NAME_COLUMN)
				+ "\" text[2]=\"" + ti0.getText(TYPE_COLUMN)
				+ "\" bounds=" + ti0.getBounds(0)
				+ "\" tableBounds=" + _table.getBounds()
				+ " tableVisible=" + _table.isVisible()
				+ " parentVisible=" + _table.getParent().isVisible());
		}
	}

	/**
	 * Only valid while the current provider is a LiveTableProvider. Any other provider makes the
	 * cast throw.
	 */
	ServerMonitorConfigurationManager getMonitorManager() {
		return ((LiveTableProvider)_table_data_provider)._manager;
	}

	// ---------------------------------------------------------------------------

	// The viewer is created in the constructor so that the column properties
	// are set before anything refreshes it.
	CheckboxTableViewer getViewer() {
		return _viewer;
	}

	private void destroyProvider() {
		if (_table_data_provider != null)
			_table_data_provider.detachFrom(this);
	}

	void setProvider(ServerTableProvider provider) {
		// Re-setting the same provider is a no-op, so its check listener is never detached and
		// added twice.
		if (provider == _table_data_provider) return;

		ServerTableProvider removed_provider = _table_data_provider;

		// The old listener is removed before the new one is added, so only one CheckListener
		// reacts to clicks.
		destroyProvider();

		_table_data_provider = provider;

		if (provider != null) {
			provider.attachTo(this);
			refreshList();
		}

		// The old provider finishes its cleanup only after the table has been refilled from the
		// new one.
		if (removed_provider != null)
			removed_provider.completeDetachment();

		// With a null provider, column visibility, cell modifier and cell editors are left as they
		// were.
		if (_table_data_provider != null) {
			// The same flag shows or hides all five statistic columns together.
			_cpu.setVisible(_table_data_provider.areStatisticsVisible());
			_memory.setVisible(_table_data_provider.areStatisticsVisible());
			_disk.setVisible(_table_data_provider.areStatisticsVisible());
			_network.setVisible(_table_data_provider.areStatisticsVisible());
			_version.setVisible(_table_data_provider.areStatisticsVisible());

			_viewer.setCellModifier(_table_data_provider.getCellModifier(this));
			_viewer.setCellEditors(_table_data_provider.getCellEditors(this));
		}
	}

	// ---------------------------------------------------------------------------

	//
	// IStructuredContentProvider			(the context provider for the viewer)
	//

	@Override
	public Object[] getElements(Object inputElement) {
		// The input is the Object[] that refreshList passes to setInput, and it is returned as is.
		// A null input yields null.
		Object[] result = (Object[])inputElement;
		int len = result != null ? result.length : 0;
		if (len > 0 || _table.getItemCount() > 0) {
			System.out.println("[ServerTable.getElements(ICP)] returning " + len
				+ " elements (table currently has " + _table.getItemCount() + " items)"
				+ " caller=" + new Exception().getStackTrace()[1]);
		}
		return result;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Diagnostic: log changes of the viewer input
		Object[] oldArr = oldInput instanceof Object[] ? (Object[])oldInput : null;
		Object[] newArr = newInput instanceof Object[] ? (Object[])newInput : null;
		// -1 marks an input that is not an array, so it is distinguishable from an empty one.
		int oldLen = oldArr != null ? oldArr.length : -1;
		int newLen = newArr != null ? newArr.length : -1;
		if (oldLen > 0 || newLen > 0) {
			System.out.println("[ServerTable] inputChanged: old=" + oldLen + " new=" + newLen
				+ " " + new Exception().getStackTrace()[1]);
		}
	}

	//
	// ILabelProvider				(the class which provides the viewer contents)
	//

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// The color column shows a diamond only when the element has a chart color. getForeground
		// then paints it in that color.
		if (columnIndex == COLOR_COLUMN)
			return getForeground(element, columnIndex) != null ? "\u25c6" : "";

		return _table_data_provider.getText(element, columnIndex);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Any property change causes the row to be relabelled.
		return true;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	//
	// TooltipProvider
	//

	public Image getImage(Object item, int columnIndex) {
		return null;
	}

	/**
	 * Applies the same checked and grayed rules to a single element as refreshList applies to the
	 * whole list.
	 */
	public void initializeItem(Object element) {
		CheckboxTableViewer viewer = getViewer();
		viewer.setChecked(element, _table_data_provider.isElementEnabled(element));
		viewer.setGrayed(element, !_table_data_provider.isModifiable());
	}

	@Override
	public String findTooltip(Object item, int columnIndex) {
		// Hovers may report the TableItem, but the provider expects the element stored in it.
		if (item instanceof TableItem) {
			item = ((TableItem)item).getData();
		}
		return _table_data_provider.getTooltip(item, columnIndex);
	}

	public String getTooltip(Object item, int columnIndex) {
		if (item instanceof TableItem) {
			item = ((TableItem)item).getData();
		}
		return _table_data_provider.getTooltip(item, columnIndex);
	}

	public String getText(Object element, int columnIndex) {
		return _table_data_provider.getText(element, columnIndex);
	}

	public Object[] getElements() {
		return _table_data_provider.getElements();
	}

	public boolean validToSave() {
		return true;
	}

	// Only the color column has a foreground color
	@Override public Color getForeground(Object elm, int column_index) {
		// A negative activity id means the server is no longer in the activity list, so it gets no
		// color.
		if (column_index != COLOR_COLUMN) return null;
		int idx = _table_data_provider.lookupActivityId(elm);
		if (idx < 0) return null;
		return Charting.convertDefaultChartSWTColor(idx);
	}

	@Override public Color getBackground(Object elm, int column_index) {
		return null;
	}

	public void editCompleted() {
	}

	public void editStarted() {
	}

	public ComboData getComboItems(int column, int row) {
		return null;
	}

	public void handleEvent(Event e) {
	}

	public void textModified(Object item, int columnIndex, int rowIndex, String newText) {
	}

	public Object getEmptyRowItem() {
		return null;
	}

	public void columnSelected(int columnIndex) {
	}

	public void keyPressed(KeyEvent e, int row, int column, String text) {
	}

	public void keyReleased(KeyEvent e, int row, int column, String text) {
	}

	public boolean isEditable(Object item, int columnIndex) {
		return false;
	}

	public void columnModified(String text, Object item, int column) {
	}

	public Listener getColumnListener(int column) {
		return null;
	}

	final Table _table;

	// The provider of data for the table.  If no data is available then
	// this can be null.
	ServerTableProvider _table_data_provider = null;

	private TableColumn _name;
	private TableColumn _color;
	private TableColumn _type;
	private HideableTableColumn _cpu;
	private HideableTableColumn _memory;
	private HideableTableColumn _disk;
	private HideableTableColumn _network;
	private HideableTableColumn _version;

	final CheckboxTableViewer _viewer;
	final ServersView _view;

	final ComboBoxCellEditor _type_editor;

	private boolean _released;

	static final int NAME_COLUMN = 0;
	static final int COLOR_COLUMN = 1;
	static final int TYPE_COLUMN = 2;
	static final int CPU_COLUMN = 3;
	static final int MEMORY_COLUMN = 4;
	static final int DISK_COLUMN = 5;
	static final int NETWORK_COLUMN = 6;
	static final int VERSION_COLUMN = 7;
	static final String[] COLUMN_PROPERTIES = {
		"server", "color", "type", "cpu", "mem", "disk", "network", "version"
	};

	/**
	 * The properties of the statistic columns, without version: {"cpu", "mem", "disk", "network"}.
	 * They are taken by index, so they follow any reordering of COLUMN_PROPERTIES.
	 */
	static final String[] REFRESH_COLUMNS = {
		COLUMN_PROPERTIES[CPU_COLUMN],
		COLUMN_PROPERTIES[MEMORY_COLUMN],
		COLUMN_PROPERTIES[DISK_COLUMN],
		COLUMN_PROPERTIES[NETWORK_COLUMN]
	};
}
