/*
 * Builds one capture-group row: a number label, a read-only combo with three modes, and a stack
 * that shows either a variable-name text field or a data-source field with an edit button. The
 * mode lives only in the combo's selection index: setCaptureGroupMode writes it and switches the
 * stack's top control, and getCaptureGroupMode reads it back. Setters that fill values raise
 * _is_modify_region, so the Modify events they cause are kept from outside listeners. The stack
 * composite must exist before the inner SelectableDatasourceField is built, because that field
 * adds its body to it.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditDialog;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CaptureGroupEditBox {
    /**
     * True only while a setter changes a text field, so the filter listener in addListener can
     * drop those Modify events.
     */
    private boolean _is_modify_region = false;
    public static enum CaptureGroupMode {
        STORE_USER_STATE_VARIABLE,
        MATCH_DATASOURCE,
        DONOT_USE
    }
    public CaptureGroupEditBox(Composite parent, int index, Repository repo, HTTPTestCase testcase) {
        _repository = repo;
        _testcase = testcase;
        _parent = new Composite(parent, SWT.NONE);
        _parent.setLayout(new GridLayout(4, false));
        Label number = new Label(_parent, SWT.NONE);
        // The index is shown as given, so index 0 gives the label "0.".
        number.setText(Long.toString(index) + ".");
        number.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        _combo = new Combo(_parent, SWT.READ_ONLY);
        _combo.add(TextFactory.getText("CaptureGroupEditPane.store_to_user_state_variable"));
        _combo.add(TextFactory.getText("CaptureGroupEditPane.match_against_data_source"));
        _combo.add(TextFactory.getText("CaptureGroupEditPane.unused"));
        _combo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateCaptureGroupMode();
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        _stack = new Composite(_parent, SWT.NONE);
        _stack.setLayout(new StackLayout());
        _stack.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // fill the stack, and set the showing control to the one that's selected by default
        _user_state_variable_box = new Composite(_stack, SWT.NONE);
        _user_state_variable_box.setLayout(new GridLayout(1, false));
        _user_state_variable_name = new Text(_user_state_variable_box, SWT.BORDER);
        _user_state_variable_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null prompt adds no label; required=true adds the UNCONFIGURED attribute to the
        // dialog's entry list.
        _edit_datasource = new SelectableDatasourceField(null, true);
        // Seeds the field with a user-state source, so getDataSource returns a non-null value in
        // match mode before the user picks one.
        _edit_datasource.setDatasource(new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), ""));
        // Also selects combo index 0, so getCaptureGroupMode does not start in its fallback
        // branch.
        setCaptureGroupMode(CaptureGroupMode.STORE_USER_STATE_VARIABLE);
    }
    public void setCaptureGroupMode(CaptureGroupMode cgm) {
        // DONOT_USE hides the stack, but the variable box is still set as top control so the
        // StackLayout always has one.
        _stack.setVisible(cgm != CaptureGroupMode.DONOT_USE);
        switch (cgm) {
        case STORE_USER_STATE_VARIABLE:
            _combo.select(0);
            ((StackLayout)_stack.getLayout()).topControl = _user_state_variable_box;
            break;
        case MATCH_DATASOURCE:
            _combo.select(1);
            ((StackLayout)_stack.getLayout()).topControl = _edit_datasource._body;
            break;
        case DONOT_USE:
            _combo.select(2);
            ((StackLayout)_stack.getLayout()).topControl = _user_state_variable_box;
            break;
        }
        // Re-applied on every mode change because whether the combo is enabled depends on the new
        // selection index.
        setCanRemoveStoreToUserStateVariableItem(_can_remove_user_variable);
        // Both layouts are redone so the new top control and the stack's visibility show at once.
        _stack.layout();
        _parent.layout();
    }
    /**
     * Runs on combo selection: the new index is turned into a mode and pushed back, which switches
     * the stack to match it.
     */
    private void updateCaptureGroupMode() {
        setCaptureGroupMode(getCaptureGroupMode());
    }
    public CaptureGroupMode getCaptureGroupMode() {
        switch (_combo.getSelectionIndex()) {
        case 0: return CaptureGroupMode.STORE_USER_STATE_VARIABLE;
        case 1: return CaptureGroupMode.MATCH_DATASOURCE;
        case 2: return CaptureGroupMode.DONOT_USE;
        default:
            // An index outside 0 to 2, such as -1 when nothing is selected, is logged and treated
            // as store mode.
            Debug.log.out("CaptureGroupEditBox: no case statement");
            return CaptureGroupMode.STORE_USER_STATE_VARIABLE;
        }
    }
    /**
     * Always switches to store mode first, and skips setText when the text is already equal; the
     * finally block clears the flag even if setText throws.
     */
    public void setUserStateVariableName(String s) {
        setCaptureGroupMode(CaptureGroupMode.STORE_USER_STATE_VARIABLE);
        try {
            _is_modify_region = true;
            if (!_user_state_variable_name.getText().equals(s)) {
                _user_state_variable_name.setText(s);
            }
        }
        finally {
            _is_modify_region = false;
        }
    }
    /**
     * Always switches to match mode; the flag hides the Modify event that the inner setDatasource
     * causes through setText.
     */
    public void setDatasource(DataSource ds) {
        setCaptureGroupMode(CaptureGroupMode.MATCH_DATASOURCE);
        try {
            _is_modify_region = true;
            _edit_datasource.setDatasource(ds);
        }
        finally {
            _is_modify_region = false;
        }
    }
    /**
     * Null in any other mode, so callers must check the mode or handle null.
     */
    public String getUserStateVariableName() {
        if (getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE)
            return _user_state_variable_name.getText();
        return null;
    }
    /**
     * Reads the inner field's source directly; null unless in match mode.
     */
    public DataSource getDataSource() {
        if (getCaptureGroupMode() == CaptureGroupMode.MATCH_DATASOURCE)
            return _edit_datasource._source;
        return null;
    }
    public Control getControl() {
        return _parent;
    }
    /**
     * Combo selections reach the listener unfiltered; Modify events from both text fields pass
     * through the filter, so only user edits and dialog results get through.
     */
    public void addListener(final Listener listener) {
        Listener modify_listener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (!_is_modify_region)
                    listener.handleEvent(event);
            }
        };
        _combo.addListener(SWT.Selection, listener);
        _user_state_variable_name.addListener(SWT.Modify, modify_listener);
        _edit_datasource._text.addListener(SWT.Modify, modify_listener);
    }
    /**
     * The combo is disabled only when removal is not allowed and the selection is index 0 (store)
     * or none: false with index 0 disables it, false with index 1 leaves it enabled.
     */
    public void setCanRemoveStoreToUserStateVariableItem(boolean can_remove_user_variable) {
        _can_remove_user_variable = can_remove_user_variable;
        _combo.setEnabled(_can_remove_user_variable || _combo.getSelectionIndex() == 1 || _combo.getSelectionIndex() == 2);
    }
    /**
     * Starts true so a lone box can change its mode freely until the editor recounts.
     */
    private boolean _can_remove_user_variable = true;
    /**
     * Holds the chosen source in a non-editable text and lets it change only through the edit
     * dialog; it uses the outer _stack, _repository and _testcase.
     */
    private class SelectableDatasourceField {
        SelectableDatasourceField(String prompt, boolean required) {
            // Parented to the stack so it can be the StackLayout's top control.
            _body = new Composite(_stack, SWT.NONE);
            _body.setLayout(new GridLayout(3, false));
            _body.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            _required = required;
            if (prompt != null) {
                Label label = new Label(_body, SWT.NONE);
                label.setText(TextFactory.getText(prompt));
                label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
            }
            _text = new Text(_body, SWT.BORDER);
            // Not editable, so the text changes only through setDatasource.
            _text.setEditable(false);
            _text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
            Button button = new Button(_body, SWT.PUSH);
            button.setImage(WPImageCache.getInstance().getImage("edit.gif"));
            button.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    DatasourceEditorInitializationContext context = new DatasourceEditorInitializationContext(
                            _repository, _testcase,
                            DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.SIMPLE,
                                    DataSourceEditorEntry.Attribute.USER_STATE,
                                    (_required ? DataSourceEditorEntry.Attribute.UNCONFIGURED : null)
                                    ),
                            false);
                    // The dialog opens on the current source.
                    DatasourceEditDialog dialog = new DatasourceEditDialog(((Control)e.widget).getShell(), context, _source);
                    // Null is an accepted result; setDatasource then blanks the text.
                    dialog.setNullSourceOk(true);
                    dialog.setBlockOnOpen(true);
                    // Cancel leaves the source unchanged. On OK this calls the inner
                    // setDatasource, outside any modify region, so the resulting Modify event
                    // reaches listeners.
                    if (dialog.open() == Window.OK) {
                        setDatasource(dialog.getDataSource());
                    }
                }
            });
        }
        /**
         * Keeps the source and its displayed text in step; null clears the text.
         */
        public void setDatasource(DataSource source) {
            _source = source;
            if (source != null) {
                _text.setText(source.toString());
            }
            else {
                _text.setText("");
            }
        }
        public DataSource getDatasource() {
            return _source;
        }
        private final Composite _body;
        private final boolean _required;
        private final Text _text;
        private DataSource _source;
    }
    private final Composite _parent;
    private final Composite _stack;
    private final Combo _combo;
    private final Text _user_state_variable_name;
    private final SelectableDatasourceField _edit_datasource;
    private final Composite _user_state_variable_box;
    /**
     * Passed to the edit dialog's context.
     */
    private Repository _repository;
    private HTTPTestCase _testcase;
}
