package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineActivationListenerAdapter;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.engines.CloudEngineConfigurationValidator;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulationRunner;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.DataCollectionSection;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.InfrastructureSection;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.LoadProfileSection;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.ModernActionBar;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.ModernPanelColors;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.StyledSection;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestActionDelegate;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The Load Profile editor panel.
 */
public class LoadProfileEditPanel extends org.eclipse.swt.widgets.Composite
                                  implements EditPanelUser, SelectionListener, AppStateListener, RepositoryListener {

  /**
   * The owning editor receives dirty marks, clipboard-action refreshes and change notices, and its
   * modifiability gates the Start button.
   */
  private final LoadtestConfigEditor      _editor;

  /**
   * setProfile replaces _profile and _repository together. Every validation and edit path reads
   * them from here, and LazyValidator captures both at the moment it schedules a task.
   */
  private LoadProfile                     _profile;
  private Repository                      _repository;

  /**
   * This panel is never shown but holds the working test plan and duration settings. handleEvent
   * copies them into the profile, validateSettings reads its duration configuration, and a click
   * on the preview opens its editor dialog.
   */
  private TestPlanBasePanel               _test_plan_base;

  private Combo                           _real_browser_selector;
  /**
   * Kept parallel to the combo's items: item i in _real_browser_selector is _browsers.get(i), so
   * both must always be appended together.
   */
  private List<BrowserSpecification>      _browsers = new ArrayList<BrowserSpecification>();

  /**
   * The entry table at the bottom also displays the current warning and carries out the clipboard
   * operations.
   */
  private ProfileEditPanel                _testcases_panel;
  
  // Modern UI components
  private ModernActionBar                 _action_bar;
  private LoadProfileSection              _load_profile_section;
  private InfrastructureSection           _infrastructure_section;
  private DataCollectionSection           _data_collection_section;
  private StyledSection                   _chart_section;
  private TestPlanPredictiveGraph         _test_plan_graph;
  private org.eclipse.swt.widgets.Composite _left_column;
  private org.eclipse.swt.widgets.Composite _right_column;
  
  /**
   * Runs test plan simulations. The hidden panel, the preview graph and the refresh listener all
   * register on it and receive each result.
   */
  private TestPlanSimulationRunner        _simulation_runner;

  /**
   * Set at the end of setProfile; updateModifyItems revalidates only once this is true.
   */
  boolean                                 initialized = false;
  /**
   * Holds the last message passed to updateWarningStatus. While it is a warning, further updates
   * are ignored until refreshValidation, called with warn, clears it.
   */
  private StatusMessage                   _current_status_message = null;
  /**
   * True while setProfile pushes the profile into child widgets, so their change callbacks do not
   * loop back into handleEvent or the inline apply methods.
   */
  private boolean                         _disable_event_handling = false;
  /**
   * Handles the background testcase preparation and cloud account checks. Its last finished result
   * can override the synchronous checks in refreshValidation.
   */
  private final LazyValidator             _lazy_validator = new LazyValidator();
  /**
   * Shared with InfrastructureSection. The simulation result listener writes the recommended
   * engine count into it, and revalidateProfile reads it for the local real-browser warning.
   */
  private final EngineCountRecommendation _engine_count_recommendation = new EngineCountRecommendation();

  public static boolean                   _debug_progress = DebugProperties.getDebugState("LoadtestConfigEditPanel.progress");

  /**
   * Minimum spacing, in seconds, between the end of one background validation and the start of the
   * next.
   */
  static final long                       REVALIDATION_DELAY_SECONDS = 3;

  /**
   * Has a single worker thread, so background validations run one at a time, and delayed tasks
   * wait for their delay on that thread.
   */
  static final ScheduledExecutorService VALIDATION_SERVICE;
  static {
    // validation runs on daemon worker threads - allow the process to exit while these
    // threads may be active
    SimpleThreadFactory validatorthreads = new SimpleThreadFactory();
    validatorthreads.setThreadGroup(ThreadUtils.getWpiUtilsGroup());
    validatorthreads.setDaemon(true);
    // Priority 2 is below Thread.NORM_PRIORITY, which is 5.
    validatorthreads.setPriority(2);
    validatorthreads.setThreadNamePrefix("Load Profile Validator ");
    VALIDATION_SERVICE = new ScheduledThreadPoolExecutor(1, validatorthreads);
  }

  /**
   * Its parent composite is the browser selection area; validateSettings reaches that composite
   * through this label to show or hide it.
   */
  private Label                       _real_browser_prompt;



  /**
   * Construct the edit panel.
   * 
   * @param parent parent widget
   * @param style widget style
   * @param lp load profile to display
   */
  public LoadProfileEditPanel(org.eclipse.swt.widgets.Composite parent, int style, LoadProfile lp, Repository repo, LoadtestConfigEditor editor) {
    super(parent, style);
    _editor = editor;
    _profile = lp;
    _repository = repo;

    // Main layout: two columns, with the action bar on top and the testcases panel at the bottom spanning both
    GridLayout panelLayout = new GridLayout(2, false);
    panelLayout.marginHeight = 0;
    panelLayout.verticalSpacing = 3;
    setLayout(panelLayout);
    
    // The runner must exist before the columns are built, because the hidden test plan panel and
    // the preview graph register listeners on it during construction.
    _simulation_runner = new TestPlanSimulationRunner();
    
    // Create action bar (Start Load Test with summary)
    createActionBar();
    
    // Create left column (Load Profile, Infrastructure, Data Collection, Browser Selection)
    createLeftColumn(this);
    
    // Create right column (Chart/Preview)
    createRightColumn(this);
    
    // Create test cases panel in bottom area
    createTestcasesPanel();
    
    // initUIState needs the action bar created above. The listeners added by this and the next two
    // calls are removed again by the dispose listener that initAgentListeners installs.
    initUIState();
    initAgentListeners();
    initRefreshListeners();
  }

  /**
   * Create the action bar at top of panel with Start Load Test button and summary.
   */
  private void createActionBar() {
    // The action bar spans both grid columns, so the two column composites created next share the
    // row beneath it. The panel itself is the start button's selection listener, so clicks arrive
    // in widgetSelected.
    _action_bar = new ModernActionBar(this);
    GridData action_bar_data = new GridData(SWT.FILL, SWT.TOP, true, false);
    action_bar_data.horizontalSpan = 2;
    _action_bar.setLayoutData(action_bar_data);
    // Listen to start button clicks via selection
    _action_bar.addStartButtonListener(this);
  }
  
  /**
   * Create the left column with Load Profile, Infrastructure, Data Collection and Browser Selection sections.
   */
  private void createLeftColumn(org.eclipse.swt.widgets.Composite parent) {
    // Each column allocates its own Color and disposes it together with the column, since SWT
    // colors hold native resources until disposed. The browser area reuses this column's color.
    Color panelBgColor = new Color(getDisplay(), ModernPanelColors.PANEL_BACKGROUND);

    _left_column = new org.eclipse.swt.widgets.Composite(parent, SWT.NONE);
    _left_column.addDisposeListener(e -> panelBgColor.dispose());
    GridData left_data = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
    // Outside Windows the left column gets a fixed width hint of 300 pixels; on win32 it sizes to
    // its content.
    if (!"win32".equals(SWT.getPlatform())) {
      left_data.widthHint = 300;
    }
    _left_column.setLayoutData(left_data);
    GridLayout left_layout = new GridLayout(1, false);
    left_layout.marginWidth = 8;
    left_layout.marginHeight = 6;
    left_layout.verticalSpacing = 4;
    _left_column.setLayout(left_layout);
    _left_column.setBackground(panelBgColor);
    
    // Hidden TestPlanBasePanel (repurposed as data bridge)
    createHiddenTestPlanPanel(_left_column);
    
    // Load Profile section (Test Duration, Ramp-up/Ramp-down, Peak Users)
    createLoadProfileSection(_left_column);
    
    // Infrastructure section (Engine Configuration, Server Monitoring)
    createInfrastructureSection(_left_column);

    // Data Collection section
    createDataCollectionSection(_left_column);

    // Browser selection (shown when real browser testcases are present)
    createBrowserSelectionArea(_left_column, panelBgColor);
  }
  
  /**
   * Create hidden TestPlanBasePanel - kept as data bridge for dialogs and simulation.
   */
  private void createHiddenTestPlanPanel(org.eclipse.swt.widgets.Composite parent) {
    // Parented to the left column but made invisible and excluded from the layout, so it takes no
    // space while still holding the plan state.
    _test_plan_base = new TestPlanBasePanel(parent, this, TestPlanBasePanel.Style.SIMPLE);
    _test_plan_base.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    _test_plan_base.getControl().setVisible(false);
    ((GridData)_test_plan_base.getControl().getLayoutData()).exclude = true;
    // Registered so that the hidden panel receives each simulation result, just as the visible
    // graph does.
    _simulation_runner.addListener(_test_plan_base.getListener());
  }
  
  /**
   * Create the Load Profile section with Test Duration, Ramp-up/Ramp-down, and Peak Users controls.
   */
  private void createLoadProfileSection(org.eclipse.swt.widgets.Composite parent) {
    _load_profile_section = new LoadProfileSection(parent, _test_plan_base);
    _load_profile_section.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    
    // Wire duration/peak user changes
    _load_profile_section.setProfileChangeListener(new LoadProfileSection.ProfileChangeListener() {
      @Override
      public void rampPatternClicked() {
      }
      
      @Override
      public void durationChanged(long newDurationMs) {
        // Inline edits bypass handleEvent and go through the apply methods. Those methods ignore
        // edits while setProfile is running.
        applyInlineDurationChange(newDurationMs);
      }
      
      @Override
      public void peakUsersChanged(int newPeakUsers) {
        applyInlinePeakUsersChange(newPeakUsers);
      }
    });
  }
  
  /**
   * Create the Infrastructure section with Engine Configuration and Server Monitoring.
   */
  private void createInfrastructureSection(org.eclipse.swt.widgets.Composite parent) {
    // Receives this panel and the shared engine recommendation, so the count suggested by the
    // simulation reaches the section.
    _infrastructure_section = new InfrastructureSection(parent, this, _engine_count_recommendation);
    _infrastructure_section.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    
    // Wire engine config changes to validation and refresh
    _infrastructure_section.setInfrastructureChangeListener(new InfrastructureSection.InfrastructureChangeListener() {
      @Override
      public void engineConfigurationChanged() {
        // Engine changes affect the cloud checks and the summary's engine count, so both are
        // refreshed. Server monitoring changes only need revalidation.
        asyncValidateSettings();
        updateModernActionBar(); // Update summary when engines change
      }
      
      @Override
      public void serverMonitoringChanged() {
        asyncValidateSettings();
      }
    });
  }
  
  /**
   * Create the Data Collection section.
   */
  private void createDataCollectionSection(org.eclipse.swt.widgets.Composite parent) {
    _data_collection_section = new DataCollectionSection(parent);
    _data_collection_section.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    _data_collection_section.setDataCollectionChangeListener(new DataCollectionSection.DataCollectionChangeListener() {
      @Override
      public void dataCollectionChanged() {
        // Data collection changes only mark the editor dirty; they are not revalidated here.
        if (_editor != null) _editor.markDirty();
      }
    });
  }

  /**
   * Create the Browser Selection area (existing browser selection logic).
   * This is placed below the main sections but maintains existing behavior.
   * Hidden by default - shown only when real browser testcases are present.
   */
  private void createBrowserSelectionArea(org.eclipse.swt.widgets.Composite parent, Color bgColor) {
    org.eclipse.swt.widgets.Composite browser_selection_area = new org.eclipse.swt.widgets.Composite(parent, SWT.NONE);
    GridData browserData = new GridData(SWT.FILL, SWT.TOP, true, false);
    // Starts hidden and excluded from the layout. validateSettings shows it once any entry's
    // testcase is a BrowserTestcase.
    browserData.exclude = true;
    browser_selection_area.setLayoutData(browserData);
    browser_selection_area.setVisible(false);
    browser_selection_area.setLayout(new GridLayout(2, false));
    browser_selection_area.setBackground(bgColor);
    
    _real_browser_prompt = new Label(browser_selection_area, SWT.NONE);
    _real_browser_prompt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    _real_browser_prompt.setText(TextFactory.getText("LoadtestConfigEditPanel.real_browser_prompt"));
    _real_browser_prompt.setBackground(bgColor);
    
    _real_browser_selector = new Combo(browser_selection_area, SWT.READ_ONLY);
    _real_browser_selector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    
    // Only browser types that support load testing are offered. setProfile may later append the
    // profile's own default if it is not among them.
    for (BrowserSpecification spec : BrowserSpecification.getAvailableBrowserSpecifications()) {
      if (spec.getType().isLoadTestingSupported()) {
        _browsers.add(spec);
        _real_browser_selector.add(spec.getDescription());
      }
    }
    // The first entry is selected initially; setProfile then selects the profile's default
    // browser.
    _real_browser_selector.select(0);
    _real_browser_selector.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The combo is read-only, so its selection index maps directly into _browsers.
        _profile.setDefaultBrowserSpec(_browsers.get(_real_browser_selector.getSelectionIndex()));
      }
    });
  }
  
  /**
   * Create the right column with the Chart/Preview.
   */
  private void createRightColumn(org.eclipse.swt.widgets.Composite parent) {
    Color panelBgColor = new Color(getDisplay(), ModernPanelColors.PANEL_BACKGROUND);

    _right_column = new org.eclipse.swt.widgets.Composite(parent, SWT.NONE);
    _right_column.addDisposeListener(e -> panelBgColor.dispose());
    _right_column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    GridLayout right_layout = new GridLayout(1, false);
    right_layout.marginWidth = 8;
    right_layout.marginHeight = 6;
    _right_column.setLayout(right_layout);
    _right_column.setBackground(panelBgColor);

    // The chart section fills the remaining height of the right column.
    _chart_section = new StyledSection(_right_column, "User Load Profile Preview");
    _chart_section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    _test_plan_graph = new TestPlanPredictiveGraph(_chart_section.getContentArea(), this);
    _test_plan_graph.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // A click anywhere on the chart opens the hidden panel's test plan editor; the tooltip and the
    // hand cursor set below signal this to the user.
    _test_plan_graph.getChart().addMouseListener(new MouseAdapter() {
      public void mouseUp(MouseEvent e) {
        _test_plan_base.activateEditor();
      }
    });
    _test_plan_graph.getChart().setToolTipText(TextFactory.getText("LoadtestConfigEditPanel.click_to_edit"));
    _test_plan_graph.getChart().setCursor(_test_plan_graph.getChart().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    // Registered so that each new simulation result redraws the preview.
    _simulation_runner.addListener(_test_plan_graph.getListener());
  }

  private void createTestcasesPanel() {
    _testcases_panel = new ProfileEditPanel(this, this);
    GridData table_layout = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Spans both columns beneath them, with a minimum height of 120 pixels so the entry table
    // stays usable when the window is short.
    table_layout.horizontalSpan = 2;
    table_layout.minimumHeight = 120;
    _testcases_panel.setLayoutData(table_layout);
  }

  private void initUIState() {
    AppStateMonitor appstate_monitor = AppStateMonitor.getInstance();
    appstate_monitor.addAppStateListener(this);

    // Start is enabled only when the application is idle and the editor is modifiable;
    // applicationStateChanged keeps the button current after this.
    if (appstate_monitor.getState().equals(AppState.IDLE)) {
      _action_bar.setStartButtonEnabled(_editor.isModifiable());
    } else {
      _action_bar.setStartButtonEnabled(false);
    }
  }
  
  /**
   * Update the modern action bar with current load profile summary.
   * Called whenever profile or engine configuration changes.
   */
  private void updateModernActionBar() {
    // May run before a profile is loaded or after disposal, and then does nothing. Without an
    // infrastructure section, the summary assumes one engine.
    if (_profile == null || _action_bar == null || _action_bar.isDisposed()) {
      return;
    }
    
    // Get current engine count from infrastructure section
    int engine_count = (_infrastructure_section != null) ? _infrastructure_section.getEngineCount() : 1;
    
    // Update summary display
    _action_bar.updateSummary(_profile, engine_count);
  }
  
  private void initRefreshListeners() {
    // The result listener is wrapped in an AsyncProxy for this panel because its handler updates
    // widgets. Each result yields an engine recommendation from the profile, which the
    // infrastructure section and the local real-browser warning then read.
    _simulation_runner.addListener(AsyncProxy.createUndisposedAsyncProxy(this, new TestPlanSimulationRunner.SimulationResultListener() {
      @Override
      public void resultAvailable(TestPlanSimulator simulator, SimpleChart chart) {
        int engine_rec = _profile.getEngineRecommendation(simulator);
        _engine_count_recommendation.setRecommendedEngines(engine_rec);
        updateModernActionBar(); // Update action bar when simulation completes
        
        // Update ramp pattern label in Load Profile section
        if (_load_profile_section != null) {
          _load_profile_section.refreshRampPattern();
        }
      }
      @Override
      public void clearResult() {};
    }, TestPlanSimulationRunner.SimulationResultListener.class));
  }

  /**
   * Update the validation state any time a Backend Engine is enabled or disabled.
   */
  private void initAgentListeners() {
    // Engine activation changes and server monitor state changes both go through
    // asyncValidateSettings. That method hands the revalidation to AsyncUpdater instead of running
    // it inside the notifying call.
    EngineActivationListener engine_listener = new EngineActivationListenerAdapter() {
      public void engineActivationStateChanged(EngineConfiguration config) {
        asyncValidateSettings();
      }
    };
    // Both managers are shared INSTANCE objects, so the dispose listener below removes these same
    // listener instances again.
    EngineConfigurationManager.INSTANCE.addListener(engine_listener);

    ServerMonitorConfigurationListener server_listener = new ServerMonitorConfigurationListener() {
      @Override
      public void configurationAdded(ServerMonitorConfiguration config) {
      }

      @Override
      public void configurationStateChanged(ServerMonitorConfiguration config) {
        asyncValidateSettings();
      }

      @Override
      public void configurationRemoved(ServerMonitorConfiguration config) {
      }
    };
    ServerMonitorConfigurationManager.INSTANCE.addListener(server_listener);

    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        // Uses the repository current at disposal time, which is the one setProfile last
        // registered this panel on.
        Repository repo = getRepository();
        if (repo != null) {
          repo.removeRepositoryListener(LoadProfileEditPanel.this);
        }

        EngineConfigurationManager.INSTANCE.removeListener(engine_listener);
        ServerMonitorConfigurationManager.INSTANCE.removeListener(server_listener);
        AppStateMonitor.getInstance().removeAppStateListener(LoadProfileEditPanel.this);
      }
    });
  }

  /**
   * Get the state of the Start Load Test button.
   * 
   * @return true iff the button is enabled
   */
  public boolean isStartButtonEnabled() {
    // Delegate to ModernActionBar
    if (_action_bar != null && !_action_bar.isDisposed()) {
      // Reports false when the action bar is missing or disposed.
      return _action_bar.isStartButtonEnabled();
    }
    return false;
  }
  
  public void setStartButtonEnabled(boolean enabled) {
    // Delegate to ModernActionBar
    if (_action_bar != null && !_action_bar.isDisposed()) {
      _action_bar.setStartButtonEnabled(enabled);
    }
  }

  /**
   * Get the SWT control representing the Start Load Test control.
   * 
   * @return widget control, or null if the action bar is unavailable
   */
  public Control getStartButtonControl() {
    if (_action_bar != null && !_action_bar.isDisposed()) {
      return _action_bar.getStartButton();
    }
    return null;
  }
  
  /**
   * Get the current text label for the Start Load Test control.
   * 
   * @return button text
   */
  public String getStartButtonText() {
    // Falls back to a fixed English label when there is no action bar.
    if (_action_bar != null) {
      return _action_bar.getStartButtonText();
    }
    return "Start Load Test";
  }
  
  public LoadProfile getLoadProfile() {
    return _profile;
  }
  
  public Repository getRepository() {
    return _repository;
  }
  
  @Override
  public void handleEvent(EventSource item) {
    // Suppressed while setProfile loads a profile, so filling the child widgets does not mark the
    // editor dirty or rebuild the plan.
    if (_disable_event_handling) {
      return;
    }
    if (_editor != null) {
      // Every handled event marks the editor dirty first, whatever its source.
      _editor.markDirty();
      _editor.updateClipboardActions();
    }
    switch(item) {
      case TEST_PLAN:
      case DURATION_SCALAR:
      case DURATION_TYPE:
        // Plan and duration edits live in the hidden panel. Copying both into the profile keeps
        // the saved profile and the simulation in step with that panel.
        _profile.setTestPlan(_test_plan_base.createTestPlan());
        _profile.setTestDurationConfiguration(_test_plan_base.getTestDurationConfiguration());
        // the inline rows show the plan the dialog made
        if (_load_profile_section != null) {
          _load_profile_section.refreshAllFields();
        }
        break;
      case PROFILE_TESTCASE:
        // A testcase change also affects testcase preparation, so a background validation is
        // queued. Control then falls through to the entry case.
        _lazy_validator.scheduleValidation(true);
      case PROFILE_ENTRY:
        _test_plan_base.setProfile(_profile);
        // When the quick checks block a start, the method stops here. The table, the second
        // validation and the graph are then not refreshed.
        if (!refreshValidation(true)) return;
        break;
      default:
        break;
    }
    // Reached for plan changes, for entry changes that pass validation, and for any other event.
    // The table is rebuilt, validation runs again and the preview is re-simulated.
    _testcases_panel.setProfile(_profile, _repository);
    refreshValidation(true);
    reloadTestPlanGraph();
  }

  private void reloadTestPlanGraph() {
    if(_profile == null) {
      return;
    }

    // Starts a new simulation of the profile's plan; the result reaches every listener registered
    // on the runner.
    _simulation_runner.setTestPlan(_profile, true, null);
  }
  
  /**
   * Apply inline duration change from LoadProfileSection to the load profile's test plan,
   * sync the TestPlanBasePanel and refresh the graph.
   * Preserves the selected stepped variant (e.g., direct-to-peak, double surge stairsteps).
   */
  private void applyInlineDurationChange(long newDurationMs) {
    // Ignored while setProfile runs, and for durations of zero or less.
    if (_profile == null || _disable_event_handling) {
      return;
    }
    
    // Validate duration before applying
    if (newDurationMs <= 0) {
      return; // Invalid duration - don't apply
    }
    
    // Get the current test plan and modify its duration
    // This preserves the ramp pattern type (direct-to-peak, double surge, etc.)
    ISteppedTestPlanFactory currentPlan = _profile.getTestPlan();
    // Only a LegacyTestPlan is edited inline. With any other plan type, the profile is left
    // unchanged and the new value is not applied.
    if (currentPlan instanceof LegacyTestPlan) {
      // A clone is edited and then set back, rather than changing in place the plan object the
      // profile holds. Only the milliseconds are changed, so the plan's other settings carry over
      // to the clone.
      LegacyTestPlan legacyPlan = (LegacyTestPlan) currentPlan.clone();
      legacyPlan.setLoadtestMilliseconds(newDurationMs);
      _profile.setTestPlan(legacyPlan);
      // The test's duration follows the plan's, as the test plan dialog keeps them, so the header
      // shows it too.
      if (_profile.getTestDurationConfiguration() instanceof FixedDurationConfiguration) {
        FixedDurationConfiguration duration = (FixedDurationConfiguration) _profile.getTestDurationConfiguration().clone();
        // For example, an inline value of 600000 ms gives a ten-minute run duration. Duration
        // configurations of any other type are left as they are.
        duration.setRunDuration(Duration.millisecondsToDuration(newDurationMs));
        _profile.setTestDurationConfiguration(duration);
      }
      
      // Sync TestPlanBasePanel's internal model to match (so "Configure Test Profile"
      // dialog shows the updated duration)
      _test_plan_base.setProfile(_profile);
      
      // Mark dirty and refresh the graph and action bar
      if (_editor != null) {
        _editor.markDirty();
      }
      // The graph, summary and validation are refreshed here directly, because this path does not
      // go through handleEvent.
      reloadTestPlanGraph();
      updateModernActionBar();
      // the warnings and the Start button follow the new plan
      refreshValidation(true);
    }
  }
  
  /**
   * Apply inline peak-users change from LoadProfileSection to the load profile's test plan,
   * sync the TestPlanBasePanel and refresh the graph.
   */
  private void applyInlinePeakUsersChange(int newPeakUsers) {
    // Ignored while setProfile runs, and for a peak of zero or less.
    if (_profile == null || _disable_event_handling) {
      return;
    }
    
    // Validate peak users before applying
    if (newPeakUsers <= 0) {
      return; // Invalid peak users - don't apply
    }
    
    // Get the current test plan and modify its peak users
    // This preserves the ramp pattern type
    ISteppedTestPlanFactory currentPlan = _profile.getTestPlan();
    if (currentPlan instanceof LegacyTestPlan) {
      LegacyTestPlan legacyPlan = (LegacyTestPlan) currentPlan.clone();
      // Only the plan's maximum number of virtual users changes; the duration configuration is
      // left untouched.
      legacyPlan.setMaximumVUs(newPeakUsers);
      _profile.setTestPlan(legacyPlan);
      
      // Sync TestPlanBasePanel's internal model to match
      _test_plan_base.setProfile(_profile);
      
      // Mark dirty and refresh the graph and action bar
      if (_editor != null) {
        _editor.markDirty();
      }
      reloadTestPlanGraph();
      updateModernActionBar();
      // the warnings and the Start button follow the new plan
      refreshValidation(true);
    }
  }

  public void setProfile(LoadProfile lp, Repository repo) {
    try {
      // The flag is reset in the finally block, so an exception partway through loading cannot
      // leave event handling switched off.
      _disable_event_handling = true;
      if (_debug_progress) { Debug.log.out("LoadtestConfigEditPanel.setProfile()"); }
      _profile = lp;
      _repository = repo;
      // Registers for repository add and remove notifications. The dispose listener removes the
      // panel from whichever repository is current at that time.
      _repository.addRepositoryListener(this);
      
      _test_plan_base.setProfile(lp);
      _testcases_panel.setProfile(lp, repo);
      
      // Of the sections, only the infrastructure section is told whether the editor is read-only.
      boolean readOnly = !(_editor.isModifiable());
      
      // Update modern UI components
      if (_load_profile_section != null) {
        _load_profile_section.setProfile(lp);
      }
      if (_infrastructure_section != null) {
        _infrastructure_section.setProfile(lp, readOnly);
      }
      if (_data_collection_section != null) {
        _data_collection_section.setProfile(lp, repo);
      }
      
      // Marks the panel as loaded, so updateModifyItems may revalidate from now on.
      initialized = true;

      // ensure that the browser selector is set correctly
      BrowserSpecification selected_browser_spec = _profile.getDefaultBrowserSpec();
      // A profile without a default browser is given one, which it then keeps. With all real
      // browsers enabled, that is the user's configured WebDriver default; otherwise it is the
      // first available specification.
      if (selected_browser_spec == null) {
        if (SystemProperties.getInstance().enableAllRealBrowsers()) {
          // if the "real browsers" system property is set, define the default selection to
          // be the user-selected default browser
          selected_browser_spec = new BrowserSpecification(BrowserConfigurationManager.getInstance().getWebDriverDefaultBrowser());
        }
        else {
          // if the "real browsers" property is not set, use the first browser listed as the default selection
          selected_browser_spec = BrowserSpecification.getAvailableBrowserSpecifications().get(0);
        }
        _profile.setDefaultBrowserSpec(selected_browser_spec);
      }

      // A default that is not among the load-testing browsers is appended to both the list and the
      // combo, so their indexes stay aligned, and is then selected by its index.
      if(!_browsers.contains(selected_browser_spec)) {
        _browsers.add(selected_browser_spec);
        _real_browser_selector.add(selected_browser_spec.getDescription());
      }
      _real_browser_selector.select(_browsers.indexOf(selected_browser_spec));
      // May open the legacy redirect warning before validation runs. Choosing deletion there calls
      // setProfile again, and that nested call finds no redirect hosts, so the dialog does not
      // open twice.
      noticeLegacyLoadProfiles();

      // validateSettings also shows or hides the browser area for the new entries. The full
      // refresh runs only when it passes, and that refresh calls it a second time.
      if (validateSettings() == null) {
        refreshValidation(true);
      }
      
      _editor.changed(); // notify editor of state change
      
      reloadTestPlanGraph();
      
      // Update modern action bar
      updateModernActionBar();
    } finally {
      _disable_event_handling = false;
    }
  }

  /**
   * Initiate load profile settings validation on the UI thread. This separates the UI actions
   * from the relatively expensive validation logic.
   */
  public void asyncValidateSettings() {
    if (_debug_progress) {
      Debug.log.out("LoadtestConfigEditPanel.asyncValidateSettings() - " + EngineConfigurationManager.INSTANCE.getNumberEnabledEngines());
    }
    AsyncUpdater.asyncIfNotDisposed(_testcases_panel, new Runnable() {
      public void run() {refreshValidation(true); }
    });
  }

  /**
   * Quick validation checks. If this fails or returns a not-null StatusMessage, the item becomes
   * disabled.
   *
   * @return null on success
   */
  private StatusMessage validateSettings() {
    if (_debug_progress) { Debug.log.out("LoadtestConfigEditPanel.validateSettings()"); }

    // Without a profile there is nothing to check, which counts as success.
    if (_profile == null) {
      return null;
    }

    // test plan validation
    TestDurationConfiguration duration_config = _test_plan_base.getTestDurationConfiguration();

    // The estimate applies the hidden panel's duration configuration to the profile. A zero or
    // negative estimate returns the invalid-duration warning and leaves the browser area as it
    // was.
    if (duration_config.getEstimatedDuration(_profile).value <= 0) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.invalid_duration"));
    }

    // show option to override default browser if at least 1 of the load testcases is a browser testcase
    boolean uses_real_browsers = false;
    // A single BrowserTestcase among the entries is enough to show the browser selector.
    for (LoadProfileEntry entry : _profile.getEntries()) {
      if (entry.getITestcase() instanceof BrowserTestcase) {
        uses_real_browsers = true;
        break;
      }
    }
    // Toggle the entire browser selection area (parent), then controls within it
    Composite browserArea = _real_browser_prompt.getParent();
    // Visibility and exclude are set together, because a hidden control alone would still reserve
    // space in the GridLayout. requestLayout on the left column makes the change take effect.
    browserArea.setVisible(uses_real_browsers);
    ((GridData)browserArea.getLayoutData()).exclude = !uses_real_browsers;
    browserArea.getParent().requestLayout();
    _real_browser_prompt.setVisible(uses_real_browsers);
    _real_browser_selector.setVisible(uses_real_browsers);

    // Apart from the duration check, this method only updates the browser controls and never
    // reports a problem.
    return null;
  }

  /**
   * Return all hostnames from the load profile with a "redirect host" field set.
   * 
   * @return null legacy not found, or not null string containing newline-delimited list of hostnames
   */
  private String getLegacyHostnames() {
    if(_profile == null) {
      return null;
    }

    // Entries whose redirect host is null or blank are skipped, and a newline is placed before
    // every line after the first. For example, entries A and B with hosts give two lines formatted
    // from the legacy_host_redirect text, one for A and one for B.
    boolean noticed_legacy_entry = false;
    String hostnames = "";
    for (LoadProfileEntry e : _profile.getEntries()) {
      if (e.getRedirectHost() != null && e.getRedirectHost().trim().length() > 0) {
        if (noticed_legacy_entry) {
          hostnames = hostnames + "\n";
        }
        noticed_legacy_entry = true;
        hostnames = hostnames + TextFactory.getText("LoadtestConfigEditPanel.legacy_host_redirect", e.getName(), e.getRedirectHost());
      }
    }
    // When no entry qualifies, the string stays empty and the method reports null.
    if (hostnames.length() == 0) {
      return null;
    }
    return hostnames;
  }

  @Override
  public boolean hasLegacyHostnameRedirect() {
    // True whenever any entry still has a non-blank redirect host.
    String hostnames = getLegacyHostnames();
    if(hostnames != null) {
      return true;
    }
    return false;
  }

  private boolean noticeLegacyLoadProfiles() {
    String hostnames = getLegacyHostnames();
    if (hostnames != null) {
      // The dialog blocks until it is closed, as JFace dialogs do by default.
      LegacyLoadProfileWarning dialog = new LegacyLoadProfileWarning(getShell(), hostnames);
      dialog.open();
    }
    // Rechecked after the dialog closes. If the user chose to delete the hosts, this returns false
    // and the caller may continue.
    return hasLegacyHostnameRedirect();
  }

  public boolean revalidate() {
    // Dropping the last background result and its task makes refreshValidation queue a fresh task,
    // so an old cloud result cannot override the new state.
    _lazy_validator.clearLastValidationResult();
    return refreshValidation(true);
  }

  boolean refreshValidation(boolean warn) {
    // The quick checks run first. Only when they pass is the profile run through LPValidation,
    // which also queues a background validation.
    StatusMessage message = validateSettings();
    if (message == null) {
      message = revalidateProfile(warn);
    }
    // A finished background result replaces a missing or non-warning message, so a preparation or
    // cloud problem shows whenever the synchronous checks found nothing serious.
    if (message == null || !message.isWarning()) {
        StatusMessage lazymessage = _lazy_validator.getLastValidationResult();
        if (lazymessage != null) {
          message = lazymessage;
        }
    }
    if (warn) {
        // Clearing the remembered message first lets updateWarningStatus replace a warning that is
        // already on display.
        _current_status_message = null;
        updateWarningStatus(message);
    }
    // Returns false only when there is a message and it disables the Start button; a null message,
    // or one that allows starting, returns true.
    if(message != null && !message.enableTestStartButton()) {
      return false;
    }
    return true;
  }

  void updateWarningStatus(StatusMessage message) {
    // While a warning is on display, later messages are ignored. This also applies to results that
    // the background task posts, until refreshValidation with warn resets the stored message.
    if ((_current_status_message != null) && _current_status_message.isWarning()) {
      return;
    }

    _testcases_panel.setWarning(message);

    // Start needs both a permissive message and a modifiable editor. For example, a null message
    // with a read-only editor gives false.
    boolean allow_start_test = (message == null) || message.enableTestStartButton();
    allow_start_test &= _editor.isModifiable();
    setStartButtonEnabled(allow_start_test);

    _current_status_message = message;
  }

  /**
   * Check all settings and if there are any problems, turn on warnings for the user to see. If all
   * settings appear good, allow the user to execute the run load test action.
   * 
   * @return null on success
   */
  private StatusMessage revalidateProfile(boolean warn) {
    if (_debug_progress) { Debug.log.out("LoadtestConfigEditPanel.revalidate()"); }
    if (_profile == null) {
      return null;
    }

    // Every revalidation cancels and requeues the background check, even when the synchronous
    // result below reports a problem.
    _lazy_validator.scheduleValidation(warn);

    // Reasons are tested in a fixed order and only the first match is reported, so the order of
    // this chain sets the priority of the warnings. Non-runnable reasons come first, then
    // licensing reasons and two bypassable warnings, with the virtual-user license last.
    LPValidationState validation = new LPValidation().validate(_profile);

    if (validation.contains(LPValidationState.NonRunnableProfileReason.TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE)) {
      // The message includes the recommended number of load engines taken from the latest
      // simulation result.
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.too_many_local_real_browsers", _engine_count_recommendation.getRecommendedLoadEngines()), null);
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.start_profile_limit"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.SAMPLE_PERIOD_LESS_THAN_ZERO)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.invalid_increment"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.speed_setting"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.memory_limit"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.duplicated_entry"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.no_testcases"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.empty_testcase"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.insufficient_users"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.USERS_SURPASS_REPEATS)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.users_surpass_repeats"));
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.FREE_TIER_VU_LIMIT_EXCEEDED)) {
        String message = TextFactory.getText(
                "LoadtestConfigEditPanel.free_tier_user_limit",
                PrivilegeManager.getInstance()
                                .getLoadTestPrivileges()
                                .getMaxUsers());

        // The user-limit warnings pass the Pro icon's file name as their second argument.
        return StatusMessage.createWarning(message, "ProIcon-25x16.png");
    } else if (validation.contains(LPValidationState.NonRunnableProfileReason.SUBSCRIPTION_VU_LIMIT_EXCEEDED)) {
        String message = TextFactory.getText(
            "LoadtestConfigEditPanel.subscription_user_limit",
            PrivilegeManager.getInstance().getOnlineVirtualUserLimit()
        );

        return StatusMessage.createWarning(message, "ProIcon-25x16.png");
    } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.no_think"));
    } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING)) {
        return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.please_license_server_monitoring"));
    } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_DYNATRACE)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.dynatrace_support"));
    } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_REAL_BROWSERS)) {
      return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.need_license_for_real_browsers"), null);
    } else if (validation.contains(LPValidationState.Warnings.MIXED_REAL_BROWSER_AND_HTTP_TESTCASES)) {
      // The mixed-testcase and Pro recommendations use the bypassable form, unlike every other
      // reason in this chain.
      return StatusMessage.createBypassableWarning(TextFactory.getText("LoadtestConfigEditPanel.mixed_testcases"), null);
    } else if (validation.contains(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO)) {
      return StatusMessage.createBypassableWarning(TextFactory.getText("LoadtestConfigEditPanel.need_license_for_pro"), "ProIcon-25x16.png");
    } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS)) {
      String message = TextFactory.getText(
          "LoadtestConfigEditPanel.dynamic_user_limit",
          PrivilegeManager.getInstance()
          .getLoadTestPrivileges()
          .getMaxUsers());
      return StatusMessage.createWarning(message, "ProIcon-25x16.png");
    }

    // No listed reason matched.
    return null;
  }

  public boolean okToRunTest(boolean warn) {
    if (_debug_progress) { Debug.log.out("LoadtestConfigEditPanel.okToRunTest(" + warn + ")"); }
    // A missing profile, an empty profile or a read-only editor is refused before any validation
    // runs.
    if ((_profile == null) || (_profile.getEntries() == null) || (_profile.getEntries().size() <= 0)
        || !_editor.isModifiable()) {
      return false;
    }

    return refreshValidation(warn);
  }

  public void rebuildTestcases() {
    updateProfilePanel();
  }

  /**
   * Update profile panel text. Typically done when the repository changes.
   */
  private void updateProfilePanel() {
    if (_debug_progress) { Debug.log.out("LoadtestConfigEditPanel.updateProfilePanel()"); }
    // Skipped before a repository is set, or after the table has been disposed.
    if ((_repository == null) || _testcases_panel.isDisposed()) {
      return;
    }
    // syncExec runs the rebuild on the display thread and waits for it, so callers on other
    // threads return only after the table has been updated.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        _testcases_panel.rebuildTestcases();
        updateModernActionBar(); // Update action bar when testcases change
      }
    });
  }

  public void updateModifyItems(boolean modifiable) {
    if (_debug_progress) { Debug.log.out("LoadtestConfigEditPanel.updateModifyItems()"); }
    _testcases_panel.updateModifyItems(modifiable);
    
    // Update modern UI components
    if (_load_profile_section != null) {
      _load_profile_section.setEditable(modifiable);
    }
    
    // When the editor is editable and a profile is loaded, validation decides the button;
    // otherwise the button is switched off directly.
    if (modifiable && initialized) {
      refreshValidation(true);
    } else {
      setStartButtonEnabled(false);
    }
  }

  public boolean isModifiable() {
    return _editor.isModifiable();
  }

  /*(non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent e) {
  }

  /*(non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
   */
  @Override
  public void widgetSelected(SelectionEvent e) {
    // Start button selected - run the load test, if possible
    if(noticeLegacyLoadProfiles()) {
      // Start is refused while any redirect host remains, including when the user closes the
      // warning dialog without deleting them.
      return;
    }
    
    // A background check that has already finished is read before okToRunTest reschedules it, so
    // a result that blocks the start is shown and stops it.
    StatusMessage lazymessage = _lazy_validator.getLastValidationResult();
    if(!okToRunTest(true)) {
      return;
    }
    // A blocking background result is shown and stops the start, even when the synchronous checks
    // passed.
    if (lazymessage != null && !lazymessage.enableTestStartButton()) {
      updateWarningStatus(lazymessage);
      return;
    }
    
    // run test through generic action
    _editor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
      // Runs after this handler has returned. The delegate is built here so that run can be given
      // this panel's profile and repository.
      public void run() {
        // manually perform action to pass in the given load profile
        StartLoadTestActionDelegate action = new StartLoadTestActionDelegate();
        action.init(_editor.getEditorSite().getWorkbenchWindow());
        action.run(_profile, _repository);
      }
    });
  }

  @Override
  public void itemAdded(Repository repo, Object item) {
    // Both additions and removals in the repository trigger a table rebuild and a summary update.
    updateProfilePanel();
  }

  @Override
  public void itemRemoved(Repository repo, Object item) {
    updateProfilePanel();
  }

  @Override
  public void applicationStateChanged(AppState state) {
    switch(state) {
      // Entering IDLE re-enables Start only if validation allows it, and every other state
      // disables it. Both changes are handed to AsyncUpdater for this panel instead of being made
      // inside the notification.
      case IDLE: // if entering idle, allow user to start test if possible
        AsyncUpdater.asyncIfNotDisposed(this, new Runnable() {
          @Override
          public void run() {
            refreshValidation(true);
          }
        });
        break;
      default:
        AsyncUpdater.asyncIfNotDisposed(this, new Runnable() {
          @Override
          public void run() {
            setStartButtonEnabled(false);
          }
        });
        break;
    }
  }
  
  /** Activate the test plan editor dialog. */
  public void activateTestPlanEditorDialog() {
    _test_plan_base.activateEditor();
  }
  
  @Override
  public void testcaseSelectionChanged() {
    // A selection change refreshes the editor's clipboard actions.
    if(_editor != null) _editor.updateClipboardActions();
  }
  
  public boolean hasSelection() {
    // False when there is no testcases panel.
    if(_testcases_panel != null && _testcases_panel.hasSelection()) {
      return true;
    }
    return false;
  }
  
  public boolean hasEntriesOnClipboard() {
    if(_testcases_panel != null && _testcases_panel.hasEntriesOnClipboard()) {
      return true;
    }
    return false;
  }
  
  /**
   * The clipboard operations act on the testcases table and do nothing without it.
   */
  public void cutSelectedEntries() {
    if(_testcases_panel != null) {
      _testcases_panel.cutSelectedEntries();
    }
  }
  
  public void copySelectedEntries() {
    if(_testcases_panel != null) {
      _testcases_panel.copySelectedEntries();
    }
  }
  
  public void pasteEntries() {
    if(_testcases_panel != null) {
      _testcases_panel.pasteEntries();
    }
  }
  
  public void deleteSelectedEntries() {
    if(_testcases_panel != null) {
      _testcases_panel.deleteSelectedEntries();
    }
  }

  /**
   * Runs the slower testcase preparation and cloud account checks on VALIDATION_SERVICE and keeps
   * the Future of the latest run. scheduleValidation cancels any previous task and queues a new
   * one that starts no sooner than REVALIDATION_DELAY_SECONDS after the last completed run.
   * getLastValidationResult is polled by the panel and yields a message only once that task has
   * finished. When warn is set, the task also posts its message to updateWarningStatus itself.
   */
  class LazyValidator {
    /**
     * Only the most recent task is kept; the field is null when no task has been queued or after
     * it was cleared.
     */
    private Future<StatusMessage> _background_validation_task;

    public StatusMessage getLastValidationResult() {
        // Returns null while no task exists or the task is still waiting or running, so callers
        // simply see no background problem yet.
        if (_background_validation_task == null) {
            return null;
        }
        if (_background_validation_task.isDone() == false) {
            return null;
        }
        try {
            // A task that failed with an exception, or was cancelled, is logged and treated as
            // producing no message.
            return _background_validation_task.get();
        }
        catch(Exception ex) {
            Debug.log.out("LoadtestConfigEditPanel$LazyValidator - error accessing validation result", ex);
            return null;
        }
    }

    /**
     * Preflight errors that the factory recognises become bypassable warnings carrying their help
     * file. Any other exception is normalised for its message, except request-limit errors, which
     * produce no message at all.
     */
    public StatusMessage getMessageForValidationResult(Exception result) {
        if (result == null) {
            return null;
        }
        DetailedError detail = DetailedErrorFactory.createDetailedTestPreflightError(result);
        if (detail != null) {
            String message = detail.getLongDescription();
            String help = detail.getHelpFile();
            return StatusMessage.createBypassableWarningWithHelp(message, null, help);
        }
        Exception normalized = AwsExceptionNormalizer.normalizeException(result);
        if (AwsExceptionNormalizer.isRequestLimitExceeded(result)) {
            return null;
        }
        return StatusMessage.createWarning(normalized.getMessage());
    }

    public void clearLastValidationResult() {
        if (_background_validation_task != null) {
            // cancel(true) keeps a waiting task from running and interrupts one that has already
            // started.
            _background_validation_task.cancel(true);
            _background_validation_task = null;
        }
    }

    private Callable<StatusMessage> createValidationTask(final LoadProfile profile, final Repository repo, final boolean warn) {
        return new Callable<StatusMessage>() {
            @Override
            public StatusMessage call() throws Exception {
                // The validator is configured from the profile's engine assignment before any
                // check runs. The profile and repository used here are the ones captured when the
                // task was scheduled.
                CloudEngineConfigurationValidator validator = new CloudEngineConfigurationValidator(profile);
                validator.configure(profile.getEngineAssignmentConfiguration());
                StatusMessage message = getTestcasePreparationResult();
                // Cloud accounts are checked only when testcase preparation passed, so the first
                // problem found is the one reported.
                if (message == null) {
                    message = getCloudAccountVerificationResult(validator);
                }
                // With warn set, the message is pushed to updateWarningStatus through AsyncUpdater
                // without waiting for the next poll.
                if (message != null && warn) {
                    final StatusMessage warnmessage = message;
                    AsyncUpdater.asyncIfNotDisposed(LoadProfileEditPanel.this, new Runnable() {
                        @Override
                        public void run() {
                            updateWarningStatus(warnmessage);
                        }
                    });
                }
                // The completion time is recorded only when both checks return normally. After an
                // exception, the next delay is still measured from the previous successful run.
                _last_validation_time.set(System.nanoTime());
                return message;
            }

            private StatusMessage getTestcasePreparationResult() {
                try {
                    TestcasePreparation.validateForLoadTest(repo, profile);
                    return null;
                }
                catch(ReplayValidationFailure rvf) {
                    // A replay failure becomes a message; any other exception propagates and makes
                    // the Future fail.
                    return getMessageForValidationResult(rvf);
                }
            }

            private StatusMessage getCloudAccountVerificationResult(final CloudEngineConfigurationValidator validator) throws Exception {
                // Holds the first failure message; compareAndSet keeps any later failure from
                // replacing it.
                final AtomicReference<StatusMessage> result = new AtomicReference<StatusMessage>();
                try {
                    validator.awaitCompletion(new ConcurrentStepProgressListener() {
                        @Override
                        public void stepCompleted() {
                        }
    
                        @Override
                        public void checkForCancellation() throws CancelledOperationException {
                            // Once a failure is recorded, the next cancellation check aborts the
                            // remaining steps.
                            if (result.get() != null) {
                                throw new CancelledOperationException("validation failure detected");
                            }
                        }
    
                        @Override
                        public void stepFailed(Exception ex) {
                            ex.printStackTrace();
                            Exception root = ex;
                            // An ExecutionException is unwrapped one level, so the message
                            // describes the failing step's own exception.
                            if ((ex instanceof ExecutionException) && (ex.getCause() instanceof Exception)) {
                                root = (Exception)ex.getCause();
                            }
                            // When getMessageForValidationResult returns null, as it does for a
                            // request-limit error, nothing is recorded and the remaining steps
                            // continue.
                            result.compareAndSet(null, getMessageForValidationResult(root));
                        }
                    });
                }
                catch(Exception ex) {
                    // An exception after a recorded failure, such as the cancellation thrown
                    // above, is swallowed and the recorded message is returned. Without a recorded
                    // failure, the exception propagates.
                    if (result.get() == null) {
                        throw ex;
                    }
                }
                return result.get();
            }
        };
    }

    /**
     * Calculate the time delay until the next permitted cloud validation in a logical time
     * unit.
     * 
     * @param unit desired timeunit
     * @return currently scheduled revalidation delay
     * 
     */
    private long getRevalidationDelay(TimeUnit unit) {
        // The timestamp starts REVALIDATION_DELAY_SECONDS in the past, so the first task runs at
        // once. For example, a run that finished 1.2 s ago leaves 1.8 s, which converts to 1800
        // ms. A run 5 s ago gives a negative value, meaning no wait. TimeUnit.convert truncates
        // toward zero.
        long elapsed_ns = System.nanoTime() - _last_validation_time.get();
        long remain_ns = TimeUnit.SECONDS.toNanos(REVALIDATION_DELAY_SECONDS) - elapsed_ns;
        return unit.convert(remain_ns, TimeUnit.NANOSECONDS);
    }

    /**
     * Cancel any pending validation and schedule a new background validation of the current
     * load profile, delayed until the revalidation delay since the last validation has passed.
     */
    public void scheduleValidation(boolean warn) {
        // The previous task is cancelled even when no new task can be scheduled.
        clearLastValidationResult();

        // The profile and repository are captured now, so a later setProfile does not change what
        // this task validates.
        final LoadProfile profile = _profile;
        final Repository repo = _repository;
        if (profile == null || repo == null) {
            return;
        }

        Callable<StatusMessage> task = createValidationTask(profile, repo, warn);

        long delay_ms = getRevalidationDelay(TimeUnit.MILLISECONDS);
        // When no delay remains, the task is submitted at once; otherwise it waits out the rest of
        // the interval.
        if (delay_ms <= 0) {
            _background_validation_task = VALIDATION_SERVICE.submit(task);
        }
        else {
            _background_validation_task = VALIDATION_SERVICE.schedule(task, delay_ms, TimeUnit.MILLISECONDS);
        }
    }

    /** Time of the last completed validation, per System.nanoTime() */
    final AtomicLong _last_validation_time = new AtomicLong(System.nanoTime() - TimeUnit.SECONDS.toNanos(REVALIDATION_DELAY_SECONDS));
}

/**
 * Dialog for warning user about load profiles that are now unsupported.
 *
 */
private class LegacyLoadProfileWarning extends IconAndMessageDialog {

  /**
   * Read in okPressed; it stays null until the dialog area has been created.
   */
  private Button _delete_host_redirects;

  /**
   * Formats the newline-separated hostnames into the dialog's message text.
   */
  LegacyLoadProfileWarning(Shell parent, String hostnames) {
    super(parent);
    this.message = TextFactory.getText("LoadtestConfigEditPanel.Legacy_host_redirect_warning", hostnames);
  }

  @Override
  protected Image getImage() {
    return getErrorImage();
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // createMessageArea adds the icon and the message to the two-column body. Labels then pad the
    // grid before the checkbox, which is wrapped in a ContextHelpContainer for its help topic.
    Composite body = new Composite(parent, SWT.NONE);
    body.setLayout(new GridLayout(2, false));

    super.createMessageArea(body);

    // spacer
    Label spacer = new Label(body, SWT.NONE);
    spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

    // spacer
    new Label(body, SWT.NONE);

    // checkbox
    _delete_host_redirects = new Button(new ContextHelpContainer(body, "com.dalvinia.analyzer.help.load_profile_legacy_features"), SWT.CHECK);
    _delete_host_redirects.setText(TextFactory.getText("LoadtestConfigEditPanel.Delete_from_load_configuration"));

    return body;
  }

  @Override
  public void okPressed() {
    // Hosts are deleted only when OK is pressed with the box ticked; closing the dialog any other
    // way skips this method. Every entry's redirect host is cleared, then setProfile reloads the
    // panel, checks again and finds none, so the dialog does not reopen.
    if(_delete_host_redirects != null && _delete_host_redirects.getSelection()) {
      for(LoadProfileEntry e : LoadProfileEditPanel.this._profile.getEntries()) {
        e.setRedirectHost(null);
      }
      LoadProfileEditPanel.this.setProfile(LoadProfileEditPanel.this._profile, LoadProfileEditPanel.this._repository);
    }
    super.okPressed();
  }

  @Override 
  public void createButtonsForButtonBar(Composite parent) {
    // OK is the only button, and it is the default button.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);    
  }  
}
}
