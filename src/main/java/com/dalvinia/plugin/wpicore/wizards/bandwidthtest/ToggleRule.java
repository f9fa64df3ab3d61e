/*
 * Wraps an SWT check box that switches a transaction rule on and off. Subclasses react to each
 * change in changeEnabled and mark transactions on screen in setVisualApproval; a user click and a
 * call to setEnabled both end in changeEnabled with the new state.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

abstract class ToggleRule
{

    protected final Button _button;
    protected final TransactionFilter _filter;
    
    public ToggleRule(Composite container, String label, TransactionFilter filter) {
        _button = new Button(container, SWT.CHECK);
        _button.setText(label);
        _button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent se) {
                // The click has already changed the box, so its current state is passed on.
                changeEnabled(isEnabled());
            }
        });
        _filter = filter;
    }
    
    public abstract void setVisualApproval(HttpTransaction txn);
    
    public boolean isEnabled() {
        return _button.getSelection();
    }
    
    public void setEnabled(boolean enabled) {
        // An unchanged state returns early, so changeEnabled never runs twice for the same state.
        // SWT's setSelection raises no selection event, so changeEnabled is called here directly.
        if (enabled == isEnabled())
            return;
        
        _button.setSelection(enabled);
        changeEnabled(enabled);
    }
    
    
    protected abstract void changeEnabled(boolean enabled);
    
    public Control getControl() {
        return _button;
    }
    
}
