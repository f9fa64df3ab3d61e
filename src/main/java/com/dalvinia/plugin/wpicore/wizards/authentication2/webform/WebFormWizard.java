/*
 * Wizard that configures web-form authentication for a test case. The user enters recorded
 * credentials, the search page finds where they are used, the user chooses how credentials are
 * shared (create a dataset, reuse a dataset or reuse the test case identity), optionally builds a
 * dataset, and confirms the identity. A page-changing listener installed in setContainer runs the
 * search when the search page is left forward and vetoes the move if nothing was found. The same
 * listener fills the identity page's suggested dataset and identity from whichever page precedes
 * it. findNextPage routes by the sharing option and isComplete decides when Finish is allowed. The
 * WebFormConfigurator from the search is the state shared by getSniffedIdentity, the preflight
 * finishable and applyIdentity.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.webform;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.authorization.WebFormConfigurator;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AbstractAuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CreateDatasetPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CredentialOption;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CredentialSharingPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.DatasetCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.TestcaseCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;

public class WebFormWizard extends AbstractAuthenticationWizard
	{
	public WebFormWizard(final FormToolkitCreator toolkitcreator, final Repository repo, final HTTPTestCase testcase, final ProRequirementSynchronizer2 requires_pro)
		{
		super(testcase);
		_toolkit_creator = toolkitcreator;
		// A null repository fails here at construction rather than later when the pages are built.
		Assert.isNotNull(repo);
		_repo = repo;
		_requires_pro = requires_pro;
		setWindowTitle(TextFactory.getText("WebFormWizard.window_title"));
		}
	
	@Override
	public void addPages()
		{
		_search_page = new CredentialSearchPage("search", _toolkit_creator);
		addPage(_search_page);
	
		_reuse_dataset_option = new DatasetCredentialOption(_repo, _requires_pro, ProRequirementSynchronizer2.Key.IGNORE);
		// The three options are listed in the same order as the OPTION_ constants 0, 1 and 2 that
		// getSelectedOptionId is compared with below.
		_sharing_page = new CredentialSharingPage("share", _toolkit_creator,
				new CredentialOption("AuthenticationWizard.share.create_dataset", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE), _reuse_dataset_option,
				new TestcaseCredentialOption(_repo, _testcase, _requires_pro, ProRequirementSynchronizer2.Key.IGNORE));
		_sharing_page.setPreferredSelections(OPTION_REUSE_TESTCASE, OPTION_CREATE_DATASET);
		_sharing_page.setToggleListener(new ButtonUpdateListener(this));
		
		final Object[] wiznameparam = new Object[]{WIZARD_NAME};
		_sharing_page.configureText("AuthenticationWizard.share", wiznameparam, wiznameparam, null, null);
		addPage(_sharing_page);
		
		_create_dataset = new CreateDatasetPage("createds", _repo, _testcase);
		_create_dataset.setTitle(TextFactory.getText("AuthenticationWizard.createds.title", wiznameparam));
		addPage(_create_dataset);
		
		// ESSENTIAL_FIELDS is passed for both field-set parameters, so username and password are
		// the only fields this wizard works with.
		_id_validate_page = new IdentityEntryPage(_repo, _testcase, ESSENTIAL_FIELDS, ESSENTIAL_FIELDS);
		_id_validate_page.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam));
		addPage(_id_validate_page);
		}
	
	@Override
	public void setContainer(final IWizardContainer container)
		{
		super.setContainer(container);
		// A null container means the wizard is being detached, so no listeners are added.
		if (container == null)
			return; // uninstalling
		
		final IPageChangingListener changinglistener = new IPageChangingListener()
			{
			@Override
			public void handlePageChanging(final PageChangingEvent event)
				{
				final IWizardPage currentpage = (IWizardPage)event.getCurrentPage();
				Object targetpage = event.getTargetPage();
				// Going back neither reruns the search nor resets the identity page, so earlier
				// work survives the round trip.
				if (currentpage != null && currentpage.getPreviousPage() == targetpage)
					return; // Moving backwards is not significant
	
				if (currentpage == _search_page)
					{
					// This will prevent leaving the page if the search found nothing.
					_configuration_state = _search_page.findUsages(_testcase);
					// Setting doit to false keeps the user on the search page; the page has
					// already shown the reason as an error message.
					event.doit = _configuration_state != null;
					if (_configuration_state != null)
						{
						// The recorded identity becomes the single entry of the new dataset, ready
						// for the user to edit.
						_create_dataset.fillDataset(Collections.singletonList(_configuration_state.getRecordedIdentity()));
						_auto_edit_new_dataset = true; // the editor is activated once the dataset page is shown
						}
					}
				else if (targetpage == _id_validate_page)
					{
					Identity id = null;
					DataSet dataset = null;
					if (currentpage == _sharing_page)
						{
						switch (_sharing_page.getSelectedOptionId()) {
						// Falls through on purpose: reusing a dataset sets both the dataset and
						// the suggested identity, reusing the test case sets only the identity,
						// and creating a dataset leaves both null.
						case OPTION_REUSE_DATASET:
							dataset = _reuse_dataset_option.getSelection();
						case OPTION_REUSE_TESTCASE:
							id = _sharing_page.suggestIdentity(getSniffedIdentity());
							break;
						default:
						}
						}
					else if (currentpage == _create_dataset)
						{
						dataset = _create_dataset.getDataset();
						id = _create_dataset.createIdentity();
						}
					else
						Debug.log.out("WebFormWizard: got to id verify page from " + currentpage);
	
					_id_validate_page.setSuggestedDataSet(dataset);
					_id_validate_page.setIdentity(id);
					}
				}
			};
		// Only these two dialog types can take a page-changing listener; any other container is
		// rejected, so the search step can never be bypassed silently.
		if (container instanceof WizardDialog)
			((WizardDialog)container).addPageChangingListener(changinglistener);
		else if (container instanceof WpiWizardDialog2)
			((WpiWizardDialog2)container).addPageChangingListener(changinglistener);
		else
			throw new IllegalArgumentException("Unsupported container type: " + container.getClass());
		((IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener()
		{
			@Override
			public void pageChanged(final PageChangedEvent event)
				{
				// Opens the dataset editor only once per successful search; clearing the flag
				// stops later visits to the page from reopening it.
				if (event.getSelectedPage() == _create_dataset && _auto_edit_new_dataset)
					{
					_create_dataset.activateEditor();
					_auto_edit_new_dataset = false;
					}
				}
		});
		}
	
	@Override
	protected IWizardPage findNextPage(final IWizardPage currentpage)
		{
		IWizardPage nextpage;
		if (currentpage == _sharing_page)
			{
			// For example, choosing OPTION_CREATE_DATASET leads to the dataset page, while both
			// reuse options skip it and go straight to identity confirmation.
			switch (_sharing_page.getSelectedOptionId()) {
			case OPTION_REUSE_DATASET:
			case OPTION_REUSE_TESTCASE:
				nextpage = _id_validate_page;
				break;
			case OPTION_CREATE_DATASET:
				nextpage = _create_dataset;
				break;
			default:
				nextpage = null;
				break;
			}
			}
		else if (currentpage == _create_dataset && !_create_dataset.needsUserToAssociateFields())
			nextpage = null; // identity entry page skipped
		else
			nextpage = super.findNextPage(currentpage);
		return nextpage;
		}
	
	@Override
	public boolean isComplete()
		{
		final IWizardPage lastviewed = getLastViewedPage();
		if (lastviewed == null || !lastviewed.isPageComplete())
			return false;
		// Finishing straight from the sharing page is never allowed, even if its selection is
		// complete.
		if (lastviewed == _sharing_page)
			return false;
		if (lastviewed == _create_dataset && _create_dataset.needsUserToAssociateFields())
			return false;
	
		final Identity id = getIntendedIdentity(lastviewed);
		if (id == null)
			return false;
		// The identity must map both USERNAME and PASSWORD; one with only a username, for example,
		// returns false.
		final Set<IdentityField> required = IdentityField.mapFields(id).keySet();
		return required.containsAll(ESSENTIAL_FIELDS);
		}
	
	@Override
	protected Identity getIntendedIdentity(final IWizardPage page)
		{
		if (page == _sharing_page)
			return _sharing_page.suggestIdentity(getSniffedIdentity());
		return super.getIntendedIdentity(page);
		}
	
	@Override
	public void flatten(final ArrayList<PrioritizedFinishable> finishables)
		{
		// Its preflight returns false whenever no search has succeeded, since applyIdentity
		// dereferences the configuration.
		finishables.add(new PrioritizedFinishable(Integer.MIN_VALUE)
			{
			@Override
			public boolean preflight()
				{
				if (_configuration_state == null)
					return false;
				return true;
				}
			});
		super.flatten(finishables);
		}
	
	@Override
	protected FixedIdentity getSniffedIdentity()
		{
		if (_configuration_state == null)
			return null;
		// The identity the search recorded from the typed username and password.
		return _configuration_state.getRecordedIdentity();
		}
	
	@Override
	protected void applyIdentity(final Identity id)
		{
		// Requires a successful search; the configurator receives the values before the test
		// case's identity is considered.
		_configuration_state.assignValues(id);
		// An existing test case identity is left untouched, and only the usage counter is
		// incremented.
		final Identity oldtcid = _testcase.getIdentity(null);
		if (oldtcid == null)
			super.applyIdentity(id); // only when the testcase has no identity yet
		else
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_USER_IDENTITY);
		}
	
	/**
	 * Adds no finishables, so nothing is applied when default settings are used.
	 */
	@Override
	public void flattenWithDefaultSettings(final ArrayList<PrioritizedFinishable> finishables)
		{
		}
	
	CredentialSearchPage _search_page;
	/**
	 * Null until a search succeeds, and replaced each time the search page is left forward.
	 */
	WebFormConfigurator _configuration_state = null;
	DatasetCredentialOption _reuse_dataset_option;
	CredentialSharingPage _sharing_page;
	CreateDatasetPage _create_dataset;
	/**
	 * Set after a successful search and cleared once the dataset editor has been activated.
	 */
	boolean _auto_edit_new_dataset;
	IdentityEntryPage _id_validate_page;
	final Repository _repo;
	@Deprecated
	private final ProRequirementSynchronizer2 _requires_pro;
	private FormToolkitCreator _toolkit_creator;
	
	public static final Set<IdentityField> ESSENTIAL_FIELDS = Collections.unmodifiableSet(EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
	
	public static final String WIZARD_NAME = TextFactory.getText("AuthenticationWizard.type.webform");
	
	/**
	 * Option ids compared with the value returned by the sharing page's getSelectedOptionId.
	 */
	static final int OPTION_CREATE_DATASET = 0;
	static final int OPTION_REUSE_DATASET = 1;
	static final int OPTION_REUSE_TESTCASE = 2;
	}
