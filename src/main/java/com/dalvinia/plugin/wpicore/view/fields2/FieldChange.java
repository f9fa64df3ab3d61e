package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * The FieldChange class represents a change to
 * one or more fields as derived from messages
 * sent from the model classes.
 */
public class FieldChange {
	
	/**
     * @param field	Changed field
	 */
	public FieldChange(FieldFacade field) {
	    // The structural flag defaults to false.
	    this._field = field;
	    }
	
	/**
	 * @param field		Changed field
	 * @param structural Boolean stating if change is
	 * Structural or not
	 */
	public FieldChange(FieldFacade field, boolean structural) {
	    this._field = field;
	    this._structural = structural;
	    }
	
	public FieldFacade getField() {
	    return _field;
	    }
	
	public boolean isStructural() {
		return _structural;
	}

	public void setStructural(boolean structural) {
		this._structural = structural;
	}

	/**
	 * Only the field takes part in equality and hashing. Two changes to the same field with
	 * different structural flags are equal, so a set keeps only one of them. The field must not be
	 * null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FieldChange) 
			return _field.equals(((FieldChange)obj).getField());
		return false;
	}

	@Override
	public int hashCode() {
		return _field.hashCode();
	}

	private FieldFacade _field;
	public boolean _structural; // True if this change is structural in nature.
	
    }
