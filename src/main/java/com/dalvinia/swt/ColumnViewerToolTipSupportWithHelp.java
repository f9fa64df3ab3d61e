package com.dalvinia.swt;

import com.dalvinia.util.StringUtils;

import org.eclipse.help.IContext;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Add help integration to the Column Viewer Tool Tip.
 *
 */
public class ColumnViewerToolTipSupportWithHelp extends ColumnViewerToolTipSupport {
    public ColumnViewerToolTipSupportWithHelp(ColumnViewer viewer, int style, boolean manualActivation) {
        super(viewer, style, manualActivation);
    }

    @Override
    protected boolean shouldCreateToolTip(Event event) {
    	// The flag is open only while the superclass builds the tooltip. A setHelpContextMatch
    	// call from label providers during that time is captured, and finally clears both fields
    	// so nothing carries over to the next event.
    	IN_TOOLTIP_CONFIGURATION = true;
    	boolean result;
    	IContext context;
    	try {
    		result = super.shouldCreateToolTip(event);
    		context = LAST_HELP_CONTEXT;
    	}finally {
    		IN_TOOLTIP_CONFIGURATION = false;
    		LAST_HELP_CONTEXT = null;
    	}
    	// When no normal tooltip was produced but a help context matched, that context's text is
    	// shown word-wrapped with the help link icon.
    	if(!result && context != null) {
    		setText(StringUtils.poorMansWordWrap(context.getText()));
    		setImage(PlatformUI.getWorkbench().getSharedImages().getImage(
				    ISharedImages.IMG_LCL_LINKTO_HELP));
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Notifies the current ToolTip that an appropriate context help has been matched
     * @param context
     */
    public static void setHelpContextMatch(IContext context) {
		// Ignored outside tooltip configuration. The static fields are shared by every instance.
		if(IN_TOOLTIP_CONFIGURATION)
			LAST_HELP_CONTEXT = context;
    }
    
    /**
     * Enables the tool tip in NO_RECREATE mode.
     */
    public static void enableFor(ColumnViewer viewer) {
    	// The constructor installs the support on the viewer; no reference needs to be kept.
    	new ColumnViewerToolTipSupportWithHelp(viewer, ColumnViewerToolTipSupport.NO_RECREATE, false);
    }
    
    /**
     * Enables the tool tip with the given style.
     */
    public static void enableFor(ColumnViewer viewer, int style) {
    	new ColumnViewerToolTipSupportWithHelp(viewer, style, false);
    }

    /* Properties */
    private static boolean IN_TOOLTIP_CONFIGURATION = false;
	private static IContext LAST_HELP_CONTEXT = null;
}
