/*
 * Sub-wizard that lets the user choose validation rules for one testcase and then replaces the
 * testcase's automatic validators. discoverValidators rebuilds the shared _assigned_validators
 * list from a rule list and records conflicts. configureValidators then runs one compound command
 * to remove the old automatic validators, create the assigned ones and mark the testcase
 * configured. flatten contributes a finish step that applies whatever the selection page last
 * discovered. flattenWithDefaultSettings loads the saved rules, or the defaults, then discovers
 * and applies them without showing a page.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.command.Command;
import com.webperfcenter.command.CompoundCommand;
import com.webperfcenter.trainer.command.CreateActorsCommand;
import com.webperfcenter.trainer.command.MarkTestcaseConfiguredCommand;
import com.webperfcenter.trainer.command.RemoveActorsCommand;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.global.RuleConflictCollector;
import com.dalvinia.net.http.validator.global.ValidationRuleList;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.wizard.IWizardContainer;

/**
 * Select, configure, and apply validators
 */
public class ValidationWizard extends SubWizard {

	/**
	 * Allow our own special constructor
	 * for when we want to handle forms on our own
	 */
	public ValidationWizard(HTTPTestCase testcase, FormToolkitCreator toolkit_factory) {
		// A null testcase fails the assertion at construction.
		Assert.isNotNull(testcase);
		_testcase = testcase;
		// Without a supplied factory, this wizard creates one bound to itself; dispose hands this
		// wizard back to it.
		if (toolkit_factory == null) {
			toolkit_factory = new FormToolkitCreator(this);
		}
		_toolkit_factory = toolkit_factory;
		// Created here rather than in addPages, so setContainer can register its reanalyzer
		// whenever the container is set.
		_selection_page = new ValidationRuleSelectionPage();
		// The selection page's analysis runs through container.run, which needs the progress
		// monitor.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Lets us construct with a specific owning testcase
	 */
	public ValidationWizard(HTTPTestCase testcase) {
		this(testcase, null);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		_intro_page = new PlainTextWizardPage("intro", _toolkit_factory);
		_intro_page.configureText("ValidationWizard.intro");
		// Stays incomplete until the reanalyzer's first analysis marks it complete.
		_intro_page.setPageComplete(false);
		addPage(_intro_page);

		addPage(_selection_page);
	}
	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.wizards.composite.SubWizard#flatten(java.util.ArrayList)
	 */
	public void flatten(ArrayList<PrioritizedFinishable> finishables) {
		// Applies the assignments left by the page's last analysis; nothing is rediscovered here.
		finishables.add(new PrioritizedFinishable() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException 
			{
				monitor.beginTask(TextFactory.getText("ValidationWizard.applying"), IProgressMonitor.UNKNOWN);
				configureValidators();
				monitor.done();
			}
		});
	}

	public void dispose() {
		_toolkit_factory.dispose(this);
		super.dispose();
	}

	void discoverValidators(ValidationRuleList validators, RuleConflictCollector conflictor) {
		// Clearing first makes each analysis replace the previous assignments instead of adding to
		// them. The list is synchronized because analysis runs on the container's forked thread.
		_assigned_validators.clear();
		validators.assignValidators(_testcase, _assigned_validators, conflictor);
	}

	void configureValidators() throws InvocationTargetException {
		// Removing actors tagged "#AutomaticValidator" comes before creating the new ones, and
		// marking the testcase configured comes last.
		Command c = new CompoundCommand("Configure Validators", HttpValidator.class, new Command[] {
			new RemoveActorsCommand(_testcase, "#AutomaticValidator", ActorListAccessor.VALIDATORS),		// clear old validators
			new CreateActorsCommand(_assigned_validators),
			new MarkTestcaseConfiguredCommand(_testcase, true)
		});
		try {
			c.execute();
		}
		catch (Exception e) {
			// Any failure is wrapped in InvocationTargetException, the checked type the progress
			// runnable may throw.
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Just load and apply all of the standard prefs
	 * for that nice little button
	 */
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables) {
		finishables.add(new PrioritizedFinishable() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException 
			{
				// Three units: one after loading, one after discovery, and done covers applying.
				monitor.beginTask(TextFactory.getText("ValidationWizard.autoconfig"), 3);
				ValidationRuleList validators = new ValidationRuleList();
				try {
					validators.loadFromFile();
				}
				catch (Exception e) {
					// An unreadable config file falls back to the built-in default rules instead
					// of failing the finish.
					Debug.log.out("ValidationWizard - unable to load validators config file, restoring default settings", e);
					validators.initializeDefaultValidationRules();
				}
				monitor.worked(1);
				// No collector is passed, since no page is shown to display conflicts here.
				discoverValidators(validators, null);
				monitor.worked(1);
				configureValidators();
				monitor.done();
			}
		});
	}

	public void setContainer(IWizardContainer container) {
		super.setContainer(container);
		// Only containers that report page changes get the reanalyzer. It alone marks the intro
		// page complete.
		if (container instanceof IPageChangeProvider) {
			((IPageChangeProvider) container).addPageChangedListener(_selection_page._reanalyzer);
		}
	}

	private final FormToolkitCreator _toolkit_factory;

	private ValidationRuleSelectionPage _selection_page;

	PlainTextWizardPage _intro_page;

	final HTTPTestCase _testcase;

	/**
	 * Calculated by discoverValidators
	 */
	final Collection<ActorAssignment<HttpValidator>> _assigned_validators = Collections.synchronizedList(new LinkedList<ActorAssignment<HttpValidator>>());
}
