/*
 * Adds a group of radio buttons, one per key suffix given to the constructor, below the page text,
 * and tracks which option is chosen. Button texts, selected index, disabled options and selection
 * listeners can all be set before the controls exist. They are held in fields and applied when
 * either the toolkit or the plain control path builds the buttons. After that, setters act on the
 * buttons directly. The page is marked complete on the first user selection of any button.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Toggle-button variant of {@link PlainTextWizardPage}.
 * This displays a group of radio buttons with the descriptive text,
 * and keeps track of which option is selected.
 */

public class ToggleWizardPage extends PlainTextWizardPage
{
    /**
     * Button texts start empty, so buttons built before configureText have blank labels; zero
     * suffixes give an empty group.
     */
    public ToggleWizardPage(String name, FormToolkitCreator toolkit_creator, String... toggle_key_suffixes)
    {
        super(name, toolkit_creator);
        _toggle_suffixes = toggle_key_suffixes;
        _toggle_text = new String[_toggle_suffixes.length];
        Arrays.fill(_toggle_text, "");
    }

    @Override
    public void configureText(String prefix, Object[] title_params, Object[] description_params,
                              Object[] message_params, Object[] wiz_text_params)
    {
        super.configureText(prefix, title_params, description_params, message_params, wiz_text_params);

        _toggle_title_text = TextFactory.getText(prefix + ".toggle_title");
        if (_toggle_group != null)
            _toggle_group.setText(_toggle_title_text);

        // Keys join prefix and suffix with no dot, so prefix "p" and suffix ".opt1" read "p.opt1".
        // Each button is relabelled if it already exists.
        for (int btn_idx = _toggle_suffixes.length - 1; btn_idx >= 0; --btn_idx)
        {
            _toggle_text[btn_idx] = TextFactory.getText(prefix + _toggle_suffixes[btn_idx]);
            Button btn = null;
            if (_toggles != null)
                btn = _toggles[btn_idx];
            if (btn != null)
                btn.setText(_toggle_text[btn_idx]);
        }

    }

    @Override
    protected Form createToolkitControl(Composite parent)
    {
        // The super call builds the form and its FormText, so the group lands in the same body
        // below the text.
        Form form = super.createToolkitControl(parent);

        parent = form.getBody();
        FormToolkit toolkit = _toolkit_creator.getToolkit();
        createToggleGroup(parent);
        toolkit.adapt(_toggle_group);

        _toggles = new Button[_toggle_text.length];
        for (int idx = 0; idx < _toggles.length; ++idx)
        {
            Button btn = toolkit.createButton(_toggle_group, _toggle_text[idx], SWT.RADIO);
            _toggles[idx] = btn;
            initButtonState(idx);
        }
        attachCompletionListeners();

        return form;
    }

    private void createToggleGroup(Composite parent)
    {
        _toggle_group = new Group(parent, SWT.NONE);
        _toggle_group.setText(_toggle_title_text);
        // The vertical RowLayout stacks the buttons; TableWrapData matches the parent's
        // TableWrapLayout.
        _toggle_group.setLayout(new RowLayout(SWT.VERTICAL));
        _toggle_group.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL));
    }

    private void initButtonState(int idx)
    {
        Button btn = _toggles[idx];
        btn.setEnabled(!_toggle_disabled.get(idx));
        // With the default _selected_option of 0, the first button starts selected.
        btn.setSelection(idx == _selected_option);
    }

    @Override
    protected Control createPlainControl(Composite parent)
    {
        // Label and group share a TableWrapLayout composite, so the label gets TableWrapData and
        // suggestTextHeight can resize it.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new TableWrapLayout());

        Control toptext = super.createPlainControl(parent);
        createTextWrapData(toptext, _suggested_height);

        createToggleGroup(parent);
        _toggles = new Button[_toggle_text.length];
        for (int idx = 0; idx < _toggles.length; ++idx)
        {
            Button btn = new Button(_toggle_group, SWT.RADIO);
            btn.setText(_toggle_text[idx]);
            _toggles[idx] = btn;
            initButtonState(idx);
        }
        attachCompletionListeners();

        return parent;
    }

    /**
     * Before creation this returns the stored index; after, it returns the first selected button,
     * or -1 when none is selected.
     */
    public int getSelectedToggleOption()
    {
        if (_toggles == null)
            return _selected_option;
        for (int idx = 0; idx < _toggles.length; ++idx)
        {
            if (_toggles[idx].getSelection())
                return idx;
        }
        return -1;
    }
    /**
     * An index outside the button range, such as -1, deselects every button.
     */
    public void setSelectedToggleOption(int option)
    {
        _selected_option = option;
        if (_toggles == null)
            return;
        for (int idx = 0; idx < _toggles.length; ++idx)
            _toggles[idx].setSelection(idx == option);
    }

    public void setToggleOptionEnabled(int option, boolean enable)
    {
        // A set bit means disabled, so every option starts enabled. A negative option throws, and
        // so does an option past the created buttons.
        _toggle_disabled.set(option, !enable);
        Button btn = null;
        if (_toggles != null)
            btn = _toggles[option];
        if (btn != null)
            btn.setEnabled(enable);
    }

    /**
     * Before the buttons exist, listeners are queued and attached later by
     * attachCompletionListeners.
     */
    public void addSelectionListener(SelectionListener listener)
    {
        if (_toggles != null)
            attachSelectionListener(listener);
        else
        {
            if (_listeners == null)
                _listeners = new ArrayList<SelectionListener>(2);
            _listeners.add(listener);
        }
    }
    public void removeSelectionListener(SelectionListener listener)
    {
        if (_toggles != null)
        {
            for (Button btn : _toggles)
                btn.removeSelectionListener(listener);
        }
        else if (_listeners != null)
            _listeners.remove(listener);
    }
    private void attachSelectionListener(SelectionListener listener)
    {
        for (Button btn : _toggles)
            btn.addSelectionListener(listener);
    }
    private void attachCompletionListeners()
    {
        // add a listener that sets the page complete when any option selected
        attachSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                setPageComplete(true);
                // Removing itself from every button makes the completion step run only once.
                removeSelectionListener(this);
            }
        });
        if (_listeners != null)
        {
            for (SelectionListener sl : _listeners)
                attachSelectionListener(sl);
            // Dropping the queue sends later adds straight to the buttons.
            _listeners = null;
        }
    }

    private Collection<SelectionListener> _listeners = null;
    private final String[] _toggle_suffixes;
    private Group _toggle_group = null;
    private String _toggle_title_text = "";
    private final String[] _toggle_text;
    private Button[] _toggles = null;
    private int _selected_option = 0;
    /**
     * One bit per option index, kept so that buttons created later start in the right state.
     */
    private final BitSet _toggle_disabled = new BitSet();
}
