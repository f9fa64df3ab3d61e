/*
 * Pairs a datasource tree on the left with a SelectableDatasourceEditor on the right inside a
 * horizontal SashForm, and edits one root datasource through them. Picking a node in the tree
 * loads it into the editor. An edit there is substituted into the root via replaceReferences, the
 * tree is refreshed with the new root, and this editor's listeners are told. Around each
 * programmatic update it unregisters itself from the tree or editor, so its own changes are not
 * echoed back as user events.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasourceSelectionEditor extends DatasourceEditor  implements DatasourceTreeViewerListener, DatasourceEditListener, Hintable{

    public DatasourceSelectionEditor(DatasourceEditorInitializationContext initcontext, Composite parent) {
        super(initcontext, parent);
        _body = new SashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);
        _tree = new DatasourceTreeViewer(_body);
        _editor = new SelectableDatasourceEditor(new DatasourceEditorInitializationContext(initcontext, _tree), _body);
        _editor.addDatasourceEditListener(this);

        // Set the tree on the left, with a 1/3, 2/3 split

        _body.setWeights(new int[]{1,2});

        updateTreeVisibility();
    }

    @Override public Control getControl() { return _body; }

    public boolean isDirty() { return _dirty; }

    @Override public void selectionChanged(Collection<DataSource> sources) {
        DataSource current_source;
        switch(sources.size()) {
        case 0: current_source = null; break;
        case 1: current_source = CollectionUtils.first(sources); break;
        default:
            // Multi-selections are ignored, leaving the previous selection and editor contents in
            // place.
            Debug.log.out("DatasourceSelectionEditor.selectionChanged()"+" - multi-select not yet supported here!" );
            return;
        }
        _active_selection = sources;
        // Detaching while setSource runs stops the editor's own change event from reaching
        // datasourceChanged as if it were a user edit; finally re-attaches even if setSource
        // throws.
        _editor.removeDatasourceEditListener(this);
        try {
            _editor.setSource(new DatasourceSelectionContext(current_source));
        } finally {
            _editor.addDatasourceEditListener(this);
        }
    }

    @Override public void datasourceChanged(DataSource new_source) {
        if (new_source == null) {
            // A null edit is forwarded to listeners without touching the root or the tree.
            _datasource_edit_listeners.datasourceChanged(null);
            return;
        }
        DataSource old_root_source = _root_source;
        DataSourceReplacementContext replacement_context = null;

        if (old_root_source != null) {
            replacement_context = new DataSourceReplacementContext();
            // Every selected node maps to the same new source. With root R holding selected child
            // S, editing S into S' yields a root whose references to S become S'.
            for (DataSource selected : _active_selection) {
                replacement_context.substitueReplacement(selected, new_source);
            }
            _root_source = old_root_source.replaceReferences(replacement_context);
        } else {
            _root_source = new_source;
        }
        // Identity comparison: if replaceReferences returns the same root, nothing is marked
        // dirty, refreshed or fired.
        if (_root_source != old_root_source) {
            _dirty = true;
            _tree.removeDatasourceTreeListener(this);
            try {
                _tree.setRootDataSource(_root_source, replacement_context);
                // Only a freshly created root needs to be located and selected; otherwise the
                // replacement context carries the old selection over.
                if (old_root_source == null) _tree.showSource(_root_source);
            } finally {
                _tree.addDatasourceTreeListener(this);
            }

            // The edited node is now the new source, so later edits replace it instead of the
            // stale original.
            _active_selection = Collections.singleton(new_source);

            updateTreeVisibility();

            fireChangeEvent();
        }
    }

    @Override public DataSource getSource() { return _root_source; }

    @Override public void setSource(DatasourceEditorSelectionContext context) {
        _root_source = context.getSource();
        _tree.removeDatasourceTreeListener(this);
        try {
            _tree.setRootDataSource(_root_source,null);
            if (_root_source != null) {
                _tree.showSource(_root_source);
                _active_selection = Collections.singleton(_root_source);
            } else {
                _active_selection = Collections.<DataSource>emptySet();
            }
        } finally {
            _tree.addDatasourceTreeListener(this);
        }
        _editor.removeDatasourceEditListener(this);
        try {
            _editor.setSource(context);
        } finally {
            _editor.addDatasourceEditListener(this);
        }

        updateTreeVisibility();
    }

    private void updateTreeVisibility() {
        // Maximize the element that is not the tree

        Control max;
        // Compound roots keep both panes visible; any other root, including null, maximizes the
        // editor and hides the tree.
        if (_root_source instanceof CompoundDataSource) {
            max = null;
        } else {
            max =_editor.getControl();
        }
        _body.setMaximizedControl(max);

    }

    @Override public void hint(Map<String,Object> hints) { _editor.hint(hints); }

    private       Collection<DataSource> _active_selection = Collections.<DataSource>emptySet();
    private       boolean                _dirty = false;
    private       DataSource             _root_source;
    private final DatasourceTreeViewer _tree;
    private final SashForm _body;
    private final SelectableDatasourceEditor _editor;

}
