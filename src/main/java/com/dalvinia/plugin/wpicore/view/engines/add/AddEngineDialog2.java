/*
 * Shows one selection viewer per factory, stacked vertically, and tracks which one is current. The
 * OK press goes to that viewer. The viewer later calls engineAdditionCompleted with the added
 * engines, and only that call stores the results for getResults and closes the dialog. While a
 * viewer works it can lock the buttons and dialog area through setModifiable.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.util.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog for adding engines to the global configuration. This dialog has
 * functionality to add all the types of engines available in the LoadTest
 * framework.
 */
public class AddEngineDialog2 extends WpiTitleAreaDialog {

    /**
     * One factory per viewer; the array order is the top-to-bottom order of the viewers.
     */
    private final AddEngineTypeFactory[] _factories;
    /**
     * Index of the viewer selected at start; an index outside the array leaves no viewer selected
     * and OK disabled.
     */
    private final int _default_factory_index;

    AddEngineSelection[] _selection_viewers;
    /**
     * Last viewer the user switched to; null until one is chosen, and OK is enabled only while it
     * is non-null.
     */
    AddEngineSelection _current_selection;
    /**
     * Null until a viewer reports completed engines.
     */
    private EngineConfiguration[] _results;

    /**
     * Create a new Add Engine Dialog (version 2).
     * <p>
     * The engines added through this dialog are available from
     * {@link #getResults()} once it has been closed with OK.
     */
    public AddEngineDialog2(Shell shell, AddEngineTypeFactory factory) {
        // A single factory becomes the default selection at index 0.
        this(shell, new AddEngineTypeFactory[] {factory}, 0);
    }

    public AddEngineDialog2(Shell shell, AddEngineTypeFactory[] factories,
        final int default_factory) {
        super(shell, "c.w.p.w.v.e.a.AddEngineDialog2");
        _factories = factories;
        _default_factory_index = default_factory;
        setShellStyle(getShellStyle());
        setDefaultFormTitle(TextFactory.getText("AddEngine.title"));
        setDefaultWindowTitle(TextFactory.getText("AddEngine.title_bar"));
        setDefaultMessage(TextFactory.getText("AddEngine.message"));
    }

    @Override
    protected Control createDialogAreaControl(Composite parent) {
        // Wraps the content in a FormLayout composite so each viewer can attach below the bottom
        // control of the one before it.
        parent = new Composite(parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        parent.setLayout(layout);

        // Requirement for handling the selection of the engine types
        final SelectionListener listener = new SelectionAdapter() {
            // SWT radio groups send selection events to both the deselected and the newly selected
            // button. The check against _current_selection lets only a real switch cancel the
            // previous viewer and reset the message.
            public void widgetSelected(SelectionEvent e) {
                for (AddEngineSelection aes : _selection_viewers) {
                    aes.updateSelectedState();
                    // We can assume a selection changed
                    if (aes.isSelected() && (aes != _current_selection)) {
                        if (_current_selection != null) {
                            _current_selection.performCancel();
                            restoreDefaultMessage();
                        }
                        _current_selection = aes;
                    }
                }
                setOkEnabled(_current_selection != null);
            }
        };

        _selection_viewers = new AddEngineSelection[_factories.length];
        Control bot_ctrl = null;
        for (int i = 0; i < _factories.length; i++) {
            AddEngineSelection aes = _factories[i].createSelectionViewer(parent);
            _selection_viewers[i] = aes;
            // The first viewer attaches to the top of the composite and each later one goes under
            // the previous bottom control. For a remote viewer that control is its host/port
            // panel, so the next radio sits below the fields.
            aes.setTopAttachment(bot_ctrl == null ? new FormAttachment(0, 0)
                : new FormAttachment(bot_ctrl));
            bot_ctrl = aes.getBottomControl();
            aes.addSelectionChangedListener(listener);
            // setSelected also refreshes each viewer's enabled state, so viewers that are not the
            // default start with their inputs disabled.
            aes.setSelected(i == _default_factory_index);
        }
        // Marks the default viewer as current only when its index passes the bounds check against
        // 0 and the last index.
        if (Utils.checkBoundries(0, _default_factory_index, _selection_viewers.length - 1)) {
            _current_selection = _selection_viewers[_default_factory_index];
        }
        return parent;
    }

    @Override
    protected void okPressed() {
        // Does not close the dialog. The current viewer, non-null because OK is only enabled then,
        // does the work and later calls engineAdditionCompleted.
        _current_selection.beginEngineConnection(this);
    }

    void setModifiable(boolean enabled) {
        getButton(IDialogConstants.OK_ID).setEnabled(enabled);
        getButton(IDialogConstants.CANCEL_ID).setEnabled(enabled);
        getDialogArea().setEnabled(enabled);
    }

    /**
     * Calls super.okPressed to close the dialog, skipping the override above so no second
     * connection starts.
     */
    void engineAdditionCompleted(EngineConfiguration... engines) {
        _results = engines;
        super.okPressed();
    }

    public EngineConfiguration[] getResults() {
        return _results;
    }

    @Override
    protected void setInitialButtonState() {
        // Matches the OK state to whether a default viewer was selected in
        // createDialogAreaControl.
        setOkEnabled(_current_selection != null);
    }

    @Override
    protected void restoreDefaultMessage() {
        // Overridden here so that classes in this package, such as RemoteEngineSelection, can call
        // it; the superclass lives in another package.
        super.restoreDefaultMessage();
    }
}
