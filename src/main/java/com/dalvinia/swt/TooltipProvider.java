package com.dalvinia.swt;

/**
 * Supplies per-cell tooltip text for TooltipController, overriding the cell's text.
 */
public interface TooltipProvider {

    /**
     * returns the tooltip based on the underlying Viewer item and column index
     * @param item - Tree or Table Item
     * @param columnIndex
     * @return the tooltip text, or null to use the item's text in that column
     */
    public String findTooltip(Object item, int columnIndex);

}
