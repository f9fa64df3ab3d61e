package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/*
 *  Provides some common functionality for the different types that exist in our dialog
 *  This supports 2 sections: The left view for showing the object
 *  The right view for showing the details
 */

public abstract class PreferenceWidget extends Composite implements ModifyListener, Listener, SelectionListener, MouseListener
{
    public Composite mainComposite;
    public TableViewer _tableViewer;
    public ArrayList listenList;
    public ArrayList selectionList;
    public ArrayList modifyList;
    public ArrayList<Button> myButtons;
    /**
     * All event, apply, default and initialize calls are forwarded here. It must be set before any
     * of them, or they throw NullPointerException.
     */
    public PreferenceWidget mySubclass;
    public WPPreferencePage _page;
    public Table _table;
    public boolean _showWarnings = true;

    public PreferenceWidget(Composite parent)
    {
        super(parent, SWT.NONE);
        
        mainComposite = parent;
      
        listenList = new ArrayList();
        selectionList = new ArrayList();
        modifyList = new ArrayList();
        myButtons = new ArrayList<Button>();
    }
    
    /**
     * Listens for selections in the table and wraps it in a table viewer
     */
    public void createList()
    {
        // _table must be assigned before this is called.
        _table.addSelectionListener(this);
        //add a new table viewer from the main table
        _tableViewer = new TableViewer(_table);
    }
    
    /**
     * Creates a button in the page's button column for each entry and
     * makes the column tall enough to show them all
     * @param buttons entries of text, enabled state and an optional tooltip
     */
    public void addButtons(ArrayList buttons)
    {
        //add buttons
        Button tmp;
        Iterator iter = buttons.iterator();
        // _page must be set through setPage first.
        Composite button_column = _page.getButtonColumn();

        while (iter.hasNext())
        {          
            // Each entry is {text, "true"/"false" enabled, optional tooltip}. Any enabled value
            // other than "true" (ignoring case) disables the button.
            String text[] = (String[]) iter.next();
            // create button
            tmp = new Button(button_column, SWT.NONE);
            tmp.setText(TextFactory.getText(text[0]));
            tmp.addSelectionListener(this);
            tmp.setEnabled(Boolean.parseBoolean(text[1]));
            // Two-element entries reach the catch below and get no tooltip.
            try {
            	if (text[2] != null) {
            		tmp.setToolTipText(text[2]);
            	}
            }
            catch (ArrayIndexOutOfBoundsException e) {
            	// The provider did not include a third argument; this field is optional
            }
            myButtons.add(tmp);
            selectionList.add(tmp); 
        }

        // Grows the column's minimum height to fit every button. This only happens when its layout
        // data is GridData.
        Object layoutdata = button_column.getLayoutData();
        if (layoutdata instanceof GridData) {
            Point pt = button_column.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            ((GridData)layoutdata).minimumHeight = pt.y;
        }
    }
    
    public void setPage(WPPreferencePage p) {
    	_page = p;
    }
     
    public void initialize(String helptext)
    {
    	if (helptext != null) {
    		PlatformUI.getWorkbench().getHelpSystem().setHelp(mainComposite, helptext);
    	}
        // subclass specific initialization
        mySubclass.initialize();
    }
    
    public abstract void initialize();
    
    public abstract void layoutDetailsArea();
    
    public abstract void addButtons();

    public void addListener(int event, Widget obj)
    {
        obj.addListener(event, this);
        listenList.add(obj);
    }
    
    /**
     * Unlike addButtons, this does not add the button to selectionList.
     */
    public void addSelectionListener(Button obj)
    {
        obj.addSelectionListener(this);
    }
    
    public void addModifyListener(ValidatedText text)
    {
        text.addModifyListener(this);
        modifyList.add(text);
    }
    
    /**
     * Returns null unless a subclass overrides it.
     */
    public LabelProvider getLabelProvider()
    {
        return null;
    }
    
    public void addMouseListener(Label label)
    {
        label.addMouseListener(this);
    }
    
    public void widgetSelected(SelectionEvent e)
    {
        mySubclass.itemSelected(e);
    }
    
    public abstract void itemSelected(SelectionEvent e);
    
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }
    
    /**
     * Only double clicks reach mouseClicked. Single press and release do nothing.
     */
    public void mouseDoubleClick(MouseEvent e)
    {
    	mySubclass.mouseClicked(e);
    }
    
    public void mouseDown(MouseEvent e)
    {
            
    }
    
    public void mouseUp(MouseEvent e)
    {
        
    }
    
    public abstract void mouseClicked(MouseEvent e);
    
    public void handleEvent(Event event)
    {
        mySubclass.widgetEvent(event);
    }
    
    public abstract void widgetEvent(Event event);
    
    public void modifyText(ModifyEvent e)
    {
        mySubclass.textModified(e);
    }
    
    public abstract void textModified(ModifyEvent e);
    
    public boolean apply()
    {
        return mySubclass.applyPressed();
    }
    
    public abstract boolean applyPressed();
    
    public void setDefaults()
    {
        mySubclass.setDefaultData();
    }
    
    public abstract void setDefaultData();
    
    public abstract void okPressed();

    /**
     * Some PreferenceWidgets may show warnings for validation errors, others will not.
     * @param show should this widget display warnings
     */
    public void setShowWarnings(boolean show) {
    	_showWarnings = show;
    }
    
}
