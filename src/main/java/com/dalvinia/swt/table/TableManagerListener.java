package com.dalvinia.swt.table;

import com.dalvinia.swt.ComboData;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Interface for the table manager listener
 */
public interface TableManagerListener {
    /**
     * Retrieves the tooltip
     * 
     * @param column
     *            table column id
     * @param row
     *            table row id
     * 
     * @return tooltip text
     */
    public String getTooltip(Object row, int column);

    /**
     * Retrieves the image
     * 
     * @param column
     *            table column id
     * @param row
     *            table row id
     * @return image
     */
    public Image getImage(Object row, int column);

    /**
     * Retrieves the text
     * 
     * @param column
     *            table column id
     * @param row
     *            table row id
     * @return text
     */
    public String getText(Object row, int column);

    /**
     * Retrieves all of the items in the table
     * 
     * @return array with items in the table (list of Objects)
     */
    public Object[] getElements();

    /**
     * Captures all events on the table
     * 
     * @param event
     */
    public void handleEvent(Event event);

    /**
     * Triggered when text has been modified
     * 
     * @param item
     *            table row item
     * @param row
     *            table row id
     * @param column
     *            table column id
     * @param _string
     *            modified text
     */
    public void textModified(Object item, int row, int column, String _string);

    /**
     * Returns an "empty" item for when a row is added
     * 
     * @return item for the new row
     */
    public Object getEmptyRowItem();

    /**
     * Handles column selection
     * 
     * @param column
     *            table column id
     */
    public void columnSelected(int column);

    /**
     * Handles keystrokes
     * 
     * @param event
     * @param row
     * @param column
     * @param _string
     */
    public void keyPressed(KeyEvent event, int row, int column, String _string);

    /**
     * @param event
     * @param row
     * @param column
     * @param _string
     */
    public void keyReleased(KeyEvent event, int row, int column, String _string);

    /**
     * @param obj
     * @param col
     * @return true if the item is editable
     */
    public boolean isEditable(Object obj, int col);

    /**
     * Triggered when a column has a new value
     * 
     * @param viewerId
     * @param obj
     * @param col
     */
    public void columnModified(String viewerId, Object obj, int col);

    /**
     * Called when editing starts
     */
    public void editStarted();

    /**
     * Called when editing completes
     */
    public void editCompleted();

    /**
     * Returns combo items that belong with the specified column
     * 
     * @param row
     * @param col
     * @return combo items
     */
    public ComboData getComboItems(int row, int col);

    /**
     * @param col
     * @return Listener for the column
     */
    public Listener getColumnListener(int col);

    /**
     * Lets the listener prepare the given item before the table uses it; the listener may change
     * the item in place.
     */
    public void initializeItem(Object item);

    /**
     * Returns the cell background as an RGB value rather than a Color, so no SWT color resource
     * crosses this interface.
     */
    public RGB getBackground(Object element, int col);

    /**
     * Returns the cell foreground as an RGB value, for the given element and column, with the same
     * rule as the background.
     */
    public RGB getForeground(Object element, int col);

    /**
     * Returns whether the table's current contents may be saved.
     */
    public boolean validToSave();
}
