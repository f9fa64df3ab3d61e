/*
 * Holds one pending change to a sash form and applies it when execute is called. For a SashForm
 * the change is either new pane weights or a maximized child, and for a LiveSashForm it is a
 * maximized child. Each constructor sets only the fields its change needs, and execute picks the
 * branch from which of them are non-null. It does nothing once the target form has been disposed.
 */
package com.dalvinia.swt.async;

import com.novocode.naf.swt.custom.LiveSashForm;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Control;

public class SashFormUpdate implements AsyncUpdateTarget
{
    public SashFormUpdate(SashForm form, int[] weights)
    {
        _form = form;
        _weights = weights;
    }

    public SashFormUpdate(SashForm form, Control control)
    {
        _form = form;
        _control = control;
    }

    public SashFormUpdate(LiveSashForm form, Control control)
    {
        _custom_form = form;
        _control = control;
    }

    public void execute()
    {
        if (_form != null)
        {
            if (_form.isDisposed())
            {
                return;
            }

            // Only the first constructor sets weights, and it never sets _control, so one SashForm
            // update applies exactly one of the two changes.
            if (_weights != null)
            {
                _form.setWeights(_weights);
            }
            else
            if (_control != null)
            {
                _form.setMaximizedControl(_control);
            }
        }
        else
        {
            if (_custom_form != null)
            {
                if (_custom_form.isDisposed())
                {
                    return;
                }
                
                _custom_form.setMaximizedControl(_control);
            }
        }
    }
    
    private SashForm _form;
    private LiveSashForm _custom_form;
    private int[] _weights;
    private Control _control;    
}
