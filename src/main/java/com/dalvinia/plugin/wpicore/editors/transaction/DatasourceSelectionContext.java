/*
 * Wraps exactly one datasource, possibly null, as a selection context. Each query is answered from
 * that source directly instead of through the base class's multi-source logic. For the base value
 * it falls back to an optional parent context.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * A selection of a single datasource, but not necessarily having any parent editing context
 */
public class DatasourceSelectionContext extends DatasourceEditorSelectionContext {

    private final DataSource _initial_source;
    private final DatasourceEditorSelectionContext _parent_context;

    public DatasourceSelectionContext(DatasourceEditorSelectionContext context, DataSource source) {
        _parent_context = context;
        _initial_source = source;
    }

    public DatasourceSelectionContext(DataSource initsource) {
        this(null,initsource);
    }

    @Override public String getName() { return "Name"; }
    @Override public DataSource getSource() { return _initial_source; }
    /**
     * Collections.singleton accepts null, so a null source gives a one-element collection holding
     * null rather than an empty one.
     */
    @Override public Collection<DataSource> getSources() { return Collections.singleton(_initial_source); }
    @Override public Class<? extends DataSource> getSourceType() { return _initial_source == null ? null : _initial_source.getClass(); }

    @Override public ByteBuffer getBaseValue() {
        // A derived source's own base source wins; the parent context is consulted only otherwise.
        if (_initial_source instanceof DerivedDataSource) return ((DerivedDataSource)_initial_source).getBaseSource().getValue();
        if (_parent_context != null) return _parent_context.getBaseValue();
        return null;
    }
}
