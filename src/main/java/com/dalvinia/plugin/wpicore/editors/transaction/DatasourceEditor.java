package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Base for widgets that edit one DataSource. Subclasses supply the control and the source, and
 * this class relays change notifications to the registered listeners.
 */
public abstract class DatasourceEditor {

    public abstract Control getControl();

    /**
     * parent is not used here; subclasses build their control into it.
     */
    public DatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
        _init_context = context;
    }

    /**
     * SWT listener that turns any widget event into a datasource change notification.
     */
    public class DataSourceChangedByWidgetListener implements Listener {
        @Override public void handleEvent(Event event) {
            fireChangeEvent();
        }
    }

    /**
     * Initialize this datasource editor to edit the datasource referred to by this context.
     * @param selecton_context a context possibly referring to a source to edit (or nothing)
     */
    public abstract void setSource(DatasourceEditorSelectionContext selecton_context);

    public abstract DataSource getSource();

    protected void fireChangeEvent() {
        _datasource_edit_listeners.datasourceChanged(getSource());
    }

    /**
     * Returns null when valid, otherwise a message. A null source counts as invalid.
     */
    protected String isValid() {
        return
            (getSource() == null)
            ? TextFactory.getText("Invalid")
            : null;
    }

    /**
     * Shows the given datasource in the tree viewer if it can be found there;
     * otherwise pops up a dialog allowing the user to edit it. Returns the edited
     * datasource that the user selected, or null if there is no change.
     */
    protected DataSource showEditor(DataSource target) {
        // When a tree viewer is present and the target is found in it, the target is selected
        // there instead of opening a dialog, and null is returned.
        if (_init_context._tree_viewer != null) {
            if (_init_context._tree_viewer.showSource(target)) {
                return null;
            }
        }
        DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, target);
        dialog.setBlockOnOpen(true);
        // Cancelling gives null. Getting back no source, or the same instance, also counts as no
        // change.
        if(dialog.open() != Window.OK) return null;
        DataSource edited = dialog.getDataSource();
        return
            ( edited == null || edited == target )
            ? null
            : edited;
    }

    public void addDatasourceEditListener(DatasourceEditListener listener) {
        _datasource_edit_listeners.addListener(listener);
    }

    public void removeDatasourceEditListener(DatasourceEditListener listener) {
        _datasource_edit_listeners.removeListener(listener);
    }

    protected final DatasourceEditListenerDispatcher _datasource_edit_listeners = new DatasourceEditListenerDispatcher();

    protected final DatasourceEditorInitializationContext _init_context;

}
