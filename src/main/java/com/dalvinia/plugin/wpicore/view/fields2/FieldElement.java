/*
 * Models one node of the field tree shown by the viewer: it wraps a field facade, keeps its parent
 * and child elements, and produces the text and colors for each column. Column text, the current
 * data source and the color state are each computed on first request and cached; clear() drops
 * both child lists and all three caches so the element can be refilled. A parent's color comes
 * from its children's color states, falling back to its own data source when they give none.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.FileUploadFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Color;

/**
 * Field element represents one field in a field viewer.
 */
public class FieldElement
    {

    /**
     * Constructor
     * @param structure	Field element structure
     * @param parent	Parent field element
     * @param field		Field referenced by this element
     */
    public FieldElement(FieldStructure structure, FieldElement parent, FieldFacade field)
        {
        _structure = structure;
        _parent = parent;
        _field = field;
        }

    public FieldElement[] getChildren() {
    	// Builds a new array on each call, so callers can't change the child list through it.
    	return _children.toArray(new FieldElement[_children.size()]);
    	}

    public FieldElement findElement(FieldFacade field) {
	    // Depth-first search of descendants only; this element's own field is never compared.
	    // Returns the first match in child order, or null.
	    for  (FieldElement child: _children) {
	    	if (child.getField().equals(field))
		        return child;
	    	FieldElement child_element = child.findElement(field);
	    	if (child_element != null)
		        return child_element;
	    	}
	    return null;
        }

    public FieldElement getParent() {
    	return _parent;
    	}

    public boolean hasChildren() {
    	if (_children.size() > 0)
    		return true;
    	return false;
    	}

    public FieldFacade getField() {
    	return _field;
    	}

    public int getFieldCount() {
		// Counts this element plus every descendant: a leaf gives 1, and a parent with two leaf
		// children gives 3.
		int size = 1;
	    for (FieldElement child: _children)
		    size += child.getFieldCount();
	    return size;
        }

	public String getColumnText(String column_id) {
    	// Text is cached per column id and reset only by clear(), so later changes to the field or
    	// its source don't show until then.
    	String column_text = this._cached_column_text.get(column_id);
    	if (column_text == null) {
    		column_text = generateColumnText(column_id);
    		this._cached_column_text.put(column_id, column_text);
    		}
	    return column_text;
    	}
	
	private String generateColumnText(String column_id) {
    	if (column_id.equals("name")) {
		    // For name/value pairs the name part's display value is shown rather than the pair's
		    // display name.
		    if (_field instanceof NameValueFieldFacade) {
			    NameValueFieldFacade nvp = (NameValueFieldFacade) _field;
		        return nvp.getName().getDisplayValue();
    	        }
		    return _field.getDisplayName();
		    }
    	else if (column_id.equals("type")) {
	    	Collection<FieldType> types = _field.getTypes();
	    	// A file upload type wins over any other; otherwise the first type, in the
	    	// collection's order, that is not in the ignored list is shown, and a field whose
	    	// types are all ignored gets an empty cell.
	    	if (types.contains(FieldType.FileUpload))
	    		return FieldType.FileUpload.name();
	    	for (FieldType type: types)
	    		if (!FieldElement.IGNORED_FIELD_TYPES.contains(type))
	    			return type.toString(); 
	    	return "";
	    } 
	    else if (column_id.equals("datasource")) {
			DataSource current_source = getDataSource();
			// A null source is labelled as a conflict, matching the Conflict color state; a
			// recorded source gives a blank cell.
			if (current_source == null)
				return TextFactory.getText("FieldColumnLabelProvider.conflict");
			else {
				if (isRecordedSource(current_source))
    				return "";
				else
					return current_source.toString();
    			}
			} // end of data source column
    	else if (column_id.equals("recorded")) {
    		// Any exception while reading the recorded value gives an empty cell instead of
    		// failing the row.
    		try {
    			if (_field instanceof FileUploadFieldFacade) {
    				FileUploadFieldFacade file_field = (FileUploadFieldFacade) _field;
    	    		// File uploads show the file name together with a byte size formatted from the
    	    		// remaining count of the uploaded content.
    	    		return TextFactory.getText("FieldColumnLabelProvider.file_upload_label",
    	    				new Object[] {
    	    					file_field.getFilename().getDisplayValue(),
    	    					NumberUtil.formatBytes(file_field.getValue().getField().getValue().remaining())
    	    					}
    	    				);
    	    		}
    	    	else if (_field instanceof NameValueFieldFacade)
	    	        return ((NameValueFieldFacade) _field).getNaturalValue().getDisplayValue();
	    		else
	    	        return _field.getDisplayValue();
        		}
    		catch (Exception e) {
    	        return "";
    			}
	    	} // end of recorded value column
    	else if (column_id.equals("author")) {
    		DataSource source = getDataSource();
    		// Author and timestamp are shown only for sources whose initial author is not the
    		// recorded one.
    		if (source == null || isRecordedSource(source))
    			return "";
    		DataSourceAuthor author = DataSourceAnalyzer.getAuthor(source);
    		if (author != null)
    			return author.getName();
    		else
        		return "";
	    }
    	else if (column_id.equals("timestamp")) {
    		DataSource source = getDataSource();
    		if (source == null || isRecordedSource(source))
    			return "";
    		DataSourceMetaData meta = source.getMetaData();
    		if (meta != null)
    			return DateUtil.toTimeDateString(meta.getEditDate());
    		else
        		return "";
	    }
    	else if (column_id.equals("pagetitle")) {
    		// Without a test case the title columns stay blank; otherwise the field's request
    		// transaction is mapped to the page that contains it.
    		HTTPTestCase testcase = _structure.getTestcase();
    		if (testcase == null)
    			return "";
    		HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
    		return testcase.getTitle(testcase.getPage(testcase.findContainingPageIndex(txn)));
	    }
    	else if (column_id.equals("txntitle")) {
    		HTTPTestCase testcase = _structure.getTestcase();
    		if (testcase == null)
    			return "";
    		HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
    		return testcase.getTitle(txn);
	    }
    	else if (column_id.equals("url")) {
    		HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
	    	// The transaction's secure flag is passed on to build the full URL.
	    	return txn.getRequest().getFullURL(txn.isSecure());
	    }
		// Unknown column ids give an empty string.
		return "";
		}

	/**
     * @return		Data source referenced by this field.
	 */
	public DataSource getDataSource() {
		// Only a non-null result is cached, so a field without a current source is looked up again
		// on every call.
		if (_source == null) {
	    	if (_field instanceof NameValueFieldFacade) {
	    	// For N/V pairs, if a data source exist for the value, return it.
	    		NameValueFieldFacade nvp = (NameValueFieldFacade) _field;
	        	FieldFacade value = nvp.getNaturalValue();
	        	DataSource source = value.getCurrentSource(true);
	        	// For name/value pairs, a non-recorded source on the value part takes priority;
	        	// otherwise the pair's own current source is used.
	        	if (source != null && !isRecordedSource(source)) {
	        		_source = source;
        	        return _source;
	        		}
	    		}
	    	_source = _field.getCurrentSource(true);
			}
		return _source;
		}
	
	
	public Color getForeground() {
	    return getFieldColorState().getForegroundColor();
		}
	
	
	public Color getBackground() {
	    return getFieldColorState().getBackgroundColor();
		}
	
	
	private FieldColorState getFieldColorState() {
		// Cached until clear(); getForeground and getBackground both read this one state.
		if (_color_state == null)
			_color_state = determineFieldColorState();
	    return _color_state;
		}

	
	private FieldColorState determineFieldColorState() {
		// Children decide the state when any has a non-conflict state: Both wins at once, a single
		// shared state is taken, and two different states give Both. Example: User, Conflict, User
		// gives User; User then Auto gives Both.
		if (_children.size() > 0) {
			FieldColorState laststate = null;
		    for (FieldElement child: _children) {
		    	FieldColorState childstate = child.getFieldColorState();
		    	if (childstate == null)
		    		continue;
		    	if (childstate == FieldColorState.Both)
		    		return FieldColorState.Both;
		    	if (childstate == FieldColorState.Conflict)
		    		continue;
		    	if (laststate == null)
		    		laststate = childstate;
		    	else if (laststate != childstate)
		    		return FieldColorState.Both;
		    	}
		    // If every child was Conflict, or there are no children, the element's own source
		    // decides.
		    if (laststate != null)
		    	return laststate;
			}

		DataSource current_source = getDataSource();
	    // No current source means Conflict; an initial Recorded author means Unconfigured, a human
	    // author User, and any other author Auto.
	    if (current_source == null)
			return FieldColorState.Conflict;
	    DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(current_source);
	    if (AutomatedDataSourceAuthor.Recorded.equals(author))
            return FieldColorState.Unconfigured;
	    if (author instanceof HumanDataSourceAuthor)
	    	return FieldColorState.User;
        return FieldColorState.Auto;
	    }
	
	
	/**
	 * Add the given element as a child of this parent element
	 * @param element	Child field element
	 */
	public void addChild(FieldElement element) {
		// The color and text caches are not reset here, so children should be added before those
		// are first read, or clear() called first.
		_children.add(element);
	    }


	public void clear() {
		_children = new ArrayList<FieldElement>();
		_non_structural_children = new ArrayList<FieldElement>();
		_color_state = null;
		_source = null;
		_cached_column_text = new HashMap<String, String>();
	    }
	
	
	public void addNonStructuralChildren(List<FieldElement> element_list) {
		this._non_structural_children.addAll(element_list);
	    }
	

	public List<FieldElement> getNonStructuralChildren() {
		// Returns the element's own list, not a copy, so changes made through it affect this
		// element.
		return this._non_structural_children;
	    }
	
	
	/**
	 * @param source	Data source
	 * @return		True if data source is recorded data source
	 */
	static boolean isRecordedSource(DataSource source) {
	    DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(source);
	    // Compares the source's initial author by identity against the Recorded author.
	    if (author == AutomatedDataSourceAuthor.Recorded)
	    	return true;
	    return false;
	    }
	
	
	private FieldElement _parent;	
	private FieldStructure _structure;
	private FieldFacade _field;
	private List<FieldElement> _children = new ArrayList<FieldElement>();
	private List<FieldElement> _non_structural_children = new ArrayList<FieldElement>();
	private DataSource _source = null; 
	private FieldColorState _color_state = null;
	private HashMap<String, String> _cached_column_text = new HashMap<String, String>();
	/**
	 * Generic structural types skipped when choosing the text of the type column.
	 */
	private static final Collection<FieldType> IGNORED_FIELD_TYPES = new ArrayList<FieldType>();
	static {
	    IGNORED_FIELD_TYPES.add(FieldType.NameValuePair);
	    IGNORED_FIELD_TYPES.add(FieldType.Name);
	    IGNORED_FIELD_TYPES.add(FieldType.Value);
	    IGNORED_FIELD_TYPES.add(FieldType.Attributes);
		}


	}
