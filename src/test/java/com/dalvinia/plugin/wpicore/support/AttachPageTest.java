package com.dalvinia.plugin.wpicore.support;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class AttachPageTest
{
	@TempDir
	Path _dir;

	/** The radio buttons under the control, in their order on the page. */
	private static void radios(Control control, List<Button> found)
	{
		if (control instanceof Button && (control.getStyle() & SWT.RADIO) != 0)
			found.add((Button) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				radios(child, found);
	}

	@Test
	void choosingNoneDropsThePresetTestcase() throws Exception
	{
		RepositoryManager manager = RepositoryManager.getInstance();
		Repository repository = manager.openNewRepository(new File(_dir.toFile(), "Shop.wpt"));
		HTTPTestCase testcase = new HTTPTestCase("Login");
		repository.addTestcase(testcase);
		Shell shell = new Shell(Display.getDefault());
		try
		{
			// the wizard as a replay error's "support" link opens it, with the replayed testcase; its
			// constructor needs the plug-in's bundle for the page image, which is not here
			Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			unsafe.setAccessible(true);
			SupportWizard wizard = (SupportWizard) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(SupportWizard.class);
			wizard._testcase = testcase;
			wizard.setContainer((IWizardContainer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWizardContainer.class },
				(proxy, method, args) -> method.getName().equals("getShell") ? shell : null));
			AttachPage page = new AttachPage();
			page.setWizard(wizard);
			page.createControl(shell);
			page.setVisible(true);
			List<Button> radios = new ArrayList<Button>();
			radios(page.getControl(), radios);
			Button none = radios.get(0);
			Button tc = radios.get(1);
			assertTrue(tc.getSelection(), "the preset testcase is chosen");

			// the user chooses None and leaves the page
			tc.setSelection(false);
			none.setSelection(true);
			none.notifyListeners(SWT.Selection, new Event());
			page.setVisible(false);

			assertNull(wizard._testcase);
			assertNull(wizard._repository);
		}
		finally
		{
			shell.dispose();
			manager.closeWithoutSave(repository);
		}
	}
}
