/*
 * Draws a pulsing yellow border around a control for a limited time. scheduleNow starts one
 * AttentionState, which adds itself as a paint listener and uses Display.timerExec to flip the
 * border on and off until the duration passes. It then removes itself and clears _current_state so
 * that a later call can start again. scheduleNow and the timer work with the widget and the
 * display timer, so calls belong on the display's thread.
 */
package com.dalvinia.swt;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class ControlAttentionIndicator {
    
    /**
     * The defaults are 4 pulses per second, giving a 125 ms toggle delay, a 750 ms total and the
     * system yellow; the border thickness default of 10 comes from its field.
     */
    public ControlAttentionIndicator(Control ctrl) {
        _control = ctrl;
        setPulseRatePerSecond(4);
        setMaxAttentionDuration(750, TimeUnit.MILLISECONDS);
        _color = ctrl.getDisplay().getSystemColor(SWT.COLOR_YELLOW); 
    }
    
    /**
     * One pulse is an on phase plus an off phase, so the delay is half a second divided by the
     * rate, using integer division: 3 gives 166 ms, and rates above 500 give 0.
     */
    public void setPulseRatePerSecond(int pulses_per_second) {
        if(pulses_per_second <= 0){throw new IllegalArgumentException(Integer.toString(pulses_per_second));}
        //let one pulse equal one on/one off
        _event_scheduling_delay_ms = (1000/2) / pulses_per_second;
    }

    public void setMaxAttentionDuration(long ms_value, TimeUnit ms) {
        if( ms_value <= 0 ){throw new IllegalArgumentException(""+ms_value + " " + ms.toString());}
        _max_duration_ms = ms.toMillis(ms_value);
    }
    
    public void setBorderThickness(int thickness) {
        if(thickness <= 0){throw new IllegalArgumentException(Integer.toString(thickness));} 
        _border_thickness = thickness;
    }
    
    /**
     * A call while pulsing is active is ignored, so repeated requests do not stack listeners or
     * timers.
     */
    public void scheduleNow() {
        if( _current_state != null ) {
            return;
        }
        _current_state = new AttentionState();
        _current_state.activatePulsing();
    }
    
    private class AttentionState implements PaintListener
    {
        @Override
        public void paintControl(PaintEvent e) {
            if( !_highlight_on ) {
                return;
            }
            // Line width and foreground are restored in finally so that later painting with the
            // same GC is unaffected.
            final int oldwidth = e.gc.getLineWidth();
            final Color oldcolor = e.gc.getForeground();
            final Point size = _control.getSize();
            try {
                e.gc.setLineWidth(_border_thickness);
                e.gc.setForeground(_color);
                e.gc.drawRectangle(0, 0, size.x, size.y);
            }finally {
                e.gc.setLineWidth(oldwidth);
                e.gc.setForeground(oldcolor);
            }
        }
        
        public void activatePulsing() {
            _control.addPaintListener(this);
            _control.redraw(); //don't wait for event to schedule
            // The first toggle comes one delay after the border is shown. The delay, duration,
            // thickness and colour fields are read again on every tick, so changing them mid-pulse
            // takes effect at once.
            _control.getDisplay().timerExec( _event_scheduling_delay_ms, new Runnable() {

                @Override
                public void run() {

                    if( _control.isDisposed() ) {
                        return; //give up
                    }
                    if( isComplete() ) {
                        _highlight_on = false;
                        _control.removePaintListener(AttentionState.this);
                        _current_state = null;
                    }else {
                        _highlight_on = !_highlight_on;
                        _control.getDisplay().timerExec( _event_scheduling_delay_ms, this );
                    }
                    _control.redraw();
                }
                private boolean isComplete() {
                    // Elapsed time counts from when this Runnable was created at activation. With
                    // the defaults, the border is removed at the first tick at or after 750 ms.
                    final long elapsed_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-_start_time);
                    if( elapsed_time >= _max_duration_ms ) {
                        return true;
                    }
                    return false;
                }
                
                private final long _start_time = System.nanoTime();
            });
        }
        
        /**
         * Starts on so that the immediate redraw in activatePulsing already shows the border.
         */
        boolean _highlight_on = true;
    }
    
    /* properties */
    long _max_duration_ms;
    int _border_thickness = 10;
    Color _color;
    int _event_scheduling_delay_ms;
    AttentionState _current_state;
    final Control _control;
}
