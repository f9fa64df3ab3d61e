/*
 * Shows a custom tooltip shell for cells of a Tree or Table. A listener on the parent reacts to a
 * hover by finding the item and column under the mouse, asking the TooltipProvider for text,
 * falling back to the cell text, and opening an on-top tool shell with a label. Key presses, mouse
 * moves and disposal of the parent close the tip. A second listener on the label closes the tip
 * when the mouse leaves it; on a click it first selects the item in the parent and sends a
 * Selection event. dispose() detaches the parent listener, and the label listener goes with the
 * tip shell.
 */
package com.dalvinia.swt;

import com.dalvinia.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * General purpose Provider of tooltips for Trees and Tables
 * <p/>
 * tooltip text is the column value of the corresponding element by default
 */
public class TooltipController {

    /**
     * numCols is the number of columns hit-tested on hover; 0 or less treats every hover as column
     * 0. A parent that is neither Tree nor Table never yields an item, so no tip appears.
     */
    public TooltipController(Composite parent, TooltipProvider provider, int numCols) {
        _parent = parent;
        _provider = provider;
        NUMBER_COLS = numCols;
        setupTooltip();
    }


    /**
     * call to remove listeners
     */
    public void dispose() {
        // Removes exactly the four event types registered in setupTooltip; afterwards the
        // controller holds no parent or provider.
        _parent.removeListener(SWT.Dispose, _tableListener);
        _parent.removeListener(SWT.KeyDown, _tableListener);
        _parent.removeListener(SWT.MouseMove, _tableListener);
        _parent.removeListener(SWT.MouseHover, _tableListener);
        _parent = null;
        _provider = null;
    }


    private void setupTooltip() {

        // Shared by every tip label; it finds the hovered item through the label's "_TABLEITEM"
        // data set when the tip was built.
        final Listener labelListener = new Listener() {
            @Override
            public void handleEvent(Event event) {

                Label label = (Label) event.widget;
                Shell shell = label.getShell();
                switch (event.type) {
                    // A click selects the item in the parent and notifies Selection listeners with
                    // the item in the event, then falls through to close the tip just as leaving
                    // the label does.
                    case SWT.MouseDown:
                        Event e = new Event();
                        if (label.getData("_TABLEITEM") instanceof TreeItem) {
                            e.item = (TreeItem) label.getData("_TABLEITEM");
                            ((Tree) _parent).setSelection(new TreeItem[]{(TreeItem) e.item});
                            ((Tree) _parent).notifyListeners(SWT.Selection, e);
                        } else if (label.getData("_TABLEITEM") instanceof TableItem) {
                            e.item = (TableItem) label.getData("_TABLEITEM");
                            ((Table) _parent).setSelection(new TableItem[]{(TableItem) e.item});
                            ((Table) _parent).notifyListeners(SWT.Selection, e);
                        }
                    /* fall through */
                    case SWT.MouseExit:
                        shell.dispose();
                        break;
                }
            }
        };

        // The anonymous fields keep the currently open tip and its label across events, so at most
        // one tip is tracked at a time.
        _tableListener = new Listener() {
            Shell tip = null;
            Label label = null;

            public void handleEvent(Event event) {
                switch (event.type) {
                    // Any key, mouse motion over the parent or disposal of the parent closes an
                    // open tip and clears both fields.
                    case SWT.KeyDown:
                    case SWT.MouseMove:
                    case SWT.Dispose:
                        if (tip == null) {
                            break;
                        }
                        tip.dispose();
                        tip = null;
                        label = null;
                        break;
                    case SWT.MouseHover:
                        Point mouse_location = new Point(event.x, event.y);
                        Object item = null;//table, tree items don't have a common super class
                        if (_parent instanceof Tree) {
                            TreeItem ti = ((Tree) _parent).getItem(mouse_location);
                            item = ti;
                        } else if (_parent instanceof Table) {
                            TableItem ti = ((Table) _parent).getItem(mouse_location);
                            item = ti;
                        }
                        if (item != null) {
                            // The first column whose cell bounds contain the pointer wins; with 3
                            // columns and the pointer in the second cell, columnIndex is 1, and a
                            // point outside every cell shows nothing.
                            int columnIndex = -1;
                            int columnCount = NUMBER_COLS;
                            if (columnCount > 0) {
                                for (int i = 0; i < columnCount; i++) {
                                    if (item instanceof TreeItem) {
                                        if (((TreeItem) item).getBounds(i).contains(event.x, event.y)) {
                                            columnIndex = i;
                                            break;
                                        }
                                    } else if (item instanceof TableItem) {
                                        if (((TableItem) item).getBounds(i).contains(event.x, event.y)) {
                                            columnIndex = i;
                                            break;
                                        }
                                    }
                                }
                                if (columnIndex == -1) {
                                    return;
                                }
                            } else {
                                columnIndex = 0;
                            }
                            // A tip still open from an earlier hover is closed before a new one is
                            // built.
                            if (tip != null && !tip.isDisposed()) {
                                tip.dispose();
                            }

                            // Provider text takes precedence; null falls back to the item's own
                            // text in that column.
                            String tip_text = _provider.findTooltip(item, columnIndex);
                            if (tip_text == null) {
                                if (item instanceof TreeItem) {
                                    tip_text = ((TreeItem) item).getText(columnIndex);
                                } else if (item instanceof TableItem) {
                                    tip_text = ((TableItem) item).getText(columnIndex);
                                }
                            }
                            // Escaping happens before the emptiness check, so null or
                            // whitespace-only text opens no tip.
                            tip_text = StringUtils.escapeStringForSwtTooltip(tip_text);
                            if (tip_text == null || tip_text.trim().equals("")) {
                                return;
                            }
                            // A child of the parent's shell styled ON_TOP and TOOL; the FillLayout
                            // makes the label fill it, in the system info colors.
                            tip = new Shell(_parent.getShell(), SWT.ON_TOP | SWT.TOOL);
                            tip.setLayout(new FillLayout());
                            label = new Label(tip, SWT.NONE);
                            label.setForeground(_parent.getShell().getDisplay()
                                    .getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                            label.setBackground(_parent.getShell().getDisplay()
                                    .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                            // Stores the item so labelListener can select it on a click.
                            label.setData("_TABLEITEM", item);
                            label.setText(tip_text);
                            label.addListener(SWT.MouseExit, labelListener);
                            label.addListener(SWT.MouseDown, labelListener);
                            // The shell's natural size is used both for placement and as its final
                            // size.
                            Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);

                            //ensure the tooltip is displayed fully within the display
                            Point newLocation =
                                    CoordinateLocator.getInstance().fitToDisplay(size, mouse_location, _parent);
                            tip.setBounds(newLocation.x, newLocation.y, size.x, size.y);
                            tip.setVisible(true);
                        }
                        break;
                }
            }
        };

        // The same four types that dispose() removes.
        _parent.addListener(SWT.Dispose, _tableListener);
        _parent.addListener(SWT.KeyDown, _tableListener);
        _parent.addListener(SWT.MouseMove, _tableListener);
        _parent.addListener(SWT.MouseHover, _tableListener);
    }


    private Composite _parent;
    private TooltipProvider _provider;
    /**
     * Column count fixed at construction and never read back from the widget.
     */
    private int NUMBER_COLS;

    private Listener _tableListener;
}
