/*
 * Builds the checkbox table of engines for the engines view and reacts to check toggles by
 * enabling or disabling the engine on a background thread. While that work runs the row is grayed,
 * and a grayed row ignores further toggles by restoring its check mark from the data provider.
 * Results return to the UI thread through asyncExec, which reports failures and asks the view to
 * update its button states. A display timer refreshes the viewer after 4 seconds and then every 10
 * seconds until the control is disposed.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.util.Debug;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.util.DetailedError;

import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

/**
 *  Table handler for engine view.
 *  This is a data-provider (used by another class through encapsulation).
 */
public class EngineTable
{        
    /**
     * Constructor 
     */
    EngineTable(final EnginesView view)
    {
        _view = view;
        // _provider is set by its field initializer before this constructor body runs, so the
        // TableManager receives a non-null listener here.
        _table_manager = new TableManager(_provider);
        _table_manager.excludeBaseStyle(SWT.VIRTUAL);
        _table_manager.setCheckboxStyle(true);
        _table_manager.setSettingsKey("EnginesView.SETTINGS");
    }

    /**
     *  Create a table, set up all properties and listeners.
     */
    public Table createTable(final Composite parent)
    {
        final Table t = _table_manager.createTable(parent, EngineTableProvider.createColumnData(parent), 2, false);
        final CheckboxTableViewer viewer = getViewer();
        viewer.setColumnProperties(EngineTableProvider.COLUMN_PROPERTIES);
        viewer.addCheckStateListener(new ICheckStateListener() { public void checkStateChanged(CheckStateChangedEvent event)
        {
            final Object element = event.getElement();
            final CheckboxTableViewer viewer = getViewer();
            // A grayed row is mid-operation: instead of starting another thread, the toggle is
            // undone by resetting the check mark to what the data provider reports as the engine's
            // enabled state.
            if (viewer.getGrayed(element))
            {
                // We're in the middle of an operation, canceled out if the engine isn't in the right state
                viewer.setChecked(element, _provider.getDataProvider().isEngineEnabled(element));
                return;
            }
            
            final EngineConfiguration config = (EngineConfiguration)element;
            final boolean enable = event.getChecked();
            
            // Gray out the element while it is being enabled or disabled.
            viewer.setGrayed(config, true);
            // The enable or disable call runs off the UI thread so the display is not blocked;
            // every widget access afterwards goes through asyncExec because SWT widgets may only
            // be touched on the UI thread.
            new Thread(new Runnable() { public void run()
            {
                try
                {
                    if (enable) config.enable();
                    else config.disable();
                    // Auto-enable is stored only when enable or disable returned without throwing;
                    // on failure the row is unchecked and a connection error is shown in the
                    // table's shell instead.
                    config.setAutoEnable(enable);
                }
                catch (final Exception e)
                {
                    Debug.log.out("EngineTable.checkStateChanged()$run()", e);
                    getDisplay().asyncExec(new Runnable() { public void run()
                    {
                        getViewer().setChecked(config, false);
                        DetailedError err = EnginesView.connectionError(e, config.getEngineName());
                        EnginesView.submitError(getViewer().getControl().getShell(), err);
                    }});
                }
                
                // Being outside the try, this runs after both success and failure, so the row is
                // always un-grayed unless a test is running, and the view's buttons are
                // re-evaluated.
                getDisplay().asyncExec(new Runnable() { public void run()
                {
                    // Keep the element grayed while a test is running.
                    getViewer().setGrayed(config, EngineConfigurationManager.INSTANCE.getPlaybackManager().isTesting());
                                    
                    // Make sure the view reflects this.
                    _view.updateSelectionModifiers();
                }});
            }}).start();
        }});
        
        // Refresh the table periodically to update ping and engine state
        parent.getDisplay().timerExec(4000, new Runnable() { public void run()
        {
            // Cancel refresh on disposed
            if (_table_manager.getViewer().getControl().isDisposed()) return;
            // Re-reads every row's labels and colours so ping and state columns stay current; the
            // rescheduled runnable is this same instance.
            _table_manager.getViewer().refresh();
            // Update at larger intervals
            parent.getDisplay().timerExec(10000, this);
        }});
        return t;
    }
    
    CheckboxTableViewer getViewer()
    {
        return (CheckboxTableViewer)_table_manager.getViewer();
    }
    
    Display getDisplay()
    {
        return _table_manager.getViewer().getControl().getDisplay();
    }
    
    void removeSelectedEngines()
    {
        // Every selected element is treated as an EngineConfiguration; toArray throws
        // ArrayStoreException if any selected element is another type, and the data provider
        // decides how removal proceeds.
        final List<?> configlist = ((IStructuredSelection)_table_manager.getViewer().getSelection()).toList();
        final EngineConfiguration[] configs = configlist.toArray(new EngineConfiguration[configlist.size()]);
        _provider.getDataProvider().removeEngine(_view, configs);
    }
    
    protected TableManager _table_manager;
    /**
     * Its data provider stays null until setDataProvider is called, so the table needs one before
     * it asks for elements.
     */
    final EngineTableProvider _provider = new EngineTableProvider(this);
    final EnginesView _view;
}
