/*
 * Opens the selection in the editor or report given by a fixed OpenWith choice. Each time the
 * selection changes it first rebuilds its label from a summary of the selection and picks an icon
 * for that choice. It is then enabled only if some selected resource can be opened that way. run
 * hands the selection and the choice to Navigator2.open.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NavigatorEditAction extends NavigatorSelectionListenerAction
	{
	public NavigatorEditAction(NavigatorResource.OpenWith open_with)
		{
		super(TextFactory.getText("Open"));
		// May be null; it is fixed for the action's lifetime and drives label, icon, enablement
		// and run.
		_open_with = open_with;
		}
	
	@Override
	public void run()
		{
		Navigator2.open(getNavigatorSelection(), _open_with);
		}
	
	private void updateNameAndImage()
		{
		// The summary fills the X in every label variant below.
		final String summary = getNavigatorSelection().summarize(true);
		// Default label; only the report-like and loadtest cases replace it with an "as ..."
		// variant.
		String name = TextFactory.getText("Open_X",summary);
		ImageDescriptor image = null;
		// The guard is needed because a switch on a null enum throws NullPointerException; null
		// keeps the default label and no icon.
		if(_open_with!=null)
			{
			switch(_open_with)
				{
				case BROWSER_TESTCASE_EDITOR:
					image = WPImageCache.getInstance().getImageDescriptor("16x16/testcase.png");
					break;
				case TESTCASE_EDITOR:
					image = WPImageCache.getInstance().getImageDescriptor("16x16/testcase.png");
					break;
				case DATASET_EDITOR:
					image = WPImageCache.getInstance().getImageDescriptor("16x16/dataset.png");
					break;
				case LOAD_PROFILE_EDITOR:
					image = WPImageCache.getInstance().getImageDescriptor("16x16/config.png");
					break;
				case LOADTEST_EDITOR:
					name = TextFactory.getText("Open_X_As_Loadtest_Results",summary);
					// Unlike the other icons, this one is not taken from the 16x16 set.
					image = WPImageCache.getInstance().getImageDescriptor("loadtest.png");
					break;
				case TESTCASE_REPORT:
					name = TextFactory.getText("Open_X_As_Testcase_Report",summary);
					image = WPImageCache.getInstance().getImageDescriptor("16x16/report.png");
					break;
				case BASELINE_REPORT:
					name = TextFactory.getText("Open_X_As_Baseline_Report",summary);
					image = WPImageCache.getInstance().getImageDescriptor("16x16/report.png");
					break;
				case LOADTEST_RESULTS:
					name = TextFactory.getText("Open_X_As_Loadtest_Report",summary);
					image = WPImageCache.getInstance().getImageDescriptor("16x16/report.png");
					break;
				case METRICS_DASHBOARD:
					name = TextFactory.getText("Open_X_As_Metrics_Dashboard",summary);
					image = WPImageCache.getInstance().getImageDescriptor("16x16/report.png");
					break;					
				case REPORT_CONVENIENCE:
					image = WPImageCache.getInstance().getImageDescriptor("16x16/report.png");
					break;
				}
			}
		setText(name);
		// Any constant without a case leaves image null, which clears the icon.
		setImageDescriptor(image);
		}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection)
		{
		// The label and icon are refreshed even when the action ends up disabled; this override
		// does not call super.updateSelection.
		updateNameAndImage();
		// Enabled when at least one selected resource is openable with this choice.
		if(getNavigatorSelection().getOpenableWith(_open_with).size()>0)
			{
			return true;
			}
		else
			{
			return false;
			}
		}
	
	private NavigatorResource.OpenWith _open_with;
	}
