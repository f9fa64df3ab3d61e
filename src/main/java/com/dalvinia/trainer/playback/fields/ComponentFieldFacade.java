/*
 * A field whose children are named components kept in insertion order; the code that builds it
 * adds them through addComponent, and getChildren lists them in that order.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A field made of named components, such as a URL's path and query.
 */
public class ComponentFieldFacade extends BaseBinaryFieldFacade {
	ComponentFieldFacade(FieldFacade parent, String name, EnumSet<FieldType> types, FieldSlot slot, int offset, int length, Transform encoding, String charset) {
		super(parent, name, 0, types, slot, offset, length, encoding, charset);
	}

	/**
	 * The components by name, in order.
	 */
	public Map<String, FieldFacade> getComponents() {
		// The live map is returned, so callers see components added later and can change it.
		return _components;
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		// A new list each call, so changing it leaves the components alone.
		return new ArrayList<FieldFacade>(_components.values());
	}

	void addComponent(String name, FieldFacade component) {
		// Adding a name already present replaces its field but keeps its first position.
		_components.put(name, component);
	}

	private final Map<String, FieldFacade> _components = new LinkedHashMap<String, FieldFacade>();
}
