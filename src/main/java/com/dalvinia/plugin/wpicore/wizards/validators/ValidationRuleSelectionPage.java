/*
 * Wizard page showing the rule table above a conflict report in a vertical sash, and re-running
 * conflict analysis when needed. The table section comes from a ValidationRuleTableHandler. On
 * first creation that handler loads the rule list from file and forwards checkbox changes to the
 * inner ConflictReAnalyzer. Analysis runs through the wizard container, using the wizard's
 * discoverValidators to fill a RuleConflictCollector. refresh turns that collector into the
 * conflict section title, text and sash weights. The wizard registers the reanalyzer as a
 * page-changed listener, so the first analysis runs once the intro page is shown, and then Finish
 * is enabled by marking the intro page complete.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;
import com.dalvinia.net.http.validator.global.RuleConflictCollector;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;

/**
 * List validation rules and allow the user to control them
 * and their parameters.  Also handles the reference to 
 * validation availability for this particular testcase.
 */
class ValidationRuleSelectionPage extends WizardPage {

	/**
	 * @see ValidationWizard#addPages()
	 */
	public ValidationRuleSelectionPage() {
		// The page name matches the NAME constant below.
		super("validatorSelection", TextFactory.getText("ValidationRuleSelectionPage.title"), null);
	}

	public void createControl(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new BorderLayout());

		// The sash must exist before it can receive its layout data.
		createSashForm(body);
		_sash.setLayoutData(BorderLayout.CENTER);

		setControl(body);
	}

	private void createSashForm(Composite parent) {
		_sash = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
		createRulesSection(_sash);

		// Added to the sash after the rules section, so it sits below it and takes the second
		// weight in setWeights.
		_conflict_section = new Section(_sash, Section.EXPANDED);
		Composite description_area = new Composite(_conflict_section, SWT.NONE);
		description_area.setLayout(new GridLayout());
		_conflict_text = new Text(description_area, SWT.READ_ONLY | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		_conflict_text.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		Button copier = new Button(description_area, SWT.PUSH);
		copier.setText(TextFactory.getText("ValidationRuleSelectionPage.copy_conflicts"));
		copier.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// Copying needs no editing, so selecting all and copying works on the read-only text and
		// puts the whole conflict report on the clipboard.
		copier.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				_conflict_text.selectAll();
				_conflict_text.copy();
			}
		});
		_conflict_section.setClient(description_area);
	}

	private void createRulesSection(Composite parent) {
		_rules_section = new Section(parent, Section.EXPANDED);
		_rules_section.setText(TextFactory.getText("ValidationRuleSelectionPage.rules_title"));

		// The handler is made only once, so rules loaded or toggled earlier survive a second
		// createControl. A load failure keeps the list as constructed and shows the problem as the
		// page error.
		if (_table_handler == null) {
			_table_handler = new ValidationRuleTableHandler(PlatformUI.getWorkbench(), _reanalyzer);
			try {
				_table_handler._validators.loadFromFile();
			}
			catch (Exception e) {
				setErrorMessage(_table_handler.getFileLoadFailureMessage(e));
			}
		}
		// The default page message names the testcase. The handler shows it unless a status code
		// rule is disabled.
		Table t = _table_handler.createTable(
				_rules_section, 
				this, 
				new SimpleMessageProvider(
						TextFactory.getText("ValidationRuleSelectionPage.message", new Object[] { getValidationWizard()._testcase.getName() }), 
						IMessageProvider.NONE
				)
			);
		_rules_section.setClient(t);

		// Runs after the table exists, to fill its rows and set each checkbox from the rule's
		// enabled flag.
		_table_handler.resetTable();
	}

	private void refresh(RuleConflictCollector results) {
		int conflictcount = results.getConflictCount();
		// For example, 3 conflicts give a title carrying 3, an expanded section and an even 1:1
		// split. 0 conflicts collapse the section and give the rules 5/6 of the height.
		if (conflictcount > 0) {
			_conflict_section.setText(TextFactory.getText("ValidationRuleSelectionPage.conflicts_found", new Object[] { conflictcount } ));
			_conflict_text.setText(results.getConflictDescription());
			_conflict_section.setExpanded(true);
			_sash.setWeights(new int[] { 1, 1 });
		}
		else {
			_conflict_section.setText(TextFactory.getText("ValidationRuleSelectionPage.conflicts_none"));
			_conflict_section.setExpanded(false);
			_sash.setWeights(new int[] { 5, 1 });
		}
	}

	/**
	 * Gets requested by action objects to
	 * trigger a redisplay
	 */
	void analyzeAndDisplay() {
		RuleConflictCollector conflicts = performAnalysis();
		refresh(conflicts);
	}

	ValidationWizard getValidationWizard() {
		return (ValidationWizard) getWizard();
	}

	private RuleConflictCollector performAnalysis() {
		final RuleConflictCollector conflicter = new RuleConflictCollector();
		String err = null;
		try {
			// Forked and not cancelable; container.run returns only when the runnable is done, so
			// the final collector is filled when it is returned.
			getContainer().run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					monitor.beginTask(TextFactory.getText("ValidationRuleSelectionPage.analyzing"), IProgressMonitor.UNKNOWN);
					getValidationWizard().discoverValidators(_table_handler._validators, conflicter);
					monitor.done();
				}
			});
		}		
		catch (Exception e) {
			// Any failure becomes the page error; on success err stays null and setErrorMessage
			// clears an earlier error.
			err = e.toString();
		}
		setErrorMessage(err);
		return conflicter;
	}

	ValidationRuleTableHandler _table_handler;
	private Section _rules_section;
	private Section _conflict_section;
	private SashForm _sash;
	Text _conflict_text;

	/**
	 * One instance serves as the table's check listener, the wizard's page-changed listener and
	 * the Runnable posted to the display.
	 */
	class ConflictReAnalyzer implements
			Runnable,
			ICheckStateListener, 
			IPageChangedListener
	{
		public void pageChanged(PageChangedEvent evt) {
			// Only the intro page triggers analysis. The listener then removes itself, so this
			// start-up analysis happens once.
			if (evt.getSelectedPage() != getValidationWizard()._intro_page) {
				return;
			}
			// asyncExec defers the analysis until the page change event has finished.
			PlatformUI.getWorkbench().getDisplay().asyncExec(this);
			evt.getPageChangeProvider().removePageChangedListener(this);
		}

		/**
		 * The intro page is created incomplete, so Finish stays disabled until this first analysis
		 * has run.
		 */
		public void run() {
			analyzeAndDisplay();
			// Now we can enable the "Finish" button
			getValidationWizard()._intro_page.setPageComplete(true);
		}

		/**
		 * Each toggle re-analyzes; the table's own responder has already copied the new check
		 * state into the rule.
		 */
		public void checkStateChanged(CheckStateChangedEvent evt) {
			analyzeAndDisplay();
		}
	}

	/**
	 * Built with the page, so it exists before createRulesSection passes it on and before the
	 * wizard's setContainer registers it.
	 */
	final ConflictReAnalyzer _reanalyzer = new ConflictReAnalyzer();

	static final String NAME = "validatorSelection";
}
