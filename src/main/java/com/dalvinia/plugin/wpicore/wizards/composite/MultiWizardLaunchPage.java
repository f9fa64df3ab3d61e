/*
 * Wizard page that lays out the group control of each of its sub-wizard options below the page
 * text, in both plain and form-toolkit variants. It hands the same options to
 * CompoundWizard.addPage through getSubWizardOptions. After the superclass builds the page, one
 * ButtonUpdateListener tied to the page's wizard is added to every option.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * A MultiWizardLaunchPage is a page that can contain multiple subwizard options.
 * 
 * @see SubWizardOption
 */
public class MultiWizardLaunchPage extends PlainTextWizardPage implements WizardSelectionPage {
	public MultiWizardLaunchPage(final String name,
				     final FormToolkitCreator ftc,
				     final SubWizardOption[] options)
	{
		super(name, ftc);
		Assert.isNotNull(options);
		_options = options;
	}
	
	public void createControl(Composite parent) {
		super.createControl(parent);
		attachListeners();
	}
	
	protected Control createPlainControl(Composite parent) {
		// Wraps the base text control and the option groups in a new composite, which is what the
		// page returns.
		parent = new Composite(parent, SWT.NONE);
		createTextWrapData(super.createPlainControl(parent), _suggested_height);
		addOptions(parent);
		return parent;
	}
	
	protected Form createToolkitControl(Composite parent) {
		final Form form = super.createToolkitControl(parent);
		final Composite body = form.getBody();
		addOptions(body);
		return form;
	}
	
	private void addOptions(final Composite body) {
		for(SubWizardOption opt : _options) {
			final Control ctrl = opt.createGroupControl(body);
			ctrl.setLayoutData(new TableWrapData(128));
		}
	}
	
	private void attachListeners() {
		// A single listener instance is shared by all options, and each option also keeps it for
		// any buttons it creates later.
		final ButtonUpdateListener listener = new ButtonUpdateListener(getWizard());
		for(SubWizardOption opt : _options) {
			opt.addSelectionListener(listener);
		}
	}
	
	public SubWizardOption[] getSubWizardOptions() {
		// Returns the constructor's array itself, so callers share the same option instances that
		// the page lays out.
		return _options;
	}
	
	private final SubWizardOption[] _options;
}
