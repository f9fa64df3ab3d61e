/*
 * Checks that when an import targets an existing set, the configuration's name comes from the
 * repository's sets and not from text typed into the combo. The panel is filled from a repository
 * holding only "Users". The test selects the second radio, runs its Selection listeners by hand
 * and types "Orders", and the configuration built from the panel must still name "Users".
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvinia.repository.WptRepository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportConfigurationPanelTest
{
	@TempDir
	Path _dir;

	@Test
	void anExistingSetTargetIsAlwaysOneOfTheRepositorysSets()
	{
		WptRepository repository = new WptRepository(new File(_dir.toFile(), "Shop.wpt"));
		repository.addDataset(new DataSet("Users", new String[] {"name"}, new byte[1][0][]));
		Shell shell = new Shell(Display.getDefault());
		try
		{
			ImportConfigurationPanel panel = new ImportConfigurationPanel(shell, SWT.NONE);
			panel.setConfiguration(new DatasetImportConfiguration(), repository, false);
			List<Button> radios = new ArrayList<Button>();
			Combo existing = null;
			// Sorts the panel's direct children: radio buttons in child order, and the Combo, the
			// last one winning if there are several.
			for (Control child : panel.getChildren())
			{
				if (child instanceof Button && (child.getStyle() & SWT.RADIO) != 0)
					radios.add((Button) child);
				if (child instanceof Combo)
					existing = (Combo) child;
			}
			// the user picks "existing set" and types a name into its list
			radios.get(0).setSelection(false);
			radios.get(1).setSelection(true);
			// SWT's setSelection sends no Selection event, so the radio's listeners are notified
			// explicitly to make the panel react.
			radios.get(1).notifyListeners(SWT.Selection, null);
			// "Orders" is not a set of the repository, so it must not become the target name.
			existing.setText("Orders");

			DatasetImportConfiguration config = panel.getCurrentConfiguration();
			assertFalse(config._new_set);
			assertEquals("Users", config._name);
		}
		finally
		{
			shell.dispose();
		}
	}
}
