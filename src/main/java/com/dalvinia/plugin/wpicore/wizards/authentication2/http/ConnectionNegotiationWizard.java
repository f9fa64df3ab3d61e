package com.dalvinia.plugin.wpicore.wizards.authentication2.http;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.net.http.auth.AuthenticationOrganizer;
import com.dalvinia.net.http.auth.AuthenticationScanner;
import com.dalvinia.net.http.auth.AuthenticationUsageAnalysis;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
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
import com.dalvinia.plugin.wpicore.wizards.authentication2.FixedIdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.TestcaseCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;

/** Configures authentication for a testcase. */
public class ConnectionNegotiationWizard extends AbstractAuthenticationWizard
{
  /** The wizard name. */
  public static final String WIZARD_NAME = TextFactory.getText("AuthenticationWizard.type.http"); //$NON-NLS-1$

  /** The authentication scanner. */
  final AuthenticationScanner _auth_scanner;

  /** The repository. */
  final Repository _repo;

  /** The pro synchronizer. */
  @Deprecated
  private final ProRequirementSynchronizer2 _requires_pro;

  /** Selects the right option for sharing credentials across multiple testcases. */
  CredentialSharingPage _use_diff_option;

  /** Page to create a dataset. */
  CreateDatasetPage _create_dataset;

  /** The credential page for dataset credentials. */
  IdentityEntryPage _dataset_id_entry;

  /** The credential page for constant credentials. */
  FixedIdentityEntryPage _constant_id_entry;

  /** The credential page for credentials copied from another testcase. */
  IdentityEntryPage _reuse_testcase_id_entry;

  /** The proxy page. */
  ProxyIdentityPage _proxy_page;

  /** The reuse dataset page. */
  DatasetCredentialOption _reuse_dataset_option;

  /** The reuse same constant identity page. */
  CredentialOption _constant_id_option;

  /** The form toolkit wrapper. */
  private FormToolkitCreator _toolkit_factory;

  /**
   * Constructor.
   * @param ftc The value to assign to the {@link #_toolkit_factory} field.
   * @param repo The repository.
   * @param testcase The testcase to process.
   * @param requires_pro The pro synchronizer.
   */
  public ConnectionNegotiationWizard(FormToolkitCreator ftc, Repository repo, HTTPTestCase testcase, ProRequirementSynchronizer2 requires_pro)
  {
    super(testcase);

    Assert.isNotNull(repo);
    _repo = repo;

    _toolkit_factory = ftc;
    setWindowTitle(TextFactory.getText("ConnectionNegotiationWizard.windowtitle")); //$NON-NLS-1$

    // find the authentication usage
    _auth_scanner = new AuthenticationScanner(testcase);
    // The scan runs synchronously in the constructor, so its usage analyses are ready for
    // addPages, getSniffedIdentity and isConfigurationAdvised before the wizard is shown.
    _auth_scanner.run();

    // the requires PRO mechanisms
    _requires_pro = requires_pro;
  }

  @Override
  public void addPages()
  {
    AuthenticationUsageAnalysis serveranalysis = _auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER);

    // the page to select hard-coded vs. auto-generated ids
    _reuse_dataset_option = new DatasetCredentialOption(_repo, _requires_pro, ProRequirementSynchronizer2.Key.CAN_REUSE_DATASET);
    _constant_id_option = new CredentialOption("ConnectionNegotiationWizard.share.sameid", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE); //$NON-NLS-1$
    // The options are listed in the same order as OPTION_CREATE_DATASET (0) through
    // OPTION_NO_IDENTITY (4). findNextPage, isComplete and the preferred selections compare
    // against those ids, so keep the two in step.
    _use_diff_option = new CredentialSharingPage("share", _toolkit_factory, //$NON-NLS-1$
          new CredentialOption("AuthenticationWizard.share.create_dataset", _requires_pro, ProRequirementSynchronizer2.Key.CAN_CREATE_DATASET), //$NON-NLS-1$
          _reuse_dataset_option,
          new TestcaseCredentialOption(_repo, _testcase, _requires_pro, ProRequirementSynchronizer2.Key.CAN_REUSE_FROM_ANOTHER_TESTCASE),
          _constant_id_option,
          new CredentialOption("ConnectionNegotiationWizard.share.noid", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE) //$NON-NLS-1$
        );

    // One array serves as the message argument for every title and text that names the wizard
    // type.
    Object[] wiznameparam = {WIZARD_NAME};
    _use_diff_option.configureText("AuthenticationWizard.share", wiznameparam, wiznameparam, null, null); //$NON-NLS-1$
    int[] preferred_selections;
    // When server authentication was recorded, creating a dataset from that traffic is the second
    // choice. Without it, reusing an existing dataset takes that place.
    if (serveranalysis.wasAuthenticationFound())
      preferred_selections = new int[] {OPTION_REUSE_TESTCASE, OPTION_CREATE_DATASET, OPTION_MANUAL_IDENTITY};
    else
      preferred_selections = new int[] {OPTION_REUSE_TESTCASE, OPTION_REUSE_DATASET, OPTION_MANUAL_IDENTITY};
    _use_diff_option.setPreferredSelections(preferred_selections);

    _use_diff_option.setToggleListener(new ButtonUpdateListener(this));
    addPage(_use_diff_option);

    // the page that creates a dataset from the recorded traffic
    _create_dataset = new CreateDatasetPage("createds", _repo, _testcase); //$NON-NLS-1$
    _create_dataset.setTitle(TextFactory.getText("AuthenticationWizard.createds.title", wiznameparam)); //$NON-NLS-1$
    // The new dataset is pre-filled with the identities found in the recorded server traffic.
    _create_dataset.fillDataset(serveranalysis.getIdentities());
    addPage(_create_dataset);

    // the page to enter a dataset usage
    _dataset_id_entry = new IdentityEntryPage(_repo, _testcase, EnumSet.allOf(IdentityField.class), EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
    _dataset_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam)); //$NON-NLS-1$
    addPage(_dataset_id_entry);

    // the page to enter a hard-coded id
    _constant_id_entry = new FixedIdentityEntryPage();
    _constant_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam)); //$NON-NLS-1$
    addPage(_constant_id_entry);

    // the page to enter a hard-coded id from another testcase
    _reuse_testcase_id_entry = new IdentityEntryPage(_repo, _testcase, EnumSet.allOf(IdentityField.class), EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
    _reuse_testcase_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", wiznameparam)); //$NON-NLS-1$
    addPage(_reuse_testcase_id_entry);

    // if necessary, provide a proxy page
    AuthenticationUsageAnalysis proxyanalysis = _auth_scanner.getUsageAnalysis(HttpAuthenticationType.PROXY);
    // Without recorded proxy authentication, _proxy_page stays null. findNextPage then returns
    // null from every branch that leads to it, and isComplete skips the proxy check.
    if (proxyanalysis.wasAuthenticationFound())
    {
      _proxy_page = new ProxyIdentityPage("proxy", _toolkit_factory, proxyanalysis); //$NON-NLS-1$
      addPage(_proxy_page);
    }
  }

  @Override
  protected IWizardPage findNextPage(IWizardPage page)
  {
    if (page == _use_diff_option)
    {
      switch (_use_diff_option.getSelectedOptionId())
      {
        case OPTION_CREATE_DATASET: return _create_dataset;
        case OPTION_REUSE_DATASET: return _dataset_id_entry;
        case OPTION_REUSE_TESTCASE: return _reuse_testcase_id_entry;
        case OPTION_MANUAL_IDENTITY: return _constant_id_entry;
        // Choosing no identity skips every credential page.
        case OPTION_NO_IDENTITY: return _proxy_page;
        default:
          // An unknown id is only logged and falls through to the default page order below.
          Debug.log.out("ConnectionNegotationWizard.findNextPage - unrecognized identity option: " + _use_diff_option.getSelectedOption()); //$NON-NLS-1$
          break;
      }
    }
    // jump out to the end of the wizard after configuring an alternative identity option, if allowed
    else if (page == _create_dataset && !_create_dataset.needsUserToAssociateFields())
      return _proxy_page;
    else if (page instanceof IdentityEntryPage || page == _constant_id_entry)
      return _proxy_page;

    // Also reached by the create-dataset page while fields still need associating, so the user
    // continues in the normal page order.
    return super.findNextPage(page);
  }

  @Override
  public boolean isComplete()
  {
    IWizardPage lastpage = getLastViewedPage();
    // Nothing can finish before a page has been viewed, or while the last viewed page is
    // incomplete.
    if (lastpage == null || !lastpage.isPageComplete())
      return false;

    // we must not get to the end of the wizard until the proxy page has been viewed and accepted
    // (but only if it is available for use)
    if (_proxy_page != null)
    {
      // A proxy page, when present, is the only page from which the wizard can finish.
      if (lastpage == _proxy_page)
        return true;
      return false;
    }

    // the user is advised to choose from 'generated' or 'manual'
    if (lastpage == _use_diff_option)
    {
      int sel = _use_diff_option.getSelectedOptionId();
      // From the sharing page, only the no-identity option finishes directly; the others lead to a
      // further page.
      if (sel == OPTION_NO_IDENTITY)
        return true;
      return false;
    }

    // the user is advised to configure the dataset field associations
    if (lastpage == _create_dataset)
      return !_create_dataset.needsUserToAssociateFields();
    // Covers the identity entry pages; _create_dataset was handled above.
    return lastpage instanceof IdentityPage;
  }

  /**
   * Adds page change listeners to the container.
   */
  @Override
  public void setContainer(IWizardContainer container)
  {
    super.setContainer(container);
    // A null container means the wizard is being detached, so no listeners are registered.
    if (container == null)
      return;

    // register for page change requests to set the authenticated state
    IPageChangingListener listener = new IPageChangingListener()
    {
      private boolean checkPageBelongsToWizard(Object page)
      {
        if (!(page instanceof IWizardPage))
          return false;
        // Pages of another wizard sharing the same dialog are ignored.
        if (((IWizardPage) page).getWizard() != ConnectionNegotiationWizard.this)
          return false;
        return true;
      }

      public void handlePageChanging(PageChangingEvent event)
      {
        // collect data from the current page
        Object currentpage = event.getCurrentPage();
        if (!checkPageBelongsToWizard(currentpage))
          return;

        Identity selectedid;
        DataSet dataset_suggestion = null;
        // The create-dataset page is also handled as an IdentityPage; its dataset is passed on as
        // the suggestion alongside its identity.
        if (currentpage instanceof IdentityPage)
        {
          IdentityPage idpage = (IdentityPage) currentpage;
          selectedid = idpage.createIdentity();
          if (currentpage == _create_dataset)
            dataset_suggestion = _create_dataset.getDataset();
        }
        else if (currentpage == _use_diff_option)
        {
          CredentialOption option = _use_diff_option.getSelectedOption();
          // The identity sniffed from recorded traffic is the hint that the selected option may
          // merge into its suggestion.
          selectedid = option.suggestIdentity(getSniffedIdentity());
          if (option == _reuse_dataset_option)
            dataset_suggestion = _reuse_dataset_option.getSelection();
        }
        else
          return;

        // suggest the identity for the next page
        Object targetpage = event.getTargetPage();
        // Data is only pushed into this wizard's own pages.
        if (!checkPageBelongsToWizard(targetpage))
          return;
        // The dataset is set on every page change, while setIdentity returns early for an identity
        // equal to the previous one. The fixed page below accepts only a FixedIdentity; any other
        // suggestion leaves it as it was.
        if (targetpage instanceof IdentityEntryPage)
        {
          IdentityEntryPage idpage = (IdentityEntryPage) targetpage;
          idpage.setSuggestedDataSet(dataset_suggestion);
          idpage.setIdentity(selectedid);
        }
        else if (targetpage instanceof FixedIdentityEntryPage && selectedid instanceof FixedIdentity)
        {
          FixedIdentityEntryPage idpage = (FixedIdentityEntryPage) targetpage;
          idpage.setIdentity((FixedIdentity) selectedid);
        }
      }
    };

    // register the page change listener
    if (container instanceof WizardDialog)
      ((WizardDialog) container).addPageChangingListener(listener);
    else if (container instanceof WpiWizardDialog2)
      ((WpiWizardDialog2) container).addPageChangingListener(listener);
    else
      throw new IllegalArgumentException(container.getClass().getName());

    // provide focus when the user makes it to the create page
    IPageChangeProvider changeprovider = (IPageChangeProvider) container;
    // Registration above accepts only WizardDialog and WpiWizardDialog2 and throws
    // IllegalArgumentException naming any other container class. This cast also requires the
    // container to be an IPageChangeProvider.
    changeprovider.addPageChangedListener(new IPageChangedListener()
    {
      public void pageChanged(PageChangedEvent event)
      {
        if (event.getSelectedPage() != _create_dataset)
          return;
        _create_dataset.activateEditor();
        // The listener removes itself after the first arrival, so the editor is activated only the
        // first time the create-dataset page is shown.
        event.getPageChangeProvider().removePageChangedListener(this);
      }
    });
  }

  @Override
  public void flatten(ArrayList<PrioritizedFinishable> finishables)
  {
    // The default configuration command is always added, ahead of the superclass's commands and
    // the flag command below.
    flattenWithDefaultSettings(finishables);
    super.flatten(finishables);

    // set the speculative authentication flag
    finishables.add(new PrioritizedFinishable()
    {
      @Override
      public boolean preflight()
      {
        // The flag comes from the server analysis taken when the wizard was constructed.
        _testcase.setSpeculativeAuthentication(_auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER).recommendSpeculativeAuthentication());
        return true;
      }
    });
  }

  /**
   * Gets the identity sniffed from the testcase.
   * @return The sniffed identity.
   */
  @Override
  protected FixedIdentity getSniffedIdentity()
  {
    return _auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER).getTopIdentity();
  }

  /**
   * Adds a finishable command that will configure the testcase for authentication using default settings.  This is automatically
   * called by {@link #flatten(ArrayList) flatten}.
   * @param finishables The list of finishable commands.
   */
  @Override
  public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables)
  {
    // Captures the testcase when this method runs, for use when the command executes later.
    final HTTPTestCase testcase = _testcase;
    finishables.add(new PrioritizedFinishable(-3)
    {
      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
      {
        // reorganize, in case the user has had time to change things
        monitor.beginTask(TextFactory.getText("ConnectionNegotiationWizard.organizing"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
        // Reorganizing comes before the applicator pass, so the applicator works on the testcase
        // as it is at finish time.
        AuthenticationOrganizer.reorganize(testcase);

        // collapse all authentication elements to the top of the testcase
        new TestCaseEnumerator(testcase, new AuthenticationApplicator()).enumerate();

        monitor.done();
      }
    });
  }

  /**
   * Determines if the user is advised to instrument this testcase for authentication.
   * @return <code>true</code> if the wizard should be shown to the user.
   */
  public boolean isConfigurationAdvised()
  {
    // Reflects the scan run in the constructor.
    return _auth_scanner.isConfigurationAdvised();
  }

  /** The option for creating a new dataset. */
  private static final int OPTION_CREATE_DATASET = 0;

  /** The option for reusing credentials. */
  private static final int OPTION_REUSE_DATASET = 1;

  /** The option for reusing a constant identity from another testcase. */
  private static final int OPTION_REUSE_TESTCASE = 2;

  /** The option for a constant identity. */
  private static final int OPTION_MANUAL_IDENTITY = 3;

  /** The option for no identity. */
  private static final int OPTION_NO_IDENTITY = 4;
}
