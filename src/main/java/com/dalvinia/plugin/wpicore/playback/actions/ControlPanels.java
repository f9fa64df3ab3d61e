/*
 * Shared helpers that build the recording toolbar panel: a one-column grid composite holding a
 * flat, wrapping toolbar that fills the width and is centered vertically.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class ControlPanels
{
    /**
     * FLAT gives flat buttons, and WRAP lets the toolbar wrap its items.
     */
    public final static int TB_STYLE_BITS = SWT.FLAT | SWT.WRAP;

    public static Layout createLayout()
    {
        return new GridLayout (1, false);
    }

    public static Object createLayoutData()
    {
        return new GridData (SWT.FILL, SWT.CENTER, true, true);
    }

    public static Control createRecordingControl (Composite parent, ActionContributionItemFactory cif)
    {
        Composite recording_control = new Composite (parent, SWT.NONE);
        recording_control.setLayout (createLayout());

        ToolBarManager tb = new ToolBarManager (TB_STYLE_BITS);
        // The recording toolbar holds a single stop-recording button, wrapped by the item factory.
        tb.add (cif.wrap (new StopRecordingAction()));
        tb.createControl (recording_control).setLayoutData (createLayoutData());

        return recording_control;
    }
}
