/*
 * Adapts the engine table to the TableManager listener interface: it defines twelve columns with
 * their property keys and widths, and delegates row elements, text, tooltips and activity indices
 * to a swappable EngineDataProvider. The table is read-only, so the editing, key and column
 * callbacks do nothing. Cell colouring comes from two rules: the colour column's background is the
 * chart colour for the element's activity index, and the ping column's text turns to the warning
 * colour above half a second. Elements and text come straight from the current provider, so
 * setDataProvider must be called before the table is populated.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.chart.Charting;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 *  Table handler for engine view.
 *  This is a data-provider (used by another class through encapsulation).
 */
class EngineTableProvider implements TableManagerListener
{ 
    /**
     * Each column index is also an index into COLUMN_PROPERTIES, and createColumnData builds its
     * entries in this same order, so all three must change together.
     */
    public static final int COLUMN_NAME    = 0;
    public static final int COLUMN_STATUS  = 1;
    public static final int COLUMN_COLOR   = 2;
    public static final int COLUMN_USER    = 3;
    public static final int COLUMN_EST     = 4;
    public static final int COLUMN_CPU     = 5;
    public static final int COLUMN_VM_MEMORY    = 6;
    public static final int COLUMN_OS_MEMORY    = 7;
    public static final int COLUMN_DISK    = 8;
    public static final int COLUMN_VERSION = 9;
    public static final int COLUMN_PING    = 10;
    public static final int COLUMN_IP      = 11;
    /**
     * Lists every column other than name, status and colour.
     */
    static final int[] HIDEABLE_COLUMNS = { COLUMN_USER, COLUMN_EST, COLUMN_CPU, COLUMN_VM_MEMORY, COLUMN_OS_MEMORY, COLUMN_DISK, COLUMN_VERSION, COLUMN_PING, COLUMN_IP };
    private static final String STATUS_PROPERTY = "Status";
    
    static final String[] COLUMN_PROPERTIES = new String[]
    {
        "Name", STATUS_PROPERTY, "Color", "Users", "Capacity", "CPU_%", "VM_Mem_%", 
        "OS_Mem_%", "Disk_%", "Version", "Ping", "Public_IP"
    };
    /**
     * A one-element property list naming only the status column.
     */
    static final String[] STATUS_UPDATE_PROPERTIES = new String[] { STATUS_PROPERTY };
    
    /**
     * Status plus the hideable columns other than version, built from COLUMN_PROPERTIES so the
     * names always match the column keys.
     */
    static final String[] UPDATING_PROPERTIES =
    {
        STATUS_PROPERTY,
        COLUMN_PROPERTIES[COLUMN_USER], COLUMN_PROPERTIES[COLUMN_EST], COLUMN_PROPERTIES[COLUMN_CPU], COLUMN_PROPERTIES[COLUMN_VM_MEMORY], COLUMN_PROPERTIES[COLUMN_OS_MEMORY], COLUMN_PROPERTIES[COLUMN_DISK], COLUMN_PROPERTIES[COLUMN_PING], COLUMN_PROPERTIES[COLUMN_IP]
    };
    
    /**
     * Widths are in units of a character 20% wider than the font's average; for example an average
     * width of 7 pixels gives charSize 8 (8.4 truncated), so the name column is 160 pixels wide
     * and the IP column 144.
     */
    static ColumnData[] createColumnData(Composite parent)
    {
        // The GC exists only to measure the parent's font and is disposed before returning, since
        // an SWT GC holds a native resource.
        final GC gc = new GC(parent); 
        gc.setFont(parent.getFont());
        final FontMetrics fm = gc.getFontMetrics();
        final int charSize = (int)(fm.getAverageCharWidth() * 1.2);
        gc.dispose();
        
        return new ColumnData[] {
                createColumnEntry(COLUMN_NAME, charSize * 20, SWT.LEFT),        // Name
                createColumnEntry(COLUMN_STATUS, charSize * 15, SWT.CENTER),    // Status
                createColumnEntry(COLUMN_COLOR, charSize * 9, SWT.CENTER),       // Color

                createColumnEntry(COLUMN_USER, charSize * 9, SWT.RIGHT),        // Users
                createColumnEntry(COLUMN_EST, charSize * 9, SWT.RIGHT),         // Est. Cap.
                createColumnEntry(COLUMN_CPU, charSize * 8, SWT.RIGHT),         // CPU
                createColumnEntry(COLUMN_VM_MEMORY, charSize * 8, SWT.RIGHT),         // Memory

                createColumnEntry(COLUMN_OS_MEMORY, charSize * 8, SWT.RIGHT),         // Memory
                createColumnEntry(COLUMN_DISK, charSize * 8, SWT.RIGHT),        // Disk
                createColumnEntry(COLUMN_VERSION, charSize * 13, SWT.CENTER),  // Version

                createColumnEntry(COLUMN_PING, charSize * 15, SWT.RIGHT),       // Ping
                createColumnEntry(COLUMN_IP, charSize * 18, SWT.LEFT)           // Public IP
        };
    }
    
    /**
     * The property key doubles as the lookup key for the translated header text, and the same
     * pixel value is passed twice.
     */
    private static ColumnData createColumnEntry(int c, int pixels, int alignment)
    {
        return new ColumnData(TextFactory.getText(COLUMN_PROPERTIES[c]), false, pixels, true, false, false, alignment, false, pixels);
    }
    
    EngineTableProvider(EngineTable table)
    {
        _table = table;
    }    
    
    /**
     * The old provider is destroyed before being replaced so it can release whatever it holds,
     * then the new one attaches and by default sets its elements as the table input; passing null
     * only detaches.
     */
    public void setDataProvider(EngineDataProvider provider)
    {
        if (_data_provider != null)
        {
            _data_provider.destroy(_table);
        }
        _data_provider = provider;
        if (_data_provider != null)
        {
            _data_provider.attachTo(_table);
        }
    }

    // INTERFACE -- TableManagerListener

    /**
     * Return a tooltip item for the specified table element.
     * (i.e., shown when item is hovered over).
     * @see com.dalvinia.swt.table.TableManagerListener
     */
    public String getTooltip(Object element, int column)
    {
        // Tooltips may be asked for with either a TableItem or the model element, so an item is
        // unwrapped to the element stored in its data.
        if (element instanceof TableItem) element = ((TableItem)element).getData();
        // Only the name column has a tooltip, and it requires a data provider to be set.
        if (column == COLUMN_NAME) return _data_provider.getNameTooltip(element);
        return null;
        
    }
    
    public Image getImage(Object element, int columnIndex)
    {
        return null;
    }
    
    static final String NA = TextFactory.getText("N/A");
    
    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public String getText(Object element, int column)
    {
        // The colour column shows no text; its content is the background colour from
        // getBackground.
        if (column == COLUMN_COLOR) return "";
        return _data_provider.getText(element, column);
    }
    
    public Object[] getElements()
    {
        return _data_provider.getElements();
    }

    
    // INTERFACE -- TableManagerListener
    
    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void handleEvent(Event e) { }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void textModified(Object item, int columnIndex, int rowIndex, String newText) { }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public Object getEmptyRowItem()
    {
        return null;
    }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void columnSelected(int columnIdx)
    {
        // No column click behavior
    }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void keyPressed(KeyEvent evt, int row, int column, String text)
    {
        // No key behaviors
    }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void keyReleased(KeyEvent evt, int row, int column, String text)
    {
        // No key behaviors
    }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public boolean isEditable(Object element, int column)
    {
        // Table may not be edited
        return false;
    }
    
    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void columnModified(String text, Object item, int column)
    {
    }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public Listener getColumnListener(int column)
    {
        return null;
    }
    
    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public void initializeItem(Object element)
    {
        // No item initialization
    }

    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public RGB getBackground(Object item, int column)
    {
        // Only the colour column is tinted; a negative activity index means no colour, and any
        // other index maps into the default chart palette.
        if (column != EngineTableProvider.COLUMN_COLOR) return null;
        final int color_idx = _data_provider.lookupActivityIndex(item);
        
        // No activity color for this element
        if (color_idx < 0) return null;
        return Charting.convertDefaultChartColor(color_idx);
    }
    
    /**
     * Color used for access exceptions
     */
    private static final RGB ACCESS_EXCEPTION_ORANGE = WpiTheme.WARN_SOLID;
    
    /**
     *  @see com.dalvinia.swt.table.TableManagerListener
     */
    public RGB getForeground(Object item, int column)
    {
        // Non-engine rows and engines without a monitor keep the default foreground.
        if (!(item instanceof EngineConfiguration)) return null;
        EngineConfiguration config = (EngineConfiguration)item;
        EngineMonitor monitor = config.getMonitor();
        if (monitor == null) return null;
        
        // 500,000,000 nanoseconds is half a second: a 600 ms ping (600,000,000 ns) is drawn in the
        // warning colour, while exactly 500 ms is not.
        if (column == EngineTableProvider.COLUMN_PING)
        {
            // Highlight pings slower than half a second
            if (monitor.getPingNanos() > 500000000L) return ACCESS_EXCEPTION_ORANGE;
        }
        
        return null;
    }
    /**
     * Get combo-box items for this element
     */
    public ComboData getComboItems(int column, int row)
    {
        return null;
    }
    
    /**
     * Editing not allowed in this table, but respond to the event anyway
     */
    public void editStarted()
    {
    }

    /**
     * Editing not allowed in this table, but respond to the event anyway
     */
    public void editCompleted()
    {
    }

    /**
     * Editing not allowed in this table
     */
    public boolean validToSave()
    {
        // Returns true unconditionally because no cell is editable, so there is never unsaved
        // input to reject.
        return true;
    }

    EngineDataProvider getDataProvider()
    {
        return _data_provider;
    }
    
    /**
     * Null until setDataProvider is called; getText, getElements, getTooltip and getBackground
     * delegate to it without a null check.
     */
    private EngineDataProvider _data_provider = null;
    private final EngineTable _table;
}
