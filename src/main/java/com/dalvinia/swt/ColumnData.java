/*
 * Holds display settings for one table column: title, optional description, visibility, width
 * limits, alignment, and flags for sorting, editing, combo editing and numeric content. Only
 * visibility, minimum width, title, sortability, length and character count can change after
 * construction; everything else is fixed by the constructor used.
 */
package com.dalvinia.swt;

public class ColumnData {

    /**
     * In this short form, editable, combo and numeric default to false and the initial size to 0,
     * the same values the nine-argument form passes on.
     */
    public ColumnData(String title, boolean hidden, int minWidth, boolean fixed, boolean sortable, boolean showMax, int alignment) {
        this._title = title;
        this._hidden = hidden;
        this._fixed = fixed;
        this._sortable = sortable;
        this._minWidth = minWidth;
        this._showMax = showMax;
        this._alignment = alignment;
        this._editable = false;
        this._initialSize = 0;
        this._numeric = false;
        this._useCombo = false;
    }

    public ColumnData(String title, boolean hidden, int minWidth, boolean fixed, boolean sortable, boolean showMax, int alignment, boolean editable, int initialSize) {
        this(title,hidden,minWidth,fixed,sortable,showMax,alignment,editable, initialSize, false, false);
    }
    
    /**
     * This is the only constructor that sets a description; every other form leaves it null.
     */
    public ColumnData(String title, String description, boolean hidden, int minWidth, boolean fixed, boolean sortable, boolean showMax, int alignment, boolean editable, int initialSize) {
        this(title,hidden,minWidth,fixed,sortable,showMax,alignment,editable, initialSize, false, false);
        this._description = description;
    }
    
    /**
     * Full form, to which the nine- and ten-argument constructors delegate.
     */
    public ColumnData(String title, boolean hidden, int minWidth, boolean fixed, boolean sortable, boolean showMax, int alignment, boolean editable, int initialSize, boolean useCombo, boolean isNumeric) {
        this._title = title;
        this._hidden = hidden;
        this._fixed = fixed;
        this._sortable = sortable;
        this._minWidth = minWidth;
        this._showMax = showMax;
        this._alignment = alignment;
        this._editable = editable;
        this._initialSize = initialSize;
        this._numeric = isNumeric;
        this._useCombo = useCombo;
    }

    /**
     * Length and character count start at 0 and change only through these setters.
     */
    public int getLength() {return _length;}
    public void setLength(int length) {this._length = length;}
    
    public int getNumChars() {return _numChars;}
    public void setNumChars(int numChars) {this._numChars = numChars;}
    
    /**
     * Any column not marked fixed reports that it should fill the remaining space.
     */
    public boolean shouldFillRemainingSpace() {
    	return !_fixed;
    }
    
    public boolean isHidden() {
	return _hidden;
    }
    
    public void setHidden(boolean hidden) {
	this._hidden = hidden;
    }
    
    public int getMinWidth() {
	return _minWidth;
    }
    
    public void setMinWidth(int min) {
	this._minWidth = min;
    }
    
    public String getTitle() {
	return _title;
    }

    public String getDescription() {
        return _description;
    }
    
    public boolean isSortable() {
	return _sortable;
    }
    
    public boolean isShowMax() {
	return _showMax;
    }
    
    public int getAlignment() {
	return _alignment;
    }
    
    public int getInitialSize() {
	return _initialSize;
    }
    
    public boolean getEditable() {
	return _editable;
    }
    
    public boolean useCombo() {
	return _useCombo;
    }
    
    public boolean isNumeric() {
	return _numeric;
    }
    
    public void setSortable(boolean sortable) {
    	_sortable = sortable;
    }
    
    public void setTitle(String title) {
    	_title = title;
    }
    
    private boolean _hidden;
    private boolean _fixed;
    private boolean _sortable;
    private boolean _showMax;
    private String _title;
    private String _description;
    private int _alignment;
    private int _minWidth;
    private int _length;
    private int _numChars;
    private int _initialSize;
    private boolean _editable;
    private boolean _numeric;
    private boolean _useCombo;
}
