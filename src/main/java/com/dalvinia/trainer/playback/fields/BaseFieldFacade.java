/*
 * Base of the field tree: each field keeps the parent it was built under, a display name, its
 * position among its siblings and a set of kinds. Everything else gets a leaf, read-only default:
 * no children, empty value, no source, and setSource refuses. Subclasses override what they
 * actually have. getLocalIdentity walks the parent chain to build a path from names and positions,
 * which FieldFacades uses to find a field again in a freshly parsed request.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * What every field has: its parent, name, position among its siblings and types.
 */
public abstract class BaseFieldFacade implements FieldFacade {
	/**
	 * The types set is stored as given, not copied, so later changes by the caller show in
	 * getTypes and isType.
	 */
	protected BaseFieldFacade(FieldFacade parent, String name, int index, EnumSet<FieldType> types) {
		_parent = parent;
		_name = name;
		_index = index;
		_types = types;
	}

	@Override
	public FieldFacade getParent() {
		return _parent;
	}

	@Override
	public String getDisplayName() {
		return _name;
	}

	@Override
	public Collection<FieldType> getTypes() {
		// A read-only view over the held set: callers cannot add kinds, but they do see the set as
		// it stands.
		return Collections.unmodifiableSet(_types);
	}

	@Override
	public boolean isType(FieldType type) {
		return _types.contains(type);
	}

	@Override
	public boolean respectsParserPreferences() {
		return false;
	}

	@Override
	public Class<? extends DataSource> getSupportedDataSourceType() {
		return DataSource.class;
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public String getDisplayValue() {
		return "";
	}

	@Override
	public String getStringValue() {
		// Without an override, the value as it stands equals the display value, so a field with no
		// encoding shows one string for both.
		return getDisplayValue();
	}

	@Override
	public DataSource getCurrentSource(boolean decoded) {
		return null;
	}

	@Override
	public DataSource getRecordedSource() {
		return null;
	}

	@Override
	public void setSource(DataSource source, boolean raw, DataSourceReplacementConflictHandler handler) throws DataSourceReplacementConflictRegionException {
		// Editable fields override this; the default always fails with
		// UnsupportedOperationException, never with the conflict exception.
		throw new UnsupportedOperationException(getDisplayName() + " takes no data source");
	}

	/**
	 * The form of this field that has a byte value, or null when it has none.
	 */
	public BaseBinaryFieldFacade asBinaryField() {
		return null;
	}

	/**
	 * Names this field within its message: the same field parsed again has the same identity.
	 */
	public String getLocalIdentity() {
		// A null parent, or a parent that is not a BaseFieldFacade, contributes nothing, so the
		// path starts at the topmost BaseFieldFacade.
		String parent = _parent instanceof BaseFieldFacade ? ((BaseFieldFacade)_parent).getLocalIdentity() : "";
		// Each level adds "/name#index"; the body under a message root gives "/message#0/body#0".
		// Siblings with the same name are told apart only by index.
		return parent + "/" + _name + "#" + _index;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	private final FieldFacade _parent;
	private final String _name;
	private final int _index;
	private final EnumSet<FieldType> _types;
}
