package com.dalvinia.jface;

import com.webperfcenter.util.Debug;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Simple checked container that takes one control and one 
 * help button and lays them out horizontally.
 * 
 */
public class ContextHelpContainer
    extends Composite
{
    /**
     * Construct a ContextHelpContainer, defaulting child control vertical
     * alignment to GridData.CENTER.
     *
     * @param parent is the parent composite.
     *
     * @param help_context_id is the context help id.
     *
     * @see GridData
     */
    public ContextHelpContainer(Composite parent, String help_context_id)
    {
        this( parent, help_context_id, GridData.CENTER );
    }

    /**
     * Construct a ContextHelpContainer whose child control optionally
     * grabs excess horizontal space.
     *
     * @param parent is the parent composite.
     *
     * @param help_context_id is the context help id.
     *
     * @param child_fills_horizontally whether the child control grabs
     * excess horizontal space.
     *
     * @see GridData
     */
    public ContextHelpContainer(Composite parent, String help_context_id, boolean child_fills_horizontally)
    {
        // This delegates with CENTER alignment and then overrides the field's initializer. Because
        // of that, the default of true applies only to the other constructors.
        this(parent, help_context_id, GridData.CENTER);

        _child_fills_horizontally = child_fills_horizontally;
    }

    /**
     * Construct a ContextHelpContainer
     *
     * @param parent is the parent composite.
     *
     * @param help_context_id is the context help id.
     *
     * @param control_vertical_alignment is the vertical alignment you would
     * like applied to your control.  This depends on your content and what
     * you are attempting to accomplish.  Values can be one of:
     *  <ul>
     *  <li>GridData.CENTER (default)</li>
     *  <li>GridData.BEGINNING</li>
     *  <li>GridData.END</li>
     *  </ul>
     *
     * @see GridData
     */
    public ContextHelpContainer(
        Composite parent,
        String help_context_id,
        int control_vertical_alignment )
    {
        super(parent, SWT.NONE);

        _help_context_id = help_context_id;

        _control_vertical_alignment = control_vertical_alignment;

        // There are two columns, the wrapped control and the help button. With all spacing and
        // margins at zero, the container adds no border of its own.
        GridLayout layout = new GridLayout( 2, false );
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;

        setLayout(layout);
    }

    /**
     * The help button is added lazily. The first time the children are asked for while exactly one
     * child exists, the button is created. After that there are two children, so the branch does
     * not run again.
     */
    @Override
	public Control[]	getChildren()
    {
        Control[]	children = super.getChildren();

        if ( children.length == 1 )
        {
            Control child;

            child = children[0];

            // The child fills its cell horizontally. It grabs extra width only when
            // _child_fills_horizontally is set; otherwise the button grabs it.
            child.setLayoutData( new GridData(GridData.FILL, _control_vertical_alignment, _child_fills_horizontally, false) );

            ContextHelpButton   button;

            button = new ContextHelpButton(this, _help_context_id);

            button.setLayoutData( new GridData(GridData.BEGINNING, GridData.BEGINNING, !_child_fills_horizontally, false) );

            // The context help id is also attached to the wrapped control itself.
            PlatformUI.getWorkbench().getHelpSystem().setHelp( children[0], _help_context_id );

            // The children are read again so that the returned array includes the new button.
            children = super.getChildren();

            if ( children.length != 2 )
            {
                Debug.log.out( "ContextHelpContainer.getChildren() - unable to add help button!" );
            }
        }

        return children;
    }

    /**
     * This defaults to true for the two constructors that do not set it.
     */
    private boolean _child_fills_horizontally = true;

    private String  _help_context_id;
    private int     _control_vertical_alignment;

}
