package com.dalvinia.plugin.wpicore.testcase;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * <p>{@link TestcaseTypeSelector} implements a UI control that allows selecting 
 * a particular test case "type". The same control can be used to either:</p>
 * <ol>
 *   <li>select the type of a test case under construction</li>
 *   <li>display the test case type of an existing test case</li>
 * </ol>
 * <p> The control is logically two areas.
 * An area at the top contains one button for each test case type. These 
 * buttons are always displayed, so the user can quickly switch between them.
 * The area below the buttons shows some details or configuration for 
 * the currently selected test case type. Different tools are responsible
 * for filling out the class-specific sub-area.</p>
 */
public class TestcaseTypeSelector
{
    
    /**
     * Builds a group with a row of radio buttons above a stacked area for per-type controls.
     */
    public TestcaseTypeSelector(Composite parent, final String label)
    {
        _control = new Group(parent, SWT.NONE);
        
        _control.setText(label);
        _control.setLayout( new GridLayout(1, false));
        /* create a buttonbar area at the top of the group */ { 
            _selector_area = new Composite( _control, SWT.NONE );
            RowLayout button_layout = new RowLayout( SWT.HORIZONTAL );
            button_layout.center = true;
            button_layout.justify = true;
            _selector_area.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
            _selector_area.setLayout( button_layout );
        } /* create a stacklayout area to hold our sub-composites */ { 
            _child_area = new Composite(_control, SWT.NONE);
            _child_area.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );
            _child_layout = new StackLayout();
            _child_area.setLayout( _child_layout );
        }
        
        // The listener must exist before the default types are added, because addType attaches it
        // to each new button.
        _button_listener = new SelectionAdapter()
        {
            // The button data carries its type and optional client control. A null control leaves
            // the stacked area empty.
            public void widgetSelected(SelectionEvent e)
            {
                if (!((Button)e.widget).getSelection())
                {
                    return;
                }
                TestcaseType type = (TestcaseType)e.widget.getData(TYPE_KEY);
                Control topctrl = (Control)e.widget.getData(CHILD_CONTROL_KEY);
                _child_layout.topControl = topctrl;
                _child_area.layout();
                fireSelectionChanged(type);
            }
        };
        
        // create selection buttons for all of the default types. a 
        // tool can always delete types and create customized ones.
        for (TestcaseType type : TestcaseType.getDefaultTypes())
        {
            addType(type);
        }
    }
    
    
    
    /**
     * Registering the same type twice throws. Buttons appear in the order types are added.
     */
    public void addType(TestcaseType type)
    {
        if (getButton(type) != null)
        {
            throw new IllegalStateException("type already registered");
        }
        
        Button typebutton = new Button( _selector_area, SWT.RADIO );
        typebutton.setText( type.getLabel() );
        typebutton.setData( TYPE_KEY, type );
        _selection_buttons.add( typebutton );
        typebutton.addSelectionListener(_button_listener);
    }
    
    
    
    /**
     * An unknown type is ignored. Any client control registered for the type is disposed along
     * with its button.
     */
    public void removeType(TestcaseType type)
    {
        Button typebutton = getButton(type);
        if (typebutton == null)
        {
            return;
        }
        Control childcontrol = (Control)typebutton.getData(CHILD_CONTROL_KEY);
        if (childcontrol != null)
        {
            childcontrol.dispose();
        }
        _selection_buttons.remove(typebutton);
        typebutton.dispose();
    }



    /**
     * Finds the selection button registered for the given type, or null.
     */
    private Button getButton(TestcaseType type)
    {
        for (Button button : _selection_buttons)
        {
            // Compares with equals, so the type passed in must not be null.
            if (type.equals(button.getData(TYPE_KEY)))
            {
                return button;
            }
        }
        return null;
    }
    
    
    /**
     * gets the currently selected testcase type.
     */
    public TestcaseType getSelection()
    {
        // Radio buttons sharing a parent are mutually exclusive, so the first selected one is the
        // only one. Returns null before any choice.
        for (Button button : _selection_buttons)
        {
            if (button.getSelection())
            {
                return (TestcaseType)button.getData(TYPE_KEY);
            }
        }
        return null;
    }
    
    
    /**
     * Gets the type selector's base control object.
     */
    public Control getControl()
    {
        return _control;
    }
    
    
    /**
     * gets the stacked composite clients fill display.
     */
    public Composite getComposite()
    {
        return _child_area;
    }
    
    
    /**
     * Registers a client UI object to display when a specific type of testcase
     * is selected for display. Because only the client control is displayed, it
     * should fill the entire area that the type selector exposes.
     */
    public void setClientControl(TestcaseType type, Control ctrl)
    {
        // The type must already be added, or this throws. A replaced control is not disposed. The
        // new control shows only on the next selection of that button.
        Button button = getButton(type);
        if (button == null)
        {
            throw new NoSuchElementException(type.toString());
        }
        button.setData(CHILD_CONTROL_KEY, ctrl);
    }
    
    
    
    /**
     * Sets the "background" label that gets displayed when no test case is selected.
     */
    public void setBackgroundLabel(Image icon, String text)
    {
        // The placeholder is created once and reused. It is shown only while no client control is
        // on top, and a later selection replaces it.
        if (_placeholder == null)
        {
            _placeholder = new NoSelectionPlaceholder(_child_area);
        }
        _placeholder.set(icon, text);
        if (_child_layout.topControl == null)
        {
            _child_layout.topControl = _placeholder.getControl();
        }
    }
    
    
    
    protected void fireSelectionChanged(TestcaseType type)
    {
        // A listener that throws is logged, and the remaining listeners are still notified.
        for (TestcaseTypeSelectorListener listener : _listeners)
        {
            try
            {
                listener.selectionChanged(this, type);
            }
            catch (RuntimeException re)
            {
                Debug.log.out("TestcaseTypeSelector.fireSelectionChanged -", re);
            }
        }
    }
    
    
    
    public void addListener(TestcaseTypeSelectorListener listener)
    {
        // Null listeners are rejected here.
        Assert.isNotNull(listener);
        _listeners = (TestcaseTypeSelectorListener[])ArrayUtils.addTo(_listeners, listener);
    }
    
    
    public void removeListener(TestcaseTypeSelectorListener listener)
    {
        _listeners = (TestcaseTypeSelectorListener[])ArrayUtils.removeFrom(_listeners, listener);
    }
    
    

    private final Group _control;
    private final Composite _selector_area;
    final Composite _child_area;
    final StackLayout _child_layout;
    private final List<Button> _selection_buttons = new ArrayList<Button>(4);
    private final SelectionListener _button_listener;
    private NoSelectionPlaceholder _placeholder;
    private TestcaseTypeSelectorListener[] _listeners = new TestcaseTypeSelectorListener[0]; 
    
    /**
     * An icon and a message laid out in one vertically centred row.
     */
    private final static class NoSelectionPlaceholder
    {
    	
    	NoSelectionPlaceholder(Composite parent)
    	{
    		_control = new Composite(parent, SWT.NONE);
    		
    		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
    		layout.center = true;
    		_control.setLayout(layout);
    		
    		_icon = new Label(_control, SWT.NONE);
    		_message = new Label(_control, SWT.NONE);
    	}
    	
    	public void set(Image icon, String message)
    	{
    		_icon.setImage(icon);
    		_message.setText(message);
    	}
    	
    	public Control getControl()
    	{
    		return _control;
    	}
    	
    	private final Composite _control;
    	private final Label _icon;
    	private final Label _message;
    }
    
    /**
     * Keys under which each button stores its client control and its type.
     */
    private static final String CHILD_CONTROL_KEY = "ChildControl";
    private static final String TYPE_KEY = "TestcaseType";
    
}
