/*
 * Builds the column set and default layout for an XViewer tree of fields, and tailors that layout
 * by namespace string. The constructor registers nine columns once. The settings object it keeps
 * then decides at call time which footer tools appear and which columns start visible.
 * getDefaultTableCustomizeData starts from the library default, applies per-column visibility from
 * the settings, then adds sorting, field-type, structure and width choices for the fields, headers
 * or field-editor namespace. Customize data, customizations and the custom menu are created fresh
 * on each call, and the menu shares the same settings object.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerFactory;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;
import org.eclipse.swt.SWT;

/**
 * Each instance serves one namespace, and the three constants below are the only namespaces that
 * receive specific defaults in getDefaultTableCustomizeData.
 */
public class FieldViewerFactory extends XViewerFactory {
    /**
     * Read at call time by the footer checks, the default customization and the custom menu, so
     * those calls see the object's current answers rather than a copy taken at construction.
     */
    private FieldViewerContext _settings;

    public static final String NAMESPACE_FIELDS_VIEW = "FieldsView";
    public static final String NAMESPACE_HEADERS_VIEW = "HeadersView";
    public static final String NAMESPACE_FIELD_EDITOR = "FieldEditor";

    public FieldViewerFactory(String namespace, FieldViewerContext settings) {
        super(namespace);

        _settings = settings;

        // The first six columns are created with show set to true and the page title, transaction
        // title and URL columns start hidden, but getDefaultTableCustomizeData later overrides
        // these flags for every id in FieldViewer.COLUMN_IDS.
        XViewerColumn[] columns = new XViewerColumn[9];
        columns[0] = new XViewerColumn("name", TextFactory.getText("Name"), 200, 4, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Name"));
        // The name column grows from 200 to 800 only when tree-only mode is on and exactly one
        // column is visible; otherwise it keeps 200.
        if (settings.isShowOnlyTree() && settings.numVisibleColumns() == 1) {
            columns[0].setWidth(800); //We're only showing the name column, so we want to get near full the table
        }
        columns[1] = new XViewerColumn("type", TextFactory.getText("Type"), 80, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Type"));
        columns[2] = new XViewerColumn("datasource", TextFactory.getText("Datasource"), 150, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Datasource"));
        columns[3] = new XViewerColumn("recorded", TextFactory.getText("Recorded_Value"), 400, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Recorded_Value"));
        columns[4] = new XViewerColumn("author", TextFactory.getText("Author"), 60, SWT.LEFT, true, XViewerColumn.SortDataType.String, false, TextFactory.getText("FieldViewer.tooltip.Author"));
        columns[5] = new XViewerColumn("timestamp", TextFactory.getText("Modified"), 100, SWT.LEFT, true, null, false, TextFactory.getText("FieldViewer.tooltip.Date")); //Null sort type so we can use a custom comparator. If we set sort data type it would override our comparator
        columns[5].setSortDataType(null);
        columns[5].setComparator(new LastChangeDateComparator());
        columns[6] = new XViewerColumn("pagetitle", TextFactory.getText("Page_Title"), 200, SWT.LEFT, false, null, false, TextFactory.getText("FieldViewer.tooltip.Page"));
        columns[7] = new XViewerColumn("txntitle", TextFactory.getText("Transaction_Title"), 200, SWT.LEFT, false, null, false, TextFactory.getText("FieldViewer.tooltip.Transaction"));
        columns[8] = new XViewerColumn("url", TextFactory.getText("URL"), 400, SWT.LEFT, false, null, false, TextFactory.getText("FieldViewer.tooltip.URL"));
        registerColumns(columns);
    }

    /**
     * The filter UI, search UI and loaded-status label all follow the same footer flag, so they
     * appear or disappear together.
     */
    @Override
    public boolean isFilterUiAvailable() {
        return _settings.showFooter();
    }

    @Override
    public boolean isHeaderBarAvailable() {
        // Unlike the footer tools, the header bar is offered whatever the settings say.
        return true;
    }

    @Override
    public boolean isSearchUiAvailable() {
        return _settings.showFooter();
    }

    @Override
    public boolean isLoadedStatusLabelAvailable() {
        return _settings.showFooter();
    }

    @Override
    public boolean isAdmin() {
        return true;
    }

    @Override
    public IXViewerCustomizations getXViewerCustomizations() {
        // A new customizations object bound to this factory is returned on each call.
        return new FieldViewerCustomizations(this);
    }


    @Override
    public CustomizeData getDefaultTableCustomizeData() {
        // The cast expects the default data to be a FieldViewerCustomizeData, which is the type
        // createCustomizeData returns; any other type would throw ClassCastException.
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)super.getDefaultTableCustomizeData();

        //General customizations
        for (String column_id : FieldViewer.COLUMN_IDS) {
            // The settings' choice replaces the constructor's show flag for each listed id, and
            // ids with no registered column are skipped by setColumnVisibility.
            setColumnVisibility(customization, column_id, _settings.isColumnVisible(column_id));
        }

        //Specific customizations
        if (getNamespace().equals(NAMESPACE_FIELDS_VIEW)) {
            customization.getSortingData().addSortingName("name");
            // The fields view lists six field kinds and keeps unparsed bodies, so a body that was
            // not broken into fields can still appear through the filter's unparsed-body rule.
            customization.getFieldData().setTypes(new FieldType[]{FieldType.QueryParameter,FieldType.FormField,FieldType.FileUpload,FieldType.UserDefined,FieldType.JSON,FieldType.XML});
            customization.getFieldData().setShowUnparsedBodies(true);
            customization.getFieldData().setStructure(FieldViewerData.FieldStructure.SHORT_HIERARCHY);
        } else if (getNamespace().equals(NAMESPACE_HEADERS_VIEW)) {
            customization.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
            // The headers view shows headers and URL path segments in a full hierarchy and adds no
            // sort column.
            customization.getFieldData().setTypes(new FieldType[]{FieldType.Header, FieldType.UrlPathSegment});

            //Make width more appropriate
            customization.getColumnData().getXColumn("name").setWidth(150);
            customization.getColumnData().getXColumn("datasource").setWidth(60);
        } else if (getNamespace().equals(NAMESPACE_FIELD_EDITOR)) {
            customization.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
            // Turning type filtering off makes FieldViewerFilter.showFieldByType pass every field,
            // and no type list is set here.
            customization.getFieldData().setFilterByType(false);
        }

        return customization;
    }

    /**
     * Looks up the column by id in the given data; an unknown id leaves the data unchanged instead
     * of failing.
     */
    public static void setColumnVisibility(FieldViewerCustomizeData customization, String id, boolean visible) {
        XViewerColumn column = customization.getColumnData().getXColumn(id);
        if (column != null) {
            column.setShow(visible);
        }
    }


    @Override
    public CustomizeData createCustomizeData() {
        // Supplies the subclass that getDefaultTableCustomizeData casts to and whose field data
        // FieldViewerFilter reads.
        return new FieldViewerCustomizeData();
    }

    @Override
    public XViewerCustomMenu getXViewerCustomMenu() {
        return new FieldViewerCustomMenu(_settings);
    }
}
