/*
 * Dialog showing a wrapped text and one radio button per option string, whose open returns the
 * chosen option's index. The radio listeners write their index into _choice, and open turns a
 * cancel into -1; ApplicationModeDialog uses that index to pick from its own option list, so both
 * lists must stay in the same order.
 */
package com.dalvinia.plugin.wpicore.product;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MultipleChoiceDialog extends Dialog {
    /**
     * Starts at 0, so pressing OK without touching any button returns the first option.
     */
    private int _choice;
    private String _title;
    private String _content;
    private String[] _options;
    
    public MultipleChoiceDialog(Shell parentShell, String title, String content, String... options) {
        super(parentShell);
        _title = title;
        _content = content;
        _options = options;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(_title);
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));
        
        Composite primary = new Composite(parent, SWT.NONE);
        primary.setLayout(new GridLayout(1, false));
        primary.setLayoutData(GridDataFactory.fillDefaults().create());
        
        Label label = new Label(primary, SWT.WRAP);
        label.setText(_content);
        
        // An empty label acts as a spacer row between the text and the buttons.
        new Label(primary, SWT.NONE);

        label.setLayoutData(GridDataFactory.fillDefaults().create());
        
        int index = 0;
        for (String option : _options) {
            // A final copy of the counter is needed inside the listener; with options "a", "b",
            // "c" the buttons store 0, 1 and 2.
            final int this_index = index;
            Button button = new Button(primary, SWT.RADIO);
            button.setAlignment(SWT.LEFT);
            button.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
            button.setText(option);
            button.addSelectionListener(new SelectionAdapter() { public void widgetSelected(SelectionEvent e) { _choice = this_index; } });
            index++;
        }

        return parent;
    }
    
    @Override
    public int open() {
        // Only Window.CANCEL maps to -1; any other return code, such as OK, yields the last
        // selected index.
        if (super.open() == Window.CANCEL) return -1;
        return _choice;
    }
}
