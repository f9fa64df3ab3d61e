/*
 * Splits one name/value pair into two subfields over the same slot: a name part and a value part,
 * each at its own offset and length. The pair is named by its name part's display value. It
 * presents the value's children as its own, so a tree walk goes straight from the pair into the
 * value's contents. Callers that need the two parts use getName, getNaturalValue or
 * getNaturalChildren.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * A name with its value: a header, a query parameter, a form field, a JSON member. Its name is
 * the name part; its children are those of the value.
 */
public class NameValueFieldFacade extends BaseBinaryFieldFacade {
	NameValueFieldFacade(FieldFacade parent, int index, EnumSet<FieldType> types, FieldSlot slot, int offset, int length,
		int name_offset, int name_length, int value_offset, int value_length, Transform encoding, String charset) {
		// The pair itself is built without a name and without an encoding; its name comes from
		// getDisplayName, and the encoding applies only to the two parts.
		super(parent, null, index, types, slot, offset, length, null, charset);
		// Both parts keep the pair's specific types but drop NameValuePair and add Name or Value.
		// For example, {NameValuePair, QueryParameter} gives the name {QueryParameter, Name} and
		// the value {QueryParameter, Value}.
		EnumSet<FieldType> specific = EnumSet.copyOf(types);
		specific.remove(FieldType.NameValuePair);
		EnumSet<FieldType> name_types = EnumSet.copyOf(specific);
		name_types.add(FieldType.Name);
		EnumSet<FieldType> value_types = EnumSet.copyOf(specific);
		value_types.add(FieldType.Value);
		_name = new BaseBinaryFieldFacade(this, "name", 0, name_types, slot, name_offset, name_length, encoding, charset);
		_value = new ValueFacade(this, NAME_OF_VALUE, 0, value_types, slot, value_offset, value_length, encoding, charset);
	}

	@Override
	public String getDisplayName() {
		return _name.getDisplayValue();
	}

	@Override
	public String getLocalIdentity() {
		// Adds the raw name string to the inherited identity, so pairs are told apart by their
		// names as well as by their position.
		return super.getLocalIdentity() + "=" + _name.getStringValue();
	}

	public FieldFacade getName() {
		return _name;
	}

	/**
	 * The value part.
	 */
	public FieldFacade getNaturalValue() {
		return _value;
	}

	/**
	 * The name part and the value part.
	 */
	public List<FieldFacade> getNaturalChildren() {
		return Arrays.<FieldFacade>asList(_name, _value);
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		// Skips the name/value level, so a walk over children reaches the value's contents
		// directly. Use getNaturalChildren to get the two parts themselves.
		return _value.getChildren();
	}

	/**
	 * The display name of the value part of every pair.
	 */
	public static final String NAME_OF_VALUE = "value";

	private final BaseBinaryFieldFacade _name;
	private final BaseBinaryFieldFacade _value;
}
