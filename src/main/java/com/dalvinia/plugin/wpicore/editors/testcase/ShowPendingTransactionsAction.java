/*
 * Check-box action that toggles whether the ordered URL tree shows pending transactions. run
 * applies the new check state to the viewer and saves it in SystemProperties as the editor's
 * pending-activity setting. setState sets the checkbox and viewer to a given state without saving
 * it.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;

/**
 * TestcaseEditor action for showing or hiding pending transactions in the
 * ordered viewer.
 */
class ShowPendingTransactionsAction extends Action
{
    public ShowPendingTransactionsAction (OrderedUrlTreeFactory viewer)
    {
        super (TextFactory.getText ("TestcaseEditor.show_pending_txns"), Action.AS_CHECK_BOX); //$NON-NLS-1$
        _viewer = viewer;
        setImageDescriptor (WPImageCache.getInstance ()
                            .getImageDescriptor (PENDING_IMAGE_NAME));
    }

    public void setState (boolean b)
    {
        setChecked (b);
        // The viewer is updated here, because setChecked does not call run.
        _viewer.setShowPendingTransactions (b);
    }

    @Override public void run ()
    {
        boolean show = isChecked ();
        // run is invoked after the checkbox toggles, so isChecked already holds the new state.
        _viewer.setShowPendingTransactions (isChecked ());
        SystemProperties.getInstance ().setShowPendingActivityInEditor (show);
    }

    private final OrderedUrlTreeFactory _viewer;

    /**
     * Image key used to fetch the action icon from WPImageCache.
     */
    public static final String PENDING_IMAGE_NAME = "hour_glass.gif";
}
