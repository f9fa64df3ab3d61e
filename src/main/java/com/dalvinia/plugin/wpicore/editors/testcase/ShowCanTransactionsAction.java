/*
 * Check-box action that toggles whether the ordered URL tree shows CAN transactions. run applies
 * the new check state to the viewer and stores it in SystemProperties. setState applies a given
 * state to the checkbox and the viewer without storing it.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;

/**
 * TestcaseEditor action for showing or hiding CAN transactions in the
 * ordered viewer.
 */
class ShowCanTransactionsAction extends Action
{
    public ShowCanTransactionsAction (OrderedUrlTreeFactory viewer)
    {
        super (TextFactory.getText ("Show_CAN_txns"), Action.AS_CHECK_BOX); //$NON-NLS-1$
        _viewer = viewer;
        setImageDescriptor (WPImageCache.getInstance ()
                            .getImageDescriptor (CAN_IMAGE_NAME));
    }

    public void setState (boolean b)
    {
        setChecked (b);
        // Updates the viewer directly, because setChecked alone does not invoke run.
        _viewer.setShowCanTransactions (b);
    }

    @Override public void run ()
    {
        boolean show = isChecked ();
        // By the time run is called, the checkbox has already toggled, so isChecked gives the new
        // state.
        _viewer.setShowCanTransactions (isChecked ());
        SystemProperties.getInstance ().setShowInterceptsInEditor (show);
    }

    private final OrderedUrlTreeFactory _viewer;

    /**
     * Image key looked up in WPImageCache for the action icon.
     */
    public static final String CAN_IMAGE_NAME = "arrows-left-right.png";
}
