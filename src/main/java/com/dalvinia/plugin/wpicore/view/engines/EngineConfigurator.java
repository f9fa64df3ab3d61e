/*
 * Enables a button only while exactly one enabled engine is selected, and on click opens the IP
 * aliasing dialog for that engine in the button's shell.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.plugin.wpicore.prefs.ipaliasing.IPAliasingConfigurationDialog;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 *  Configures engines (enables editing)
 */
class EngineConfigurator extends EngineSelectionHelper
{
    public EngineConfigurator(Button button, EngineTable table)
    {
        super(button, table);
    }

    protected boolean canOperateOnSelection()
    {
        StructuredSelection selection = getSelection();
        // The first element is cast without a type check, so the table's elements must be
        // EngineConfiguration objects; an empty selection or two or more rows keep the button
        // disabled.
        if (selection.size() == 1 && ((EngineConfiguration)selection.getFirstElement()).isEnabled()) return true; 
        return false;
    }

    public void widgetSelected(SelectionEvent evt)
    {
        new IPAliasingConfigurationDialog(((Control)evt.widget).getShell(), (EngineConfiguration)getSelection().getFirstElement()).open();
    }
}
