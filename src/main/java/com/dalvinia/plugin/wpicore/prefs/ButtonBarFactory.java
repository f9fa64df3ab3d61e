package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.ControlSelectionEnabler;
import com.dalvinia.swt.helpers.SetEditorTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One stop shopping for creating consistent buttons on bars.
 */
public class ButtonBarFactory
{
    private String _type;

    private SetEditorTable _editor;

    private Composite _parent;

    @SuppressWarnings("unused")
    private boolean _add_auto_edit;

    /**
     * Everything is usually dependent on knowing the type, i.e. Proxy, Basic
     * Authentication, Recording rule, etc.
     * 
     * @param type
     */
    public void setType(String type)
    {
        _type = type;
    }

    public String getType()
    {
        return _type;
    }

    public SetEditorTable getEditableList()
    {
        return _editor;
    }

    public void setEditableList(SetEditorTable list)
    {
        _editor = list;
    }

    public Composite getParent()
    {
        return _parent;
    }

    protected void setParent(Composite p)
    {
        _parent = p;
    }

    /**
     * Creates a button bar with buttons like add and remove. The remove button
     * is automatically disabled when appropriate and registers listeners to do
     * that.
     * 
     * @param parent
     * @return the new button bar
     */
    public Control createButtonBar(Composite parent)
    {
        // The argument is replaced by a new bar composite, which becomes the parent for every
        // button created afterwards.
        parent = new Composite(parent, SWT.NONE);
        this.setParent(parent);
        RowLayout layout = new RowLayout(SWT.VERTICAL);
        layout.fill = true;
        parent.setLayout(layout);
        // setType and setEditableList must already have been called, because the buttons read them
        // at creation time.
        createButtons();
        return parent;
    }

    /**
     * Separate out button creation so it can be overridden as needed.
     */
    public void createButtons()
    {
        createAddButton();
        createRemoveButton();
    }

    /**
     * Create the add button.
     * 
     * @return the add button
     */
    public Button createAddButton()
    {
        return createAddButton(getParent(), getEditableList(), getType());
    }

    /**
     * The list and type are passed in here and captured by the listener. Calling setEditableList
     * or setType later does not change buttons that already exist.
     */
    private static Button createAddButton(Composite parent, final SetEditorTable list, String type)
    {
        Button b = new Button(parent, SWT.PUSH);
        // The type is passed as the argument that fills the button label text.
        b.setText(TextFactory.getText("ButtonBarFactory.add", new Object[]
        { type }));
        b.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent evt)
            {
                list.createNewRow();
            }
        });

        return b;
    }

    /**
     * Create the remove button. This is for managed lists such as
     * SetEditorTable. Assumes that the parent is set in advance.
     * 
     * @return the remove button.
     */
    public Button createRemoveButton()
    {
        SetEditorTable editor = getEditableList();
        Button button = createRemoveButton(getParent(), editor, getType());
        // This fails if no editable list has been set. Attaching to the editor's viewer ties the
        // button's enabled state to that table's selection.
        createRemovableListener(button).attachTo(editor._table_manager.getViewer());
        return button;
    }

    /**
     * Create the listener that enables the remove button depending on the
     * selection.
     */
    protected ControlSelectionEnabler createRemovableListener(Button target)
    {
        return (new ControlSelectionEnabler(target));
    }

    private static Button createRemoveButton(Composite parent, final SetEditorTable list, String type)
    {
        Button b = new Button(parent, SWT.PUSH);
        b.setText(TextFactory.getText("ButtonBarFactory.remove", new Object[]
        { type }));
        b.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent evt)
            {
                list.removeSelection();
            }
        });
        return b;
    }
}
