// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;

/**
 * Holds the customization an XViewer currently shows, applies another one to it, and saves and
 * deletes customizations through the factory's store, telling its listeners.
 */
public class CustomizeManager {

	/**
	 * Starts with the user's default customization when the store names one, else with the
	 * factory's default. Nothing of the viewer is changed here: the viewer builds its columns
	 * from getCurrentCustomization once this manager exists.
	 */
	public CustomizeManager(XViewer xViewer, IXViewerFactory xViewerFactory) throws XViewerException {
		this.xViewer = xViewer;
		_factory = xViewerFactory;
		CustomizeData start = null;
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		if (customizations != null) {
			try {
				start = customizations.getUserDefaultCustData();
			}
			catch (XViewerException e) {
				XViewerLog.log(CustomizeManager.class, Level.WARNING, "Unable to read the default customization", e);
			}
		}
		if (start == null) {
			start = _factory.getDefaultTableCustomizeData();
		}
		resolveColumns(start);
		currentCustData = start;
	}

	public CustomizeData getCurrentCustomization() {
		return currentCustData;
	}

	public CustomizeData getTableDefaultCustData() {
		return _factory.getDefaultTableCustomizeData();
	}

	/**
	 * The saved customizations of the factory's store, or none when it has no store.
	 */
	public List<CustomizeData> getSavedCustDatas() throws XViewerException {
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		if (customizations == null) {
			return new ArrayList<CustomizeData>();
		}
		return customizations.getSavedCustDatas();
	}

	/**
	 * Makes the given customization the current one and rebuilds the viewer's columns, sorting
	 * and filters from it.
	 */
	public void loadCustomization(CustomizeData customizations) {
		loading = true;
		try {
			resolveColumns(customizations);
			currentCustData = customizations;
			xViewer.updateFromCustomization();
		}
		finally {
			loading = false;
		}
	}

	/**
	 * A new customization of the factory's kind holding what the viewer shows now (the widths
	 * the user dragged the columns to are kept in the current customization as they change).
	 */
	public CustomizeData generateCustDataFromTable() {
		CustomizeData data = _factory.createCustomizeData();
		data.setName(currentCustData.getName());
		data.setGuid(currentCustData.getGuid());
		data.setNameSpace(currentCustData.getNameSpace());
		data.importDataFrom(currentCustData);
		return data;
	}

	/**
	 * Saves the customization in the factory's store and tells the listeners.
	 */
	public void saveCustomization(CustomizeData custom_data) throws Exception {
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		if (customizations == null || !customizations.isCustomizationPersistAvailable()) {
			throw new XViewerException("Customizations of this table can not be saved");
		}
		customizations.saveCustomization(custom_data);
		for (Object listener : _listeners.getListeners()) {
			((CustomizeManagerListener) listener).customizationSaved(custom_data);
		}
	}

	/**
	 * Deletes the customization from the factory's store and tells the listeners.
	 */
	public void deleteCustomization(CustomizeData custom_data) throws Exception {
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		if (customizations == null) {
			return;
		}
		customizations.deleteCustomization(custom_data);
		for (Object listener : _listeners.getListeners()) {
			((CustomizeManagerListener) listener).customizationRemoved(custom_data);
		}
	}

	public boolean isCustomizationUserDefault(CustomizeData custom_data) throws XViewerException {
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		return customizations != null && customizations.isCustomizationUserDefault(custom_data);
	}

	/**
	 * Makes the customization the one a new viewer starts with, or no longer.
	 */
	public void setUserDefaultCustData(CustomizeData custom_data, boolean set) throws Exception {
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		if (customizations != null) {
			customizations.setUserDefaultCustData(custom_data, set);
		}
	}

	public boolean isCustomizationPersistAvailable() {
		IXViewerCustomizations customizations = _factory.getXViewerCustomizations();
		return customizations != null && customizations.isCustomizationPersistAvailable();
	}

	/**
	 * Opens the viewer's customize dialog.
	 */
	public void handleTableCustomization() {
		xViewer.createCustomizeDialog().open();
	}

	public void addCustomizeManagerListener(CustomizeManagerListener listener) {
		_listeners.add(listener);
	}

	/**
	 * All columns of the current customization, shown or not, in display order.
	 */
	public List<XViewerColumn> getCurrentTableColumns() {
		return currentCustData.getColumnData().getColumns();
	}

	public XViewerColumn getCurrentTableColumn(String id) {
		return currentCustData.getColumnData().getXColumn(id);
	}

	/**
	 * The index of the column among the viewer's tree columns, or -1 when it isn't shown.
	 */
	public int getColumnNumFromXViewerColumn(XViewerColumn xCol) {
		return xViewer.getShownColumns().indexOf(xCol);
	}

	public ColumnFilterData getColumnFilterData() {
		return currentCustData.getColumnFilterData();
	}

	/**
	 * A stored customization keeps only plain column values, and may lack columns registered
	 * since it was saved: each column gets back the comparator of its registered column, and each
	 * registered column it lacks is appended, hidden.
	 */
	private void resolveColumns(CustomizeData data) {
		List<XViewerColumn> columns = data.getColumnData().getColumns();
		for (XViewerColumn column : columns) {
			XViewerColumn registered = _factory.getDefaultXViewerColumn(column.getId());
			if (column.getComparator() == null && registered != null) {
				column.setComparator(registered.getComparator());
			}
		}
		for (XViewerColumn registered : _factory.getDefaultTableCustomizeData().getColumnData().getColumns()) {
			if (!columns.contains(registered)) {
				registered.setShow(false);
				columns.add(registered);
			}
		}
	}

	protected final XViewer xViewer;
	protected CustomizeData currentCustData;
	/**
	 * True while a customization is being applied, so that the column changes this makes are not
	 * taken as the user's.
	 */
	protected boolean loading = false;
	private final IXViewerFactory _factory;
	private final ListenerList<CustomizeManagerListener> _listeners = new ListenerList<CustomizeManagerListener>();
}
