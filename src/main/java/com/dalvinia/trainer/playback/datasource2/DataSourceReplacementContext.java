/*
 * Drives DataSource.replaceReferences: map is called for each source, and substitutions by
 * identity win over the filter. Every source that comes out different is remembered by identity,
 * so lookupReplacedValue can report it afterwards. Both maps live as long as the context and are
 * never cleared.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Says how {@link DataSource#replaceReferences} changes a tree of sources: sources substituted by
 * identity, then a filter that maps each source (a null result removes it), and the conflict
 * handler for region replacements. It remembers which source became which.
 */
public class DataSourceReplacementContext {
	public DataSourceReplacementContext() {
		// There is no filter, so only explicit substitutions change anything, and regions use
		// REPLACE_EXACT_MATCH.
		this(null, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);
	}

	public DataSourceReplacementContext(ReplacementFilter filter, DataSourceReplacementConflictHandler conflict_handler, DataSourceRemovalContext removal_context) {
		_filter = filter;
		_conflict_handler = conflict_handler;
		_removal_context = removal_context;
	}

	/**
	 * Every occurrence of original (by identity) is replaced by replacement.
	 */
	public void substitueReplacement(DataSource original, DataSource replacement) {
		// Keys compare by identity, so a source that is equal but distinct is not substituted.
		_substitutions.put(original, replacement);
	}

	/**
	 * What the given source became in the last replacement, or the source itself when it was not
	 * replaced.
	 */
	public DataSource lookupReplacedValue(DataSource original) {
		// containsKey is needed because a removed source is recorded with a null value: the lookup
		// then gives null, not the original.
		if (_replaced.containsKey(original))
			return _replaced.get(original);
		return original;
	}

	boolean isSubstituted(DataSource source) {
		return _substitutions.containsKey(source);
	}

	/**
	 * Maps one source: its substitute if it has one, else the filter's result.
	 */
	@SuppressWarnings("unchecked")
	public <Implementation> DataSource<Implementation> map(DataSource<Implementation> original) {
		DataSource<Implementation> result;
		// The substitute may itself be null, which removes the source just as a null filter result
		// does.
		if (_substitutions.containsKey(original))
			result = _substitutions.get(original);
		else if (_filter != null)
			result = _filter.map(original, this);
		else
			result = original;
		record(original, result);
		return result;
	}

	void record(DataSource original, DataSource result) {
		// Only real changes are recorded, so an unchanged source never enters the map. A later
		// mapping of the same source to a new value overwrites the earlier one.
		if (original != result)
			_replaced.put(original, result);
	}

	public DataSourceReplacementConflictHandler getConflictHandler() {
		return _conflict_handler;
	}

	/**
	 * Maps a source found in a tree of sources.
	 */
	public interface ReplacementFilter {
		DataSource map(DataSource orig, DataSourceReplacementContext context);
	}

	private final ReplacementFilter _filter;
	private final DataSourceReplacementConflictHandler _conflict_handler;
	private final DataSourceRemovalContext _removal_context;
	private final Map<DataSource, DataSource> _substitutions = new IdentityHashMap<DataSource, DataSource>();
	private final Map<DataSource, DataSource> _replaced = new IdentityHashMap<DataSource, DataSource>();
}
