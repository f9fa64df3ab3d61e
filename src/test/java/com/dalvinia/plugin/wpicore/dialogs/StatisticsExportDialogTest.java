package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.SystemProperties;

import java.nio.file.Path;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsExportDialogTest
{
	@TempDir
	Path _dir;

	private String _workspace;
	private Shell _shell;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
		_shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void restore()
	{
		_shell.dispose();
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void opensWithNoDestinationWhenNoneWasSaved()
	{
		SystemProperties.getInstance().setExportStatFile(null);
		StatisticsExportDialog dialog = new StatisticsExportDialog(_shell, new LoadtestResult(new LoadProfile("Peak"), null, new MetricCollectionConfiguration()));
		dialog.setBlockOnOpen(false);

		assertEquals(Window.OK, dialog.open());

		assertNotNull(dialog.getShell());
		dialog.close();
	}
}
