/*
 * Wizard page where the user types the username and password used while recording, then searches a
 * test case for where those values are used. Both control-creation paths, plain composite and
 * toolkit form, build a two-column grid of labelled single-line fields under the intro text and
 * attach the same listeners. A non-empty username marks the page complete, and any edit to either
 * field clears a previous error message. The owning wizard calls findUsages, which runs the search
 * in the wizard container with a progress monitor and returns the configurator only when usages
 * were found; otherwise it sets an error message and returns null.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.webform;

import com.webperfcenter.model.CompositeTools;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.authorization.WebFormConfigurator;
import com.dalvinia.jface.ProgressListenerAdapter;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class CredentialSearchPage extends PlainTextWizardPage
	{
	public CredentialSearchPage(final String name, final FormToolkitCreator ftc)
		{
		super(name, ftc);
		// Incomplete until a username is typed; see attachCompletionListener.
		setPageComplete(false);
		configureText("WebFormWizard.search");
		}
	
	@Override
	protected TableWrapData createTextWrapData(final Control c, final int height)
		{
		final TableWrapData data = super.createTextWrapData(c, height);
		// The intro text spans both columns so each label and its entry field sit side by side
		// beneath it.
		data.colspan = 2;
		return data;
		}
	
	@Override
	protected Control createPlainControl(Composite parent)
		{
		parent = new Composite(parent, SWT.NONE);
		final TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);

		final Control toptext = super.createPlainControl(parent);
		createTextWrapData(toptext, _suggested_height);
		_username = createPrompt(parent, "Username:");
		_password = createPrompt(parent, "Password:");
		
		// Must run after both fields exist, because the error-clearing listener is attached to
		// each of them.
		attachCompletionListener();
		return parent;
		}
	
	private static Text createPrompt(final Composite parent, final String name)
		{
		final Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(TextFactory.getText(name));
		lbl.setLayoutData(new TableWrapData(128, 32));

		final Text entry = new Text(parent, SWT.BORDER | SWT.SINGLE);
		final TableWrapData ttd = new TableWrapData(256, 32);
		entry.setLayoutData(ttd);
		return entry;
		}
	
	private void attachCompletionListener()
		{
		ModifyListener listener = new ModifyListener()
			{
			@Override
			public void modifyText(final ModifyEvent e)
				{
				// Only the username is required; an empty password still lets the page complete.
				setPageComplete(_username.getCharCount() > 0);
				}
			};
		_username.addModifyListener(listener);
		// scrap message output from our username/password input errors when the user modifies either of them
		listener = new ModifyListener()
			{
			@Override
			public void modifyText(final ModifyEvent e)
				{
				setErrorMessage(null);
				}
			};
		// The same listener instance is shared by both fields, so editing either one clears the
		// message set by findUsages.
		_username.addModifyListener(listener);
		_password.addModifyListener(listener);
		}
	
	@Override
	protected Form createToolkitControl(final Composite parent)
		{
		final Form form = super.createToolkitControl(parent);
		final FormToolkit toolkit = _toolkit_creator.getToolkit();
		
		final Composite body = form.getBody();
		((TableWrapLayout) body.getLayout()).numColumns = 2;
		_username = createPrompt(body, toolkit, "Username:");
		_password = createPrompt(body, toolkit, "Password:");

		attachCompletionListener();
		return form;
		}

	private static Text createPrompt(final Composite parent, final FormToolkit toolkit, final String name)
		{
		final Label lbl = toolkit.createLabel(parent, TextFactory.getText(name));
		final TableWrapData lblData = new TableWrapData(128, 32);
		lbl.setLayoutData(lblData);
		
		final Text entry = toolkit.createText(parent, "", SWT.BORDER | SWT.SINGLE);
		// Resets the entry to the default background instead of the toolkit's.
		entry.setBackground(null);
		final TableWrapData textData = new TableWrapData(256, 32);
		entry.setLayoutData(textData);
		return entry;
		}
	
	public WebFormConfigurator findUsages(final HTTPTestCase testcase)
		{
		setErrorMessage(null);
		// The field texts are read here, before the search starts, so the search never touches the
		// widgets itself.
		final WebFormConfigurator config = new WebFormConfigurator(_username.getText(), _password.getText());
		// Carries the search result out of the runnable, which the container runs forked because
		// the first argument to run is true; the false second argument makes it non-cancelable.
		final AtomicBoolean found = new AtomicBoolean();
		try
			{
			getContainer().run(true, false, new IRunnableWithProgress()
				{
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
					{
					monitor.beginTask(TextFactory.getText("CredentialSearchPage.finding"), CompositeTools.getChildCount(testcase, 2));
					found.set(config.findUsages(testcase, new ProgressListenerAdapter(monitor)));
					monitor.done();
					}
				});
			}
		catch (final Exception ex)
			{
			Debug.log.out("CredentialSearchPage.findUsages() - ", ex);
			setErrorMessage(ExceptionUtils.getMessageForUser(ex));
			return null;
			}
		// The search ran but matched nothing, for example a username that never appears in the
		// test case.
		if (!found.get())
			{
			setErrorMessage(TextFactory.getText("CredentialSearchPage.notfound"));
			return null;
			}
		return config;
		}
	
	Text _username;
	Text _password;
	}
