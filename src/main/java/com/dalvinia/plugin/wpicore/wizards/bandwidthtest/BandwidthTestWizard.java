package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.trainer.model.replay.NoTTG;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.jface.progress.ProgressTasks;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJob;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.RepositorySelectionPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.events.SourceDisposer;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * The bandwidth test wizard creates a test case and load test for a single transaction
 * and prepares the load engines to run it.
 */
public class BandwidthTestWizard extends Wizard
{
  public BandwidthTestWizard(IWorkbenchPage page, IRepositoryElementSelection selection)
  {
    Assert.isNotNull(page);
    _page = page;
    _repo_selection = selection;
    _form_toolkit_factory = new FormToolkitCreator(this);   // assists in the creation of FormToolkit-based widgets
    // The privilege maximum is narrowed to int here.
    _max_vus = (int)PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
    this.setNeedsProgressMonitor(true);
    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_BANDWIZ);
  }

  /** Returns the best repository for the bandwidth wizard */
  private Repository getBestRepository()
  {
    // A writable repository from the selection is preferred; otherwise the first writable
    // registered one is used, or null when none is writable.
    if (_repo_selection!=null) {
      Repository repo = _repo_selection.getRepository();
      if (repo.isWriteEnabled()) return repo;
    }
    for (Repository repo : RepositoryManager.getInstance().getRepositoryList()) {
      if (repo.isWriteEnabled()) return repo;
    }
    return null;
  }
  
  private static void configureDefaultText(IWizardPage page)
  {
    String title_name = new StringBuilder("BandwidthTestWizard.").append(page.getName()).append(".title").toString();
    // Falls back to the wizard title when no page-specific title text exists; the description has
    // no fallback.
    String title;
    if (TextFactory.isTextExists(title_name)) title = TextFactory.getText(title_name);
    else                                      title = TITLE;
    page.setTitle(title);
    page.setDescription(TextFactory.getText(new StringBuilder("BandwidthTestWizard.").append(page.getName()).append(".description").toString()));
  }

  public static final String TITLE = TextFactory.getText("BandwidthTestWizard.title");

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#addPages()
   */
  @Override
  public void addPages()
  {
    _repo_selection_page = new RepositorySelectionPage("repoSelect", _form_toolkit_factory);
    _repo_selection_page.configureText("BandwidthTestWizard.repo_select");
    _repo_selection_page.setNeedWritableRepository(true);
    _repo_selection_page.setPageCompleteWhenFileSelected(true);
    Repository repo = getBestRepository();
    if      (repo!=null) _repo_selection_page.setSelectedRepository(repo);
    addPage(_repo_selection_page);

    _url_selection_page_picker = new ToggleWizardPage("urlSelectionType", null, ".manual", ".record", ".choose");
    _url_selection_page_picker.configureText("BandwidthTestWizard.url_selection_type");
    // -1 leaves no option selected, so getNextPage returns null and Next stays disabled until the
    // listener reports a choice.
    _url_selection_page_picker.setSelectedToggleOption(-1);
    _url_selection_page_picker.addSelectionListener(new ButtonUpdateListener(this));
    addPage(_url_selection_page_picker);


    // Built from the VU limit read in the constructor.
    _select_server = new SelectServerPage("selectServer", estimateMaximumEngineSpeed());
    configureDefaultText(_select_server);
    addPage(_select_server);

    // The same account model is shared with the load configuration page.
    _no_cloud_accounts = new NoCloudOptionPage("nocloud", _cloud_accounts, _form_toolkit_factory);
    addPage(_no_cloud_accounts);

    _existing_recorded_url_selection_page = new RecordedUrlSelectionPage("selectUrl");
    configureDefaultText(_existing_recorded_url_selection_page);
    addPage(_existing_recorded_url_selection_page);

    _load_config_page = new LoadConfigurationSetupPage("selectEngines", _cloud_accounts);
    configureDefaultText(_load_config_page);
    addPage(_load_config_page);
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#canFinish()
   */
  @Override
  public boolean canFinish()
  {
    IWizardContainer container = this.getContainer();
    if (container!=null) {
      // Finish is available only on the last page once it is complete.
      if ((container.getCurrentPage()==_load_config_page)&&(_load_config_page.isPageComplete())) {
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#performFinish()
   */
  @Override
  public boolean performFinish()
  {
    // Waits for pending validation before anything is created in the repository.
    if (!checkBackgroundValidationStatus()) return false;

    try {
      // Make sure the engines view is open.
      _page.showView("com.dalvinia.plugin.wpicore.view.engines.EnginesView");   
      // make sure the repository is registered before the configuration editor is opened.
      _repo_selection_page.checkRepositoryRegistered(); 
      // Adds the test case and the load test to the repository; they remain there even if opening
      // the editor fails.
      LoadProfile profile = createProfile();

      final IEditorPart loadconfig_editor = _page.openEditor(new LoadtestConfigEditorInput(_repo.getFilePath(), profile.getName()), "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");

      /*----- Start Engine Preparation & On-Load Notification -----*/
      final Display display = _page.getWorkbenchWindow().getWorkbench().getDisplay();
      // Other editor types get no run-when-ready notification.
      final LoadtestConfigEditor editor = (loadconfig_editor instanceof LoadtestConfigEditor) ? (LoadtestConfigEditor)loadconfig_editor : null;
      
      // prepare the load engines
      Job job = new PrepareLoadEnginesJob(profile);
      job.setUser(true); 
      job.addJobChangeListener(new JobChangeAdapter() {
        public void done(IJobChangeEvent event) {
          IStatus status = event.getResult();
          // The notification is shown only when engine preparation succeeded and the config editor
          // is available.
          if (!status.isOK() || editor==null) return;
          
          // display notification when completed
          display.asyncExec(new Runnable()
          {
            @Override
            public void run()
            {
              showRunWhenReadyNotification(editor);
            }
            });
        }});
      job.schedule();
      return true;
    } catch (PartInitException pie) {
      ErrorDialog.openError(getShell(), null, null, new Status(IStatus.ERROR, "com.dalvinia.wpicore", pie.getLocalizedMessage(), pie));
      return false;
    }
  }

  static void showRunWhenReadyNotification(LoadtestConfigEditor editor)
  {
    Control button = editor.getStartButtonControl();
    // Without a start button there is nothing to point the tip at.
    if (button==null) return;
    
    ToolTip tip = new ToolTip(editor.getSite().getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
    tip.setText(TextFactory.getText("BandwidthWizard.pressStart", new Object[]{editor.getStartButtonText()}));
    // place the tip at the center of the start button.
    Rectangle btnbounds = button.getBounds();
    // Button bounds are relative to its parent, so the center is mapped to display coordinates.
    tip.setLocation(tip.getDisplay().map(button.getParent(), null, btnbounds.x+btnbounds.width/2, btnbounds.y+btnbounds.height/2));
    // The tip stays until clicked; selecting it disposes it.
    tip.setAutoHide(false);
    tip.setVisible(true);
    tip.addListener(SWT.Selection, SourceDisposer.INSTANCE);
  }

  private LoadProfile createProfile()
  {
    // The host comes from the request URL, or from the Host header when the URL has none.
    String host = getHost(_txn.getRequest());

    // Create Testcase
    HTTPTestCase testcase = new HTTPTestCase(NameUtils.getItemName(TextFactory.getText("BandwidthTestWizard.testcaseName", new Object[]{host}), NameUtils.getNames(_repo.getTestcaseList())));
    int connections = _load_config_page.getConnectionsPerUser();
    testcase.setNumberConnectionsPerHost(connections);
    
    // initialize the web page with two transactions for each additional connection
    WebPage page = new WebPage(createTransaction());
    connections--;
    // For N connections per user the first page gets 2×(N-1) extra transactions, two per
    // additional connection; for example, 4 connections give 1 + 6 = 7 transactions on that page,
    // and 1 connection adds none.
    connections <<= 1;
    while (connections-- > 0) {
      page.add(new CompositeWrapper(createTransaction()));
    }
    testcase.add(page);
    
    // add a second page with the same transaction
    testcase.add(new WebPage(createTransaction()));
    // Restart and run-to both point at the first page and are overridden, so each loop goes back
    // to the multi-connection page.
    testcase.setRestartPageIndex(0);
    testcase.setOverrideRestartPage(true);
    testcase.setRuntoPageIndex(0);
    testcase.setOverrideRuntoPage(true);
    testcase.setConfigured(true);
    // User state is kept between loops, as the test case is marked configured.
    testcase.setKeepUserStateAfterLoop(true);
    
    _repo.addTestcase(testcase);

    // Create Load Test
    LoadProfile profile = new LoadProfile(NameUtils.getItemName(TextFactory.getText("BandwidthTestWizard.loadtestName", new Object[]{host}), NameUtils.getNames(_repo.getProfileList())));
    // add the testcase to the profile
    LoadProfileEntry entry = new LoadProfileEntry(testcase);
    // No think time, no delay and unlimited speed, so users send requests back to back and the
    // result reflects the available bandwidth.
    entry.setThinkTimeGenerator(new NoTTG());
    entry.setDelayMs(0);
    entry.setSpeed(NetworkSpeedSettingManager.UNLIMITED);
    entry.setStartMode(LoadProfileEntry.StartMode.RANDOM);
    profile.add(entry);
    
    // random user start mode, constant user load.
    
    Duration test_duration = (Duration)Utils.max(TARGET_TEST_DURATION, new Duration((long)Math.ceil(Duration.Unit.MINUTES.convert(_load_config_page.getEstimatedTransactionDurationMs(), Duration.Unit.MILLISECONDS)), Duration.Unit.MINUTES));
    int users = _load_config_page.getUsers();
    profile.setVUProfile(new VUProfileStep(users, 1, test_duration, test_duration, users, true, true));
    profile.setTestDurationConfiguration(new FixedDurationConfiguration(test_duration));
    profile.setSamplePeriod(TARGET_TEST_SAMPLE_PERIOD);
    profile.setMetricCollectionConfig(MetricCollectionConfiguration.createBandwidthTestCollectionConfiguration());
    profile.setMax_recorded_error_pages(ERROR_PAGE_LIMIT);
    // ensure that the max number of recorded errors respects our limit
    if (profile.getMaxRecordedErrors()<ERROR_DESCRIPTION_LIMIT) {
      profile.setMax_recorded_errors(ERROR_DESCRIPTION_LIMIT);
    }
    profile.setEngineAssignmentConfiguration(_load_config_page.getEngineSelections());
    _repo.addProfile(profile);
    return profile;
  }

  /** The minimum duration of the generated load test. */
  private static final Duration TARGET_TEST_DURATION = new Duration(5, Duration.Unit.MINUTES);
  /** The time between samples expected */
  private static final Duration TARGET_TEST_SAMPLE_PERIOD = new Duration(10, Duration.Unit.SECONDS);

  /** the minimum number of errors recorded for a bandwidth test */
  private static final int ERROR_DESCRIPTION_LIMIT = 100;
  /** the maximum error pages to record for a bandwidth test */
  private static final int ERROR_PAGE_LIMIT = 1;

  Repository _repo;
  // The repository page manages the repo selection.
  RepositorySelectionPage _repo_selection_page;
  // The toggle which selects the type of URL entry.
  ToggleWizardPage _url_selection_page_picker;

  // the page for selecting the server
  SelectServerPage _select_server;

  // the page shown when no cloud accounts are available
  NoCloudOptionPage _no_cloud_accounts;

  RecordedUrlSelectionPage _existing_recorded_url_selection_page;
  LoadConfigurationSetupPage _load_config_page;
  // The transaction to test
  HttpTransaction _txn;
  // An optional reference server explicitly selected by the user.
  String _host_selection;
  // Connectivity data for a server.
  private ServerTestConnectivity _connectivity;

  /** Creates a new transaction for replay, removing Accept-Encoding headers when requested. */
  private HttpTransaction createTransaction()
  {
    HttpTransaction txn = new HttpTransaction();
    txn.setRequest(_txn.getRequest());
    txn.setResponse(_txn.getResponse());
    txn.setMetrics(_txn.getMetrics());
    txn.setSecure(_txn.isSecure());

    // we may have to remove accept-encoding headers.
    if (_existing_recorded_url_selection_page.willRemoveAcceptEncoding() && (_txn.getRequest().getHeaders().findHeaderByID(HeaderID.ACCEPT_ENCODING)>=0)) {
      txn.getFilters().addFilter(new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING, 50));
    }    
    return txn;
  }

  @Override
  public void setContainer(IWizardContainer container)
  {
    super.setContainer(container);
    // when we have a dialog, add our page listener so we can ensure that the page is in a valid state when leaving the page
    if      (container instanceof WizardDialog) {
      ((WizardDialog)container).addPageChangingListener(new LazySelectionValidator());
    }
    else if (container instanceof WpiWizardDialog2) {
      ((WpiWizardDialog2)container).addPageChangingListener(new LazySelectionValidator());
    }
    else if (container!=null) { 
      Debug.log.out(new StringBuilder("BandwidthTestWizard.setContainer - unable to initialize selection validator for container type: ").append(container.getClass()).toString());
    }
    
    // Page initialization needs page-changed events, so other containers get none.
    if (!(container instanceof IPageChangeProvider)) return;
    IPageChangeProvider pagechangeprovider = (IPageChangeProvider)container; 

    /* Use this to determine what to do when a page is selected. */
    pagechangeprovider.addPageChangedListener(new PageInitializer(container.getCurrentPage()));
  }

  // Initializes the pages when they are selected.
  class PageInitializer implements IPageChangedListener
  {
    private IWizardPage _current_page;

    public PageInitializer(IWizardPage curpage)
    {
      _current_page = curpage;
    }

    @Override
    public void pageChanged(PageChangedEvent event)
    {
      IWizardPage destination = (IWizardPage)event.getSelectedPage();

      // The first event has no previous page and only records the destination.
      if (_current_page!=null) {
        // stop any recording before leaving the recorded url page.
        if (_current_page==_existing_recorded_url_selection_page) _existing_recorded_url_selection_page.stopRecording();
        if (_current_page==_existing_recorded_url_selection_page) _existing_recorded_url_selection_page.disposeAnalyzer();

        /* the change is forward only when the destination is the current page's next page. */
        boolean forward = _current_page.getNextPage()==destination;
        if (forward) {
          // If moving forward, inform the current page of completion.
          if (_current_page instanceof CompletablePage) ((CompletablePage)_current_page).complete();
          
          // Always set the repository chosen on the repository page
          if (_current_page==_repo_selection_page) {
            // _repo is set only when leaving the repository page forward; later pages and
            // createProfile depend on it being set here.
            _repo = _repo_selection_page.getRepository();
          }
          if (destination==_url_selection_page_picker) {
            // We cannot analyze unless we have data, so don't allow analysis unless we have something to analyze. 
            _url_selection_page_picker.setToggleOptionEnabled(URL_SELECTION_MODE_REVIEW, !_repo.getTestcaseList().isEmpty());
          }

          // check options that must be changed before moving forward
          if (destination==_select_server) {
            _select_server.analyzeTestcases(getRecordings(), _txn);
          }
          else if (destination==_no_cloud_accounts) {
            _no_cloud_accounts.setElectedConnectivity(getConnectivity());
          }
          else if (destination==_existing_recorded_url_selection_page) {
            _existing_recorded_url_selection_page.setHostFilter(_host_selection);
            // we will record if the user chose to record, else we will just show the page
            switch (_url_selection_page_picker.getSelectedToggleOption()) {
              case URL_SELECTION_MODE_MANUAL:
                _existing_recorded_url_selection_page.switchToManualUrlEntryMode();
                break;
              case URL_SELECTION_MODE_RECORD:
                // start recording later in the UI thread.
                getShell().getDisplay().asyncExec(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    _existing_recorded_url_selection_page.recordNewTestcase();
                  }});
                break;
              case URL_SELECTION_MODE_REVIEW:
                _existing_recorded_url_selection_page.setRecordings(getRecordings(), true);
                break;
            }
          }
          else if (destination == _load_config_page) {
            _load_config_page.setConnectivity(getConnectivity());
            // Relies on the estimates made on the server page, which always precedes this page.
            _load_config_page.setTransaction(_txn, _select_server.getEstimatedRecordingBandwidthToServer(), _select_server.getTargetBandwidth());
          }
        }
        else {
          // If moving backward, inform the destination page of the move.
          if (destination instanceof CompletablePage) {
            CompletablePage page = (CompletablePage)destination;
            // The destination undoes its own state when the user comes back to it.
            page.revert();
          }
        }
      }
      // Updated for every event, so the next comparison uses the page just shown.
      _current_page = destination;
    }
  }

  /** Allows page validation prior to moving to the next page. */
  class LazySelectionValidator implements IPageChangingListener
  {
    @Override
    public void handlePageChanging(PageChangingEvent event)
    {
      IWizardPage curpage = (IWizardPage)event.getCurrentPage();
      if (curpage==null) return;

      // We only do the validation when moving forward
      if (curpage.getNextPage()!=(IWizardPage)event.getTargetPage()) return;

      // Cancels the page change when validation fails.
      if (!checkBackgroundValidationStatus()) event.doit = false;
      // A typed URL is requested before moving on; when that fails the page stays.
      else if (curpage==_existing_recorded_url_selection_page && !_existing_recorded_url_selection_page.requestManualTransaction()) event.doit = false;
    }    
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
   */
  @Override
  public IWizardPage getNextPage(IWizardPage page)
  {
    if (page==_url_selection_page_picker) {
      switch (_url_selection_page_picker.getSelectedToggleOption()) {
        case URL_SELECTION_MODE_MANUAL:
        case URL_SELECTION_MODE_RECORD:
          return _existing_recorded_url_selection_page; 
        case URL_SELECTION_MODE_REVIEW:
          return _select_server;
      }
      // No toggle selected, so there is no next page yet.
      return null;
    }
    
    // in manual/record mode the url page is followed by the server selection page.
    if (page==_existing_recorded_url_selection_page) {
      // In manual or record mode this page is reached straight from the picker, so the server page
      // follows it instead of the page order.
      if (_existing_recorded_url_selection_page.getPreviousPage()==_url_selection_page_picker) {
        return _select_server;
      }
    }
    
    IWizardPage next = super.getNextPage(page);
    // The no-cloud page is shown only when no cloud accounts exist.
    if ((next==_no_cloud_accounts) && (!_cloud_accounts.isEmpty())) {
      // if there are accounts then skip the no cloud page
      next = super.getNextPage(next);
    }
    // the url selection page follows the server page only in review mode.
    if ((next==_existing_recorded_url_selection_page)&&(_url_selection_page_picker.getSelectedToggleOption()!=URL_SELECTION_MODE_REVIEW)) {
      // pick the page after the blocked page
      next = super.getNextPage(next);
    }
    
    return next;
  }

  /**
   * Sets the transaction to test.
   * @param txn
   */
  void setTransaction(HttpTransaction txn)
  {
    _txn = txn;
  }

  /**
   * Sets connectivity data from a server.
   * @param stc
   */
  void setConnectivity(ServerTestConnectivity stc)
  {
    _connectivity = stc;
  }
  
  void setSelectedHost(String server)
  {
    _host_selection = server;
  }
  
  ServerTestConnectivity getConnectivity()
  {
    return _connectivity;
  }
  
  /** Gets an eclipse page we can use to launch views or editors. */
  IWorkbenchPage getWorkbenchPage()
  {
    return _page;
  }

  /** Returns the recordings to analyze. */
  Collection<HTTPTestCase> getRecordings()
  {
    // Explicitly set recordings take precedence; otherwise the selection narrows the list only
    // when it refers to the chosen repository.
    if (_recordings!=null) return _recordings;
    if      (_repo==null) return Collections.emptySet();
    else if ((_repo_selection==null)||(_repo_selection.getRepository()!=_repo)) return _repo.getTestcaseList();
    
    if (_repo_selection instanceof ISingleTestcaseElementSelection) {
      HTTPTestCase testcase = ((ISingleTestcaseElementSelection)_repo_selection).getRootTestcase();
      if (testcase!=null) return Collections.singleton(testcase); 
    }
    else if (_repo_selection instanceof iLoadtestSelection) {
      LoadProfile profile = ((iLoadtestSelection)_repo_selection).getLoadProfile();
      if (profile!=null) {
        // Sized from the entry count plus a little headroom.
        Set<HTTPTestCase> testcases = new HashSet<HTTPTestCase>(profile.getNumberEntries() + 3);
        for (LoadProfileEntry entry : profile.getEntries()) {
          // real browser recordings are excluded
          if (!(entry.getITestcase() instanceof BrowserTestcase)) {
            testcases.add((HTTPTestCase)entry.getITestcase());
          }
        }
        // A load test with no HTTP test cases falls back to the whole repository.
        if (!testcases.isEmpty()) return testcases;
      }
    }
    return _repo.getTestcaseList();
  }
  
  /** Sets the testcases which will be analyzed. */
  void setRecordings(Collection<HTTPTestCase> recordings)
  {
    _recordings = recordings;
  }
  
  /** Returns the repository chosen. */
  Repository getRepository()
  {
    return _repo;
  }

  /**
   * Waits for the background validation task result and checks its status, returning true if validation passes, false if not & shows the error.
   * @return The validation status at the time it is called.
   */
  boolean checkBackgroundValidationStatus()
  {
    // With no validation task there is nothing to wait for, so validation passes.
    if (_selection_validation_task==null) return true;
    DetailedError error;
    try {
      // wait for the background task, presenting a progress bar.
      error = ProgressTasks.waitWithProgressBar(getContainer(), _selection_validation_task, TextFactory.getText("BandwidthTestWizard.validatingTask"), true);
    }
    catch (InterruptedException ie) {
      // An interrupted wait counts as a failed validation and blocks the page change.
      return false;
    }
    catch (Exception ex) {
      Debug.log.out("BandwidthTestWizard - unexpected exception retrieving last validation status"); 
      // Any other failure while waiting is only logged and lets the wizard continue.
      return true;
    }
    // A null error means the selections passed validation.
    if (error==null) return true;
    DetailedErrorDialog dialog = new DetailedErrorDialog(this.getShell(), error);
    dialog.setTextHeightHint(SWT.DEFAULT);
    // The error dialog does not block, so the caller can return false right away.
    dialog.setBlockOnOpen(false);
    dialog.open();
    return false;
  }

  public int getMaximumPotentialVus() { return _max_vus; }
  /** Returns the maxmimum estimated bandwidth speed based on the maximum number of VUs allowed. */
  private NetworkSpeedSetting estimateMaximumEngineSpeed() {
    String name = TextFactory.getText("BandwidthWizard.maxenginebandwidth");
    // The estimate is 70% of the fast ethernet download speed per allowed VU; for example, 10 VUs
    // give 7 times the fast ethernet speed.
    double enginespeed = ESTIMATED_CLOUD_ENGINE_SPEED_bpS*getMaximumPotentialVus();
    // Capped at 25 times the gigabit ethernet speed, so a large VU allowance does not produce an
    // unbounded estimate.
    return new NetworkSpeedSetting(name, Math.min(enginespeed, MORE_SPEED_THAN_PRACTICAL_bpS));  
  }

  /** A repository elements selection that may inform the wizard to prefer certain behaviors/defaults. */
  private final IRepositoryElementSelection _repo_selection;
  /** The cloud accounts available for load engines */
  private final CloudAccountModel _cloud_accounts = new CloudAccountModel();
  /** The recordings chosen for analysis */
  private Collection<HTTPTestCase> _recordings;

  /** A background task validating the selections, which is waited for before moving to the next page. */
  private Future<DetailedError> _selection_validation_task;

  private final int _max_vus;
  private final IWorkbenchPage _page;
  
  /** Supports creation of widgets for this wizard */
  private final FormToolkitCreator _form_toolkit_factory;
  
  // do not change the order of these - they match up to the UI buttons
  private static final int URL_SELECTION_MODE_MANUAL = 0; 
  private static final int URL_SELECTION_MODE_RECORD = 1;
  private static final int URL_SELECTION_MODE_REVIEW = 2;

  /**
   * 70% of the fast ethernet download speed, used as the bandwidth one cloud engine is expected to
   * reach per VU.
   */
  static final double ESTIMATED_CLOUD_ENGINE_SPEED_bpS = NetworkSpeedSettingManager.FAST_ETHERNET_SPEED.getDownloadSpeedBitsPerSec()*0.70;
  static final double MORE_SPEED_THAN_PRACTICAL_bpS = NetworkSpeedSettingManager.GIGABIT_ETHERNET_SPEED.getDownloadSpeedBitsPerSec()*25;

  static String getHost(HttpRequest request)
  {
    HttpUrl url = request.getRequestLine().getUrl();
    String host = url.getHost();
    // Requests whose URL carries no host fall back to the Host header value.
    if (host==null) host = HostHeaderParser.getHost(request.getHeaders().getHeaderValueByID(HeaderID.HOST));
    return host;
  }

}
