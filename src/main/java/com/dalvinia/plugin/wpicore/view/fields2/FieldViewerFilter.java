/*
 * Decides which rows of a field tree stay visible by combining per-column patterns, a field-type
 * selection and the global text pattern. update copies the type list and two flags from the
 * viewer's current field customization into fields, and select reads those copies, so update must
 * run before select. A parent row survives whenever any descendant would, because each check
 * recurses through the content provider or the element's children before judging the row itself.
 * Every active check must pass, in the order column patterns, then types, then text.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerTextFilter;

public class FieldViewerFilter extends XViewerTextFilter {

    private FieldViewer _viewer;
    private boolean _filter_by_type;
    private boolean _show_unparsed_bodies;
    private FieldType[] _types_to_show;

    public FieldViewerFilter(FieldViewer xViewer) {
        super(xViewer);

        _viewer = xViewer;
    }

    @Override
    public void update() {
        super.update();

        // A null type list becomes an empty array, which select treats as no type filter.
        _types_to_show = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().getTypes();
        if (_types_to_show == null)
            _types_to_show = new FieldType[0];

        _filter_by_type = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().isFilterByType();
        _show_unparsed_bodies = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().isShowUnparsedBodies();
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        /////////////////////////////////////////////////////////
        //  No filters enabled
        /////////////////////////////////////////////////////////
        if (textPattern == null && colIdToPattern.isEmpty() && _types_to_show.length == 0)
            return true;

        /////////////////////////////////////////////////////////
        //  Check UI filters
        /////////////////////////////////////////////////////////
        if (shouldShowNodeForColumn(element) == false)
            return false;

        //////////////////////////////////////////////////////////
        // 	Check Type filters
        //////////////////////////////////////////////////////////
        if (_types_to_show != null && _types_to_show.length > 0 && element instanceof FieldElement) {
            FieldElement fieldRow = (FieldElement) element;
            if (!showFieldByType(fieldRow))
                return false;
        }

        /////////////////////////////////////////////////////////
        //  Check text filters
        /////////////////////////////////////////////////////////
        if (textPattern == null)
            return true;

        // A row passes the text filter when the pattern is found in any shown column, either in
        // its own cell or in a descendant's cell; hidden columns are not searched.
        for (XViewerColumn xCol : xViewer.getCustomizeMgr().getCurrentTableColumns()) {
            if (xCol.isShow()) {
                int column_index = xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xCol);
                if (shouldShowNode(element, column_index, textPattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the field should be shown based on the field types designated by the user
     */
    private boolean showFieldByType(FieldElement element) {
        // If we shouldn't filter by types, show it!
        if (!_filter_by_type) {
            return true;
        }

        // Show the field if it's a type we care about
        for (FieldType type : _types_to_show) {
            // Each selected type is tried in turn, and the first match shows the row.
            if (element.getField().isType(type)) {
                return true;
            }
        }

        // Get all the children for the field
        FieldElement[] children = element.getChildren();

        // Show the message body if the user wants to see unparsed bodies and the message body has no children (indicates that it was not parsed)
        if (_show_unparsed_bodies && children.length == 0 && element.getField().isType(FieldType.MessageBody)) {
            // With unparsed bodies on, a MessageBody with no children counts as unparsed and
            // passes even when MessageBody is not a selected type.
            return true;
        }

        // If the field has no children (leaf nodes), don't show it (we don't care about it)
        if (children == null || children.length == 0) {
            return false;
        }

        // Otherwise, check if any of the children should be shown, and if so, return true
        for (FieldElement child : children) {
            // A row with no matching type of its own is shown only when some descendant passes;
            // for example, with types {Header}, a MessageBody holding one Header child passes
            // through this loop.
            if (showFieldByType(child)) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldShowNodeForColumn(Object element) {
        // The content provider must be a tree provider, or this cast throws.
        ITreeContentProvider provider = (ITreeContentProvider) xViewer.getContentProvider();

        // Children are checked first, so a row is kept whenever any descendant matches all column
        // patterns, even if the row itself does not.
        if (provider.hasChildren(element)) {
            Object[] children = provider.getChildren(element);
            for (Object child : children) {
                if (shouldShowNodeForColumn(child)) {
                    return true;
                }
            }
        }

        // A row judged on its own must find a match for every shown column that has a pattern,
        // while a null cell skips that column; for example, with patterns name=foo and
        // type=Header, a row named foo1 with type Form is rejected.
        for (String filteredColId : xViewer.getCustomizeMgr().getColumnFilterData().getColIds()) {
            XViewerColumn xCol = xViewer.getCustomizeMgr().getCurrentTableColumn(filteredColId);
            if (xCol.isShow()) {
                if(colIdToPattern.keySet().contains(xCol.getId())){
                    String cell_text = xViewer.getColumnText(element,xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xCol));
                    if (cell_text != null) {
                        matcher = colIdToPattern.get(xCol.getId()).matcher(cell_text);
                        if (matcher.find()) {
                            // continue looking
                        } else
                            return false;
                    }
                }
            }
        }

        return true;
    }

    private boolean shouldShowNode(Object element, int column_index, Pattern pattern) {
        ITreeContentProvider provider = (ITreeContentProvider) xViewer.getContentProvider();

        if (provider.hasChildren(element)) {
            Object[] children = provider.getChildren(element);
            for (Object child : children) {
                if (shouldShowNode(child, column_index, pattern)) {
                    return true;
                }
            }
        }

        String cell_text = xViewer.getColumnText(element, column_index);

        // An empty or null cell never matches, but the children have already been searched above.
        if ((cell_text == null) || (cell_text.length() <= 0)) {
            return false;
        }

        Matcher matcher = pattern.matcher(cell_text);
        // find looks for the pattern anywhere in the cell, so a partial match is enough.
        if (matcher.find()) {
            return true;
        }

        return false;
    }
}
