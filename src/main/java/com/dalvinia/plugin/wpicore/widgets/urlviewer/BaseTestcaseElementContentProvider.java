/*
 * Base content provider that keeps a viewer's input and listens for change events from every
 * iComposite it contains. inputChanged detaches from the old input, attaches to the new one by
 * walking collections and arrays, and records a fresh ViewerAssociation; dispose only detaches and
 * clears. Update runnables capture the association current when they are created and refresh only
 * if it is still current when they run, so work queued for an older input is dropped. With
 * DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS on, runs record queueing and refresh times, which are
 * logged and reset whenever an input is discarded.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public abstract class BaseTestcaseElementContentProvider extends RecursiveCompositeListener implements IContentProvider
{
    @Override
    public void dispose()
    {
        discardOldInput();
    }

    private void discardOldInput()
    {
        // Clearing the association first turns any update already queued for this input into a
        // no-op when it runs.
        _viewer = null;

        if ( _input != null )
        {
            deregisterFromCompositeEvents( _input );
            _input = null;

            // Timing figures are logged once per discarded input, and only when an input was set.
            if ( DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS )
                emitAndResetEventTimeAverages();
        }
    }

    public static Object unwrap( iComposite element )
    {
        // Peels nested CompositeWrapper layers until it reaches a non-wrapper; null comes back as
        // null.
        Object unwrapped = element;
        while ( unwrapped instanceof CompositeWrapper )
            unwrapped = (( CompositeWrapper )unwrapped).getWrappedObject();
        return unwrapped;
    }

    @SuppressWarnings("rawtypes")
    protected void deregisterFromCompositeEvents( Object input )
    {
        // Walks collections and arrays recursively, nested ones included, and detaches from each
        // iComposite found, skipping anything else; it mirrors registerForCompositeEvents so every
        // attached element is detached again.
        if ( input instanceof Collection )
        {
            for ( Object o : (Collection)input )
                deregisterFromCompositeEvents( o );
        }
        else if ( input instanceof Object[] )
            for ( Object o : (Object[])input )
                deregisterFromCompositeEvents( o );
        else if ( input instanceof iComposite )
            detachFrom( (iComposite)input, false );
    }

    @SuppressWarnings("rawtypes")
    protected void registerForCompositeEvents( Object input )
    {
        // Same walk as deregistration, but attaching to each iComposite found.
        if ( input instanceof Collection )
        {
            for ( Object o : (Collection)input )
                registerForCompositeEvents( o );
        }
        else if ( input instanceof Object[] )
            for ( Object o : (Object[])input )
                registerForCompositeEvents( o );
        else if ( input instanceof iComposite )
            attachTo( (iComposite)input, false );
    }

    @Override
    public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
    {
        // The old input is detached before the new one is attached, and a new association object
        // is made on every call, even for the same viewer, so updates scheduled for the previous
        // input no longer match.
        discardOldInput();

        _input = newInput;
        registerForCompositeEvents( newInput );

        _viewer = new ViewerAssociation( viewer );
    }

    protected ViewerAssociation getCurrentAssociation()
    {
        return _viewer;
    }

    protected Object getInput()
    {
        return _input;
    }

    //----------  TESTING/TRACKING CODE FOR DETERMINING EVENT SCHEDULING DELAYS ---------------------------

    protected static class ViewerAssociation
    {
        ViewerAssociation( final Viewer viewer )
        {
            // The control is captured once so scheduling can reach it without going through the
            // viewer.
            _viewer = viewer;
            _control = viewer.getControl();
        }

        final Viewer _viewer;
        final Control _control;
    }

    protected class ViewerUpdate implements Runnable
    {
        ViewerUpdate( final ViewerAssociation v )
        {
            // The association is fixed at creation, and run compares it by identity with the
            // current one.
            _expect = v;
        }

        protected ViewerAssociation getExpectedAssociation()
        {
            return _expect;
        }

        @Override
        public void run()
        {
            long run_time = System.nanoTime();

            // A mismatch means the input changed or the provider was disposed after scheduling, so
            // the stale refresh is skipped.
            if ( getCurrentAssociation() == _expect )
            {
                update( _expect._viewer );

                // Wait time runs from this object's creation to the start of run; update time is
                // how long update took.
                if ( DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS )
                    recordEventTime( run_time - _event_scheduling_time, System.nanoTime() - run_time );
            }
        }

        public void update( Viewer viewer )
        {
            // The default update is a full refresh; subclasses can override it with something
            // narrower.
            viewer.refresh();
        }

        public void schedule()
        {
            // Hands this runnable to AsyncUpdater together with the control captured in the
            // association.
            AsyncUpdater.asyncIfNotDisposed( _expect._control, this );
        }

        /**
         * Set when the update object is built, which counts as the moment the event was scheduled.
         */
        private final long _event_scheduling_time = System.nanoTime();
        private final ViewerAssociation _expect;
    }

    private static final class TimingMetric
    {
        TimingMetric()
        {
            reset();
        }

        /**
         * Every method is synchronized, so record, emit and reset see the four fields in a
         * consistent state.
         */
        public synchronized void record( final long value )
        {
            if ( value < _min )
                _min = value;
            if ( value > _max )
                _max = value;
            _total += value;
            ++_values;
        }

        public synchronized void emit( final PrintWriter out )
        {
            // With no samples, min and max still hold their sentinels, so nothing numeric is
            // printed.
            if ( _values == 0 )
            {
                out.println( "No values" );
                return;
            }

            out.print( "min: " );
            DateUtil.writeMeasuredNanoTime( _min, out );

            out.print( ", avg: " );
            // The average uses integer division, so any fraction of a nanosecond is dropped.
            DateUtil.writeMeasuredNanoTime( _total / _values, out );

            out.print( ", max: " );
            DateUtil.writeMeasuredNanoTime( _max, out );

            out.print( ", sample size: " );
            out.print( _values );
            out.print( " values" );
        }

        public synchronized void reset()
        {
            // The sentinels make the first recorded value become both min and max.
            _min = Long.MAX_VALUE;
            _max = Long.MIN_VALUE;
            _total = 0;
            _values = 0;
        }

        private long _min;
        private long _max;
        private long _total;
        private int _values;
    }

    final synchronized void recordEventTime( final long wait_time, final long update_time )
    {
        // OR-ing the two values keeps the sign bit if either has it, so a single test rejects a
        // negative wait or update time; for example, 5 and -1 OR to a negative number.
        if ( ( wait_time | update_time ) < 0 )
            throw new IllegalArgumentException();
        _wait_times.record( wait_time );
        _update_times.record( update_time );
    }

    final void emitAndResetEventTimeAverages()
    {
        // Builds the whole report in memory so it reaches the log as one message, then clears both
        // metrics for the next input.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        pw.println( getClass().getSimpleName() );

        pw.print( "\tevent wait duration: " );
        _wait_times.emit( pw );
        pw.println();

        pw.print( "\tevent update duration: " );
        _update_times.emit( pw );

        pw.close();
        Debug.log.out( sw.toString() );

        _wait_times.reset();
        _update_times.reset();
    }

    private final TimingMetric _wait_times = new TimingMetric();
    private final TimingMetric _update_times = new TimingMetric();
    /**
     * Volatile so that a change made by inputChanged or dispose is seen by the check in
     * ViewerUpdate.run.
     */
    private volatile ViewerAssociation _viewer;
    /**
     * A static switch shared by all providers, read when an update finishes and when an input is
     * discarded.
     */
    public static boolean DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS = false;

    /**
     * The input last passed to inputChanged; null after dispose.
     */
    private Object _input;
}
