package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.param.MissingParameterException;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.param.ParameterProviderListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * Read-only view of the parameter values retrieved from a {@link ParameterProvider}. When a
 * provider is set, its current values are peeked; after that the table is kept up to date through
 * the {@link ParameterProviderListener} interface as values are retrieved and rows released.
 */
public class ParameterProviderStateTable implements ParameterProviderListener, Runnable
{
    /**
     * One retrieved parameter value. Public fields for convenient access by the label provider.
     */
    public static final class Row
    {
        public final String dataset;
        public final String field;
        /**
         * Rows are rebuilt from the maps on every refresh, so a Row reflects the state at the time
         * it was built.
         */
        public volatile String value;
        public volatile boolean released;

        Row(String dataset, String field, String value)
        {
            this.dataset = dataset;
            this.field = field;
            this.value = value;
        }
    }

    private final TableViewer _viewer;

    /** dataset name > field name > value. All access synchronized on this table's monitor. */
    private final Map<String, Map<String, String>> _datasets = new TreeMap<>();

    /** Datasets whose row has been released. All access synchronized on this table's monitor. */
    private final Set<String> _released = new HashSet<>();

    /**
     * True while a UI refresh is queued, so a burst of changes produces a single refresh.
     */
    private final AtomicBoolean _update_scheduled = new AtomicBoolean(false);
    private ParameterProvider _provider;

    /**
     * Instantiates the table viewer. Initially empty: need to use {@link #setProvider}.
     *
     * @param parent the composite that is to parent the table
     */
    public ParameterProviderStateTable(Composite parent)
    {
        _viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        _viewer.setContentProvider(ArrayContentProvider.getInstance());

        Table table = _viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        createDatasetColumn(_viewer);
        createFieldColumn(_viewer);
        createValueColumn(_viewer);

        // Sorting ignores case, unlike the case-sensitive TreeMaps. For example, the maps order
        // "B" before "a", but the table shows "a" first.
        _viewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer v, Object e1, Object e2)
            {
                Row r1 = (Row) e1;
                Row r2 = (Row) e2;
                int c = r1.dataset.compareToIgnoreCase(r2.dataset);
                return c != 0 ? c : r1.field.compareToIgnoreCase(r2.field);
            }
        });

        // The maps are still empty here, so the table starts with no rows.
        _viewer.setInput(buildRows());
    }

    public Control getControl()
    {
        return _viewer.getTable();
    }

    /**
     * Sets the parameter provider for which to show state. Pass null to detach.
     *
     * @param provider to get current state from
     */
    public synchronized void setProvider(ParameterProvider provider)
    {
        // Provider has not changed:
        if (this._provider == provider) return;

        if (this._provider != null)
        {
            // Detaching does not clear the maps. Passing null leaves the last provider's rows on
            // screen until clear() is called.
            this._provider.removeListener(this);
        }

        this._provider = provider;
        if (this._provider != null)
        {
            // Start with a clean slate:

            this._datasets.clear();
            this._released.clear();

            // Start listening for new parameter value retrievals, but only
            // after the provider has really been set...
            this._provider.addListener(this);

            // And snapshot the current state.
            for (String dataset : this._provider.getDatasetNames())
            {
                for (String field : this._provider.getDatasetFieldNames(dataset))
                {
                    ParamID id = new ParamID(dataset, field);
                    try
                    {
                        byte[] value = this._provider.peekValue(id);
                        // Fields with no current value get no row until a value is retrieved.
                        if (value != null)
                        {
                            // This reuses the listener path to record the value. Because this
                            // method holds the monitor, a concurrent callback from the provider
                            // waits until the snapshot is complete.
                            valueRetrieved(id, value);
                        }
                    }
                    catch (MissingParameterException mpe)
                    {
                        // The dataset and field names came from the provider itself, but
                        // guard against it anyway.
                        Debug.log.out("ParameterProviderStateTable - unable to peek value for parameter identified by provider", mpe);
                    }
                }
            }
            // This covers a provider with no values. Any refresh already queued by valueRetrieved
            // absorbs this request.
            this.requestUpdate();
        }
    }

    /** Resets the table to its empty state. */
    public synchronized void clear()
    {
        this._datasets.clear();
        this._released.clear();
        this.requestUpdate();
    }

    @Override
    public synchronized void valueRetrieved(ParamID param, byte[] value)
    {
        // A retrieved value means the dataset's row is back in use.
        boolean changed = this._released.remove(param.getDataset());

        Map<String, String> fields = this._datasets.get(param.getDataset());
        if (fields == null)
        {
            fields = new TreeMap<String, String>();
            this._datasets.put(param.getDataset(), fields);
            changed = true;
        }

        // The bytes are decoded with the platform default charset.
        String newval = new String(value);
        String oldval = fields.put(param.getField(), newval);
        // A refresh is needed only if the dataset is new, was un-released, or the text differs.
        // Retrieving the same value again causes no refresh.
        changed |= !newval.equals(oldval);

        if (changed)
        {
            this.requestUpdate();
        }
    }

    @Override
    public synchronized void rowReleased(String dataset)
    {
        // Set.add returns false for an already-released dataset, so repeated releases do not
        // trigger a refresh.
        if (this._released.add(dataset))
        {
            this.requestUpdate();
        }
    }

    /**
     * The compare-and-set allows only one pending refresh at a time, whichever thread reports the
     * change.
     */
    private void requestUpdate()
    {
        // Coalesce rapid change notifications into a single UI refresh.
        if (!this._update_scheduled.compareAndSet(false, true)) return;
        AsyncUpdater.asyncIfNotDisposed(this._viewer.getTable(), this);
    }

    @Override
    public void run()
    {
        // The flag is cleared before the rows are rebuilt, so a change arriving during the rebuild
        // schedules another run instead of being lost.
        this._update_scheduled.set(false);
        Table t = this._viewer.getTable();
        // The table may be disposed between the time the refresh is scheduled and the time it
        // runs.
        if (t == null || t.isDisposed()) return;

        this._viewer.setInput(buildRows());
    }

    /**
     * Synchronized so both maps are read as one consistent state. Each call returns new Row
     * objects that replace the viewer input wholesale.
     */
    private synchronized List<Row> buildRows()
    {
        List<Row> rows = new ArrayList<Row>();
        for (Map.Entry<String, Map<String, String>> ds : this._datasets.entrySet())
        {
            // Release is tracked per dataset, so every field row of that dataset is marked.
            boolean released = this._released.contains(ds.getKey());
            for (Map.Entry<String, String> f : ds.getValue().entrySet())
            {
                Row r = new Row(ds.getKey(), f.getKey(), f.getValue());
                r.released = released;
                rows.add(r);
            }
        }
        return rows;
    }

    private static TableViewerColumn createDatasetColumn(TableViewer viewer)
    {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT);
        col.getColumn().setText(TextFactory.getText("ParameterProvider.column.dataset"));
        col.getColumn().setWidth(180);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                Row r = (Row) element;
                // For a released row, the dataset name is passed as the argument to the
                // "ParameterProvider.released" text. All three columns also turn grey.
                return r.released ? TextFactory.getText("ParameterProvider.released", new Object[]{r.dataset}) : r.dataset;
            }

            @Override
            public Color getForeground(Object element)
            {
                return ((Row) element).released ? ColorCacheRef.gouchGrey() : null;
            }
        });
        return col;
    }

    private static TableViewerColumn createFieldColumn(TableViewer viewer)
    {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT);
        col.getColumn().setText(TextFactory.getText("ParameterProvider.column.field"));
        col.getColumn().setWidth(180);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                return ((Row) element).field;
            }

            @Override
            public Color getForeground(Object element)
            {
                return ((Row) element).released ? ColorCacheRef.gouchGrey() : null;
            }
        });
        return col;
    }

    private static TableViewerColumn createValueColumn(TableViewer viewer)
    {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT);
        col.getColumn().setText(TextFactory.getText("ParameterProvider.column.value"));
        col.getColumn().setWidth(400);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                return ((Row) element).value;
            }

            @Override
            public Color getForeground(Object element)
            {
                return ((Row) element).released ? ColorCacheRef.gouchGrey() : null;
            }
        });
        return col;
    }

    /** Fetches colors from the {@link ColorCache} on demand. */
    private static final class ColorCacheRef
    {
        static Color gouchGrey()
        {
            return ColorCache.GOUCH_GREY;
        }
    }
}
