/*
 * Creates a data set in the single selected repository, records the creation in the session usage
 * log, and opens it in the data set editor. The undo history is cleared first. The default name is
 * built against the names of the existing data sets.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

class NewDataSetAction extends NavigatorSelectionListenerAction {
	public NewDataSetAction() {
		super(TextFactory.getText("Dataset"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/dataset.png"));
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}

		// Enabled only when the selection spans exactly one repository and is write enabled.
		if (getNavigatorSelection().getSelectedRepositories().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled()) {
			return true;
		}
		return false;
	}

	public void run() {
		NavigatorUtils.clearUndoHistory();
		Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();
		Set<String> names = new HashSet<String>();
		for (DataSet dataset : repository.getDatasetList()) {
			names.add(dataset.getName());
		}
		String default_name = NameManager.synthesizeName(TextFactory.getText("New_Dataset"), names);
		// The new data set starts with one field, named by the localized "Field" text, and one row
		// given as an empty string array.
		DataSet ds = new DataSet(default_name, new String[] { TextFactory.getText("Field") },new String[][] { new String[0] });
		repository.addDataset(ds);
		// The usage count is raised only after the data set has been added to the repository.
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CREATE_DATASET);
		new DataSetResource(repository, ds).open(NavigatorResource.OpenWith.DATASET_EDITOR);
	}
}
