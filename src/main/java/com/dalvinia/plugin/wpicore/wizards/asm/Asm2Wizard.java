package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The "Automatic Field Mapping 2" wizard for launching the background process
 * to configure a test-case automatically.
 */
public class Asm2Wizard
	extends Wizard
{
	/**
	 * Our test-case context.
	 */
	private final HTTPTestCase _testcase;
	
	/**
	 * Our sole page.
	 */
	private PlainTextWizardPage _page;
	
	/**
	 * Our creator of forms
	 */
	private final FormToolkitCreator _toolkit_factory;
	
	/**
	 * Creates this thang.
	 * @param testcase
	 */
	public Asm2Wizard(HTTPTestCase testcase)
	{
		// A null testcase is rejected here instead of in addPages or performFinish.
		Assert.isNotNull(testcase);
		_testcase = testcase;
		// Without this the container has no progress monitor for Asm2Runner.
		setNeedsProgressMonitor(true);
		
		/*
		 * Set us up as the toolkit creator (and tracker)
		 */
		_toolkit_factory = new FormToolkitCreator(this);
	}
	
	/**
	 * Adds our pages in
	 */
	@Override
	public void addPages()
	{
		/*
		 * The only page is a description page from which the user runs the
		 * task.
		 */
		_page = new PlainTextWizardPage(
			"description",  
			_toolkit_factory);
		_page.setParseWizardTextTags(true);
		// The testcase name is the only argument for the description text.
		Object[] tcargs = new String[] { _testcase.getName() };
		
		_page.configureText("Asm2Wizard.description", null, tcargs, null, null);
		
		addPage(_page);
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#dispose()
	 */
	@Override
	public void dispose()
	{
		// The toolkit factory is released before the wizard itself is torn down.
		_toolkit_factory.dispose(this);
		super.dispose();
	}

	/**
	 * Runs the {@link Asm2Runner} task when the user clicks finish on us.
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish()
	{
		try
		{
			// Forked and cancelable: the runner works off the UI thread and the user can cancel.
			getContainer().run(true, true, new Asm2Runner(_testcase));
			
			/*
			 * If we got here without exception, then things went alright!
			 */
			return true;
		}
		catch (InvocationTargetException ite)
		{
			// Falls back to the wrapped exception's toString() when there is no message.
			String msg = ite.getLocalizedMessage();
			if (msg == null)
			{
				msg = ite.getTargetException().toString();
			}
			
			// Returning false keeps the wizard open so the error stays visible.
			_page.setErrorMessage(msg);
			Debug.log.out("Asm2Wizard.performFinish -", ite);
		}
		catch (InterruptedException ie)
		{
			// The runner throws this only when the mapper was cancelled.
			_page.setErrorMessage(
				TextFactory.getText("Asm2Wizard.cancelled"));
		}
		
		return false;
	}
	
	/**
	 * Launches the wizard with the given testcase and shell.
	 */
	public static void launch(Shell shell, HTTPTestCase testcase)
	{
		Asm2Wizard wizzy = new Asm2Wizard(testcase);
		WizardDialog dialog = new WizardDialog(shell, wizzy);
		// open() returns only once the dialog is closed, so the refresh below follows any changes
		// the wizard made.
		dialog.open();
		
		/*
		 * Now trigger a refresh, just in case this lil wizzy 
		 * actually resulted in some data modification.
		 */
		RefreshManager.getInstance().refreshSoon(shell.getDisplay());
	}
}
