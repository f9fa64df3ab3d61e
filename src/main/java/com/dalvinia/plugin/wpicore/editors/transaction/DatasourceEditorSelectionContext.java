package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A Collection of selected data sources - may also return the common
 * base type in the collection, if possible
 */
public abstract class DatasourceEditorSelectionContext {

    /** A name to use as a default label for the widget */
    public abstract String getName();

    /** An initial charset to use for text values. May be null if this element
     * of the UI is not parameterizable by its byte source.
     */
    public String getTextCharsetName() { return null; }

    /** may never be null - but may be cleared
     */
    public abstract Collection<? extends DataSource> getSources();

    /** returns a source from the selection. if there are multiple selected
     *  datasources that are not all equal, returns null
     */
    public DataSource getSource() {
        // getSources is never null, but an empty selection gives null.
        Collection<? extends DataSource> sources = getSources();
        if (sources.isEmpty()) return null;
        Iterator<? extends DataSource> it = sources.iterator();
        DataSource ds = it.next();
        // A null first element is returned without comparing the rest.
        if (ds != null) while (it.hasNext()) {
            if (!ds.equals(it.next())) return null;
        }
        return ds;
    }

    /**
     * Returns the most specific DataSource class or interface that every selected source is an
     * instance of. Returns null for an empty selection or when no type is shared.
     */
    public Class<? extends DataSource> getSourceType() {
        Collection<? extends DataSource> sources = getSources();
        if (sources.isEmpty()) return null;
        Collection<Class<? extends DataSource>> types = new LinkedList<Class<? extends DataSource>>();
        Iterator<? extends DataSource> srcit = sources.iterator();
        DataSource ds = srcit.next();
        Class<?> c = ds.getClass();
        // Walks up from the first source's class, building a list ordered most specific first.
        // Each directly declared interface is moved behind the class being visited. For A extends
        // B, with both declaring I, the list goes [A, I], then [A, B, I].
        while (DataSource.class.isAssignableFrom(c)) {
            Class<?>[] interfaces = c.getInterfaces();
            types.removeAll(Arrays.asList(interfaces));
            types.add(c.asSubclass(DataSource.class));

            for (Class<?> iface : interfaces) {
                if (DataSource.class.isAssignableFrom(iface)) types.add(iface.asSubclass(DataSource.class));
            }
            c = c.getSuperclass();
        }
        // Each further source drops the entries it is not an instance of.
        while (srcit.hasNext()) {
            ds = srcit.next();
            Iterator<Class<? extends DataSource>> clsit = types.iterator();
            while (clsit.hasNext()) {
                if (!(c = clsit.next()).isInstance(ds)) {
                    clsit.remove();
                    // An empty list means the sources have no common type.
                    if (types.isEmpty()) return null;
                } else {
                    // Entries after a matching class are its superclasses and the interfaces they
                    // declare, so they match too and need no check.
                    if (!c.isInterface()) break;
                }
            }
        }
        // The first surviving entry is the most specific common type.
        return CollectionUtils.<Class<? extends DataSource>>first(types);
    }

    /**
     * Can only return a general DataSource if there is no reason to limit the user to particular concrete types. */
    public Class<? extends DataSource> getAllowedReplacementType() { return DataSource.class; }

    /**
     * Get any base input value from which some of the selected data sources may
     *  have been evaluated.
     */
    public abstract ByteBuffer getBaseValue();

    /**
     * Chooses the text to edit, in this order: the first constant source anywhere in the
     * selection, then the base of the first derived source, then a source wrapping the base value,
     * then an empty fixed value in the text charset.
     */
    public ConstantDataSource getTextSource() {
        Collection<? extends DataSource> sources = getSources();
        for (DataSource ds : sources) {
            if (ds instanceof ConstantDataSource) return (ConstantDataSource)ds;
        }
        for (DataSource ds : sources) {
            if (ds instanceof DerivedDataSource) return ((DerivedDataSource)ds).getBaseSource();
        }
        ByteBuffer baseval = getBaseValue();
        if (baseval != null) {
            return ByteArrayDataSource.wrapByteBuffer(
                DataSourceInitializer.createUserInitiatedContext(),
                baseval
                );
        } else {
            return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "" , getTextCharsetName());
        }
    }

}
