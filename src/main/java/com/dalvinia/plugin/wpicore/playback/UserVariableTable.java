/*
 * Keeps a map of replay user variables keyed by name and shows it in a three-column table. The map
 * is filled from listener callbacks or from a seed snapshot. Every change calls requestUpdate,
 * which queues at most one pending run through AsyncUpdater. run clears that flag and sets a
 * copied list of rows as the viewer's input. The map is only read and written under this object's
 * lock, while the pending flag is atomic and needs no lock.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.ReplayVariableTraceContext;
import com.dalvinia.net.http.UserStateListener;
import com.dalvinia.net.http.VariableSnapshot;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Tabular inspector for the replay user variables. A {@link TableViewer} over a row snapshot, with an
 * {@link AtomicBoolean} coalescing burst changes into a single {@link AsyncUpdater} callback. Rows are
 * sorted by variable name; long values show their full length in a tooltip.
 *
 * Column layout:
 *   - Name        — variable name.
 *   - Value       — value preview.
 *   - Where set   — where the variable was set, greyed out when unknown.
 */
public class UserVariableTable implements UserStateListener, Runnable
{

	/**
	 * A row is immutable: each change builds a new row that replaces the old one.
	 */
	public static final class VariableRow
	{

		public final String name;
		public final String valuePreview;
		public final int valueLength;
		public final String whereSet;
		/**
		 * The System.nanoTime value at the moment the row was captured.
		 */
		public final long lastChangedNanos;

		VariableRow( String name,
					String valuePreview,
					int valueLength,
					String whereSet,
					long lastChangedNanos )
		{
			this.name = name;
			this.valuePreview = valuePreview;
			this.valueLength = valueLength;
			this.whereSet = whereSet;
			this.lastChangedNanos = lastChangedNanos;
		}

	}

	private final TableViewer _viewer;
	/**
	 * Keyed by variable name, so a repeated change for the same name replaces its row.
	 */
	private final Map<String, VariableRow> _rows = new HashMap<>();
	/**
	 * True while a refresh is queued and has not yet run.
	 */
	private final AtomicBoolean _update_scheduled = new AtomicBoolean( false );


	public UserVariableTable( Composite parent, Object layout_data )
	{
		_viewer = new TableViewer( parent,
									SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );
		_viewer.setContentProvider( ArrayContentProvider.getInstance() );
		// Enables tooltips on the viewer so the value column's tooltip can appear.
		ColumnViewerToolTipSupport.enableFor( _viewer );

		final Table table = _viewer.getTable();
		table.setLayoutData( layout_data );
		table.setHeaderVisible( true );
		table.setLinesVisible( true );

		createNameColumn( _viewer );
		createValueColumn( _viewer );
		createWhereSetColumn( _viewer );

		// sort by variable name, ignoring case
		_viewer.setComparator( new ViewerComparator()
		{

			public int compare( Viewer v, Object e1, Object e2 )
			{
				// Names are ordered without regard to case, for example Alpha, beta, Gamma.
				return ( (VariableRow)e1 ).name.compareToIgnoreCase( ( (VariableRow)e2 ).name );
			}
		} );

		// The initial input is the current row list, which is empty at this point.
		_viewer.setInput( snapshot() );
	}


	public Table getTable()
	{
		return _viewer.getTable();
	}


	public synchronized void seedFromSnapshot( Map<String, com.dalvinia.net.http.VariableSnapshot> snap )
	{
		// The seed replaces every row, and a null map leaves the table empty.
		_rows.clear();
		if ( snap != null )
		{
			// All seeded rows share one timestamp.
			final long now = System.nanoTime();
			for ( Map.Entry<String, com.dalvinia.net.http.VariableSnapshot> e : snap.entrySet() )
			{
				final com.dalvinia.net.http.VariableSnapshot s = e.getValue();
				_rows.put( e.getKey(), new VariableRow( e.getKey(), s.getValuePreview(),
														s.getValueLength(), s.getWhereSet(), now ) );
			}
		}
		requestUpdate();
	}


	public synchronized void clear()
	{
		_rows.clear();
		requestUpdate();
	}


	//---- UserStateListener ----//

	public synchronized void variableChanged( String name, byte[] newValue )
	{
		// Builds the preview, the length and the origin from the raw bytes and the current trace
		// context.
		final com.dalvinia.net.http.VariableSnapshot s =
				com.dalvinia.net.http.VariableSnapshot.from(
						newValue, com.dalvinia.net.http.ReplayVariableTraceContext.current() );
		_rows.put( name, new VariableRow( name, s.getValuePreview(), s.getValueLength(), s.getWhereSet(), System.nanoTime() ) );
		requestUpdate();
	}


	public synchronized void variableCleared( String name )
	{
		// An update is requested only when a row was actually removed.
		if ( _rows.remove( name ) != null )
		{
			requestUpdate();
		}
	}


	//---- UI updater ----//

	private void requestUpdate()
	{
		// Only the caller that flips the flag from false to true queues a run, so a burst of ten
		// changes before the refresh queues just one.
		if ( !_update_scheduled.compareAndSet( false, true ) )
		{
			// already have an update that will happen
			return;
		}
		AsyncUpdater.asyncIfNotDisposed( _viewer.getTable(), this );
	}


	public void run()
	{
		// The flag is cleared before the snapshot is taken, so a change that arrives during the
		// refresh queues another run instead of being lost.
		_update_scheduled.set( false );

		final Table t = _viewer.getTable();
		// Returns without effect if the table was disposed after the run was queued.
		if ( t == null || t.isDisposed() )
		{
			return;
		}
		_viewer.setInput( snapshot() );
	}


	/**
	 * Returns a snapshot list of rows showing the current state. This allows the rows to be changed during
	 * an update without crashing the UI.
	 *
	 * @return the current rows
	 */
	private synchronized List<VariableRow> snapshot()
	{
		// Copies the values under the lock so the viewer never iterates the live map.
		return new ArrayList<>( _rows.values() );
	}


	//---- columns ----//

	private static TableViewerColumn createNameColumn( TableViewer viewer )
	{
		final TableViewerColumn col = new TableViewerColumn( viewer, SWT.LEFT );
		col.getColumn().setText( TextFactory.getText( "UserVariable.column.name" ) );
		col.getColumn().setWidth( 180 );
		col.setLabelProvider( new ColumnLabelProvider()
		{

			@Override
			public String getText( Object element )
			{
				return ( (VariableRow)element ).name;
			}
		} );
		return col;
	}


	private static TableViewerColumn createValueColumn( TableViewer viewer )
	{
		final TableViewerColumn col = new TableViewerColumn( viewer, SWT.LEFT );
		col.getColumn().setText( TextFactory.getText( "UserVariable.column.value" ) );
		col.getColumn().setWidth( 320 );
		col.setLabelProvider( new ColumnLabelProvider()
		{

			@Override
			public String getText( Object element )
			{
				return ( (VariableRow)element ).valuePreview;
			}


			@Override
			public String getToolTipText( Object element )
			{
				final VariableRow r = (VariableRow)element;
				// Values up to 200 bytes get no tooltip, while a 5000-byte value shows "Full
				// length: 5000 bytes".
				if ( r.valueLength <= 200 )
				{
					return null;
				}
				return "Full length: " + r.valueLength + " bytes";
			}
		} );
		return col;
	}


	private static TableViewerColumn createWhereSetColumn( TableViewer viewer )
	{
		final TableViewerColumn col = new TableViewerColumn( viewer, SWT.LEFT );
		col.getColumn().setText( TextFactory.getText( "UserVariable.column.where_set" ) );
		col.getColumn().setWidth( 420 );
		col.setLabelProvider( new ColumnLabelProvider()
		{

			@Override
			public String getText( Object element )
			{
				return ( (VariableRow)element ).whereSet;
			}


			@Override
			public Color getForeground( Object element )
			{
				final String w = ( (VariableRow)element ).whereSet;
				// A null or "(unknown)" origin is drawn in grey; returning null keeps the default
				// colour.
				if ( w == null || w.equals( "(unknown)" ) )
				{
					return ColorCacheRef.gouchGrey();
				}
				return null;
			}
		} );
		return col;
	}


	//---- helpers ----//

	private static final class ColorCacheRef
	{

		static Color gouchGrey()
		{
			return ColorCache.GOUCH_GREY;
		}
	}

}
