package com.dalvinia.plugin.wpicore;

import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.ui.PlatformUI;

/**
 * utility class for help topic specifications and loading via uri
 */
public class HelpUtils
{
	/**
	 *  topic repositories help - manually maintained page
	 */
	public static final int ID_REPOSITORIES = 1;
	
	/**
	 * topic Supported Operating Systems - manually maintained page
	 */
	public static final int ID_OSX = 2;
	
	/**
	 * Sized so the ID constants index it directly. Slot 0 is unused and is excluded by the range
	 * check in showHelp(int).
	 */
	private static final String[] PAGE_NAMES = new String[3];
	static {
		PAGE_NAMES[ID_REPOSITORIES] = "Repositories.html";
		PAGE_NAMES[ID_OSX] = "OSX.htm";
	}
	
	/**
	 * Displays online help defined by the provided id in a browser
	 * 
	 * @param topic_id identifier of the topic to be shown (one of the Id constants from this class)
	 */
	public static void showHelp(int topic_id)
	{
		// Accepts only 1 to PAGE_NAMES.length-1, currently 1 and 2. For example, 0 or 3 throws.
		if (topic_id < ID_REPOSITORIES || topic_id > PAGE_NAMES.length-1)
			throw new IllegalArgumentException("topic_id must be one of the ID constants from this class");
		showHelp(HelpUtils.PAGE_NAMES[topic_id]);
	}
    
    /**
     * Displays online help defined by the provided page name in a browser
     * @param file_path path to the page to load
     */
    public static void showHelp(String file_path)
    {
        // For example "Repositories.html" becomes "/" + WPI_HELP_PLUGIN_ID +
        // "/Content/Repositories.html".
        final String internal_help = '/' + WpiCore.WPI_HELP_PLUGIN_ID + "/Content/" + file_path;

        // Displaying the help page relies on the SWT Display, so schedule it to be done
        // in the UI thread and allow this thread to continue immediately.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run()
            {
                // Counted each time a page is actually displayed, not when it is requested.
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPORTHELP);

                // show the page through the Eclipse help system
                PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(internal_help);
            }
        });
    }
}
