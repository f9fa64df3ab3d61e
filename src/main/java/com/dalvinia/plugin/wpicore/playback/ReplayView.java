/*
 * Shows live progress of a replay in a workbench view: a grid of status labels on top and a tab
 * folder with variable, dataset-state and connection tabs below. The constructor registers the
 * view with the Replayer singleton. aboutToStartReplay binds to the replayer's virtual user,
 * resets counters and labels, and starts a 100 ms timer whose ticks refresh the clock through
 * updateClocks. Virtual-user callbacks update labels only through the shared AsyncUpdater, and
 * connection callbacks are forwarded to the ConnectionTable. pageEnded stores a variable snapshot
 * per page index, which the selection listener shows when a page is selected while no live replay
 * is running.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.Timer;
import com.webperfcenter.util.TimerListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.VariableSnapshot;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ElapsedTimer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * Provides feedback during replay operations - visual feedback of connection
 * data
 */
public class ReplayView extends ViewPart implements ReplayerListener, VUEventListener, TimerListener
{
    public static final String ID = "com.dalvinia.plugin.wpicore.playback.ReplayView";

    /**
     * Virtual user of the current replay, set in aboutToStartReplay and cleared in stop and
     * dispose; it is null between replays, which updateClocks, pageEnded and dispose check for.
     */
    private IVirtualUser _vuser;
    private ConnectionTable _connection_list;
    private AsyncUpdater _updater;
    private Label _testcase_label;
    private Label _status;
    private Label _duration_field;
    private Label _errors_field;
    private Label _current_page;
    private Label _page_progress;
    private Label _url_progress;
    /**
     * Holds three tabs in creation order, variables, dataset and connections, so index 0 is the
     * variables tab.
     */
    private CTabFolder _folder;

    public ReplayView()
    {
        super();
        // The registration lasts for the life of the view, not one replay, and is undone only in
        // dispose.
        Replayer.getInstance().addReplayerListener(this);
        _updater = AsyncUpdater.getInstance();
        // Status texts are localized once here; STATUS_OF wraps the localized word in spaces so
        // progress reads like "3 of 12".
        STATUS_PLAYING = TextFactory.getText("playing");
        STATUS_PAUSED = TextFactory.getText("paused");
        STATUS_STOPPED = TextFactory.getText("stopped");
        STATUS_THINKING = TextFactory.getText("thinking");
        STATUS_OF = new StringBuilder(" ").append(TextFactory.getText("of")).append(" ").toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite)
     */
    @Override
    public void init(IViewSite iViewSite) throws PartInitException
    {
        super.init(iViewSite);
        setTitleToolTip(TextFactory.getText("ReplayView.tooltip"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    public void createPartControl(Composite body)
    {
        // Status grid goes to the NORTH slot; the tabs are created after it so the folder fills
        // what remains.
        body.setLayout(new BorderLayout());

        // status section
        createStatusSection(body);

        // create the tabs
        createTabbedSection(body);
        
        // create the menu
        createMenu();

        // install a selection listener to handle snapshot variable switching
        // between edit/replay
        installSelectionListener();

        // Set focus to body
        body.forceFocus();

        // register for context-sensitive help
        Workbench.getInstance().getHelpSystem().setHelp(body, "com.dalvinia.analyzer.help.replay_view");
    }

    /**
     * Six-column grid of caption/value pairs, three pairs per row: Testcase, Duration and Pages;
     * then Status, Errors and URLs; then Current Page, whose value spans the remaining five
     * columns.
     */
    private Composite createStatusSection(Composite parent)
    {
        // Kept in a field so replay callbacks can ask the AsyncUpdater to re-lay it out when label
        // widths change.
        _body = new Composite(parent, SWT.NONE);
        _body.setLayoutData(BorderLayout.NORTH);
        _body.setLayout(new GridLayout(6, false));

        // testcase field
        Label testcase_caption = new Label(_body, SWT.NONE);
        testcase_caption.setText(TextFactory.getText("Testcase:"));
        _testcase_label = new Label(_body, SWT.NONE);
        _testcase_label.setText("");
        _testcase_label.setLayoutData(new GridData(GridData.FILL_BOTH));

        // testcase duration field
        Label duration_caption = new Label(_body, SWT.NONE);
        duration_caption.setText(TextFactory.getText("Duration:"));
        _duration_field = new Label(_body, SWT.NONE);
        _duration_field.setText("");
        _duration_field.setLayoutData(new GridData(GridData.FILL_BOTH));

        // page progress status field
        Label pages_caption = new Label(_body, SWT.NONE);
        pages_caption.setText(TextFactory.getText("Pages:"));
        _page_progress = new Label(_body, SWT.NONE);
        // Blank placeholder reserves width so the "n of m" text fits without an immediate
        // re-layout.
        _page_progress.setText(EMPTY_STRING);
        _page_progress.setLayoutData(new GridData(GridData.FILL_BOTH));

        // testcase status field
        Label status_caption = new Label(_body, SWT.NONE);
        status_caption.setText(TextFactory.getText("Status:"));
        _status = new Label(_body, SWT.NONE);
        _status.setText("");
        _status.setLayoutData(new GridData(GridData.FILL_BOTH));

        // testcase error count field
        _errors_label = new Label(_body, SWT.NONE);
        _errors_label.setText(TextFactory.getText("Errors:"));
        _errors_field = new Label(_body, SWT.NONE);
        _errors_field.setText("");
        _errors_field.setLayoutData(new GridData(GridData.FILL_BOTH));

        // URL progress status field
        Label urls_caption = new Label(_body, SWT.NONE);
        urls_caption.setText(TextFactory.getText("URLs:"));
        _url_progress = new Label(_body, SWT.NONE);
        _url_progress.setText("");
        _url_progress.setLayoutData(new GridData(GridData.FILL_BOTH));

        // current page field
        Label current_page_caption = new Label(_body, SWT.NONE);
        current_page_caption.setText(TextFactory.getText("Current_Page:"));
        _current_page = new Label(_body, SWT.NONE);
        // The long blank placeholder reserves width for step descriptions, which can be much
        // longer than the other values.
        _current_page.setText(LONG_EMPTY_STRING);
        GridData current_page_layout = new GridData(SWT.FILL, GridData.CENTER, true, false);
        // Span of 5 plus the caption fills all six grid columns.
        current_page_layout.horizontalSpan = 5;
        _current_page.setLayoutData(current_page_layout);

        // ensure layout changes are present
        _body.layout();
        return _body;
    }

    private Composite createTabbedSection(Composite parent)
    {

        // create the tab folder
        _folder = new CTabFolder(parent, SWT.BOTTOM);
        _folder.setSimple(true);
        _folder.setUnselectedCloseVisible(false);
        _folder.setBorderVisible(false);

        createVariablesTab();

        createDatasetStateTab();

        createConnectionsTab();

        // Shows the variables tab first, since it was created first.
        _folder.setSelection(0);
        return parent;
    }

    private void createConnectionsTab()
    {
        // set up the connection table
        ScrolledComposite connection_scroller = new ScrolledComposite(_folder, SWT.V_SCROLL | SWT.H_SCROLL);
        connection_scroller.setLayoutData(BorderLayout.CENTER);
        // Receives the connection and transaction events that the listener methods below forward
        // unchanged.
        _connection_list = new ConnectionTable(connection_scroller, null);
        connection_scroller.setContent(_connection_list.getTable());
        connection_scroller.setExpandHorizontal(true);
        // The table expands to fill the scroller, and scroll bars appear only below 100 by 50
        // pixels.
        connection_scroller.setMinWidth(100);
        connection_scroller.setExpandVertical(true);
        connection_scroller.setMinHeight(50);

        // add the connections tab to the tab folder
        CTabItem item = new CTabItem(_folder, SWT.NONE);
        item.setText(TextFactory.getText("ReplayView.tab.connection.label"));
        item.setToolTipText(TextFactory.getText("ReplayView.tab.connection.tooltip"));
        item.setControl(connection_scroller);
    }

    private void createDatasetStateTab()
    {
        // create the parameter state
        _param_table = new ParameterProviderStateTable(_folder);

        // add the dataset tab to the tab folder
        CTabItem item = new CTabItem(_folder, SWT.NONE);
        item.setText(TextFactory.getText("ReplayView.tab.dataset.label"));
        item.setToolTipText(TextFactory.getText("ReplayView.tab.dataset.tooltip"));
        item.setControl(_param_table.getControl());
    }

    /**
     * Post-selection listener used only when no replay is live: a WebPageSelection is mapped to
     * the page's position in its root or replay testcase, and the variable table is seeded from
     * the snapshot pageEnded stored under that Integer id. For example, selecting the third page
     * looks up index 2, the snapshot taken when page id 2 completed. This assumes page ids equal
     * positions in getWebPages().
     */
    private void installSelectionListener()
    {
        _selection_listener = new ISelectionListener()
        {
            @Override
            public void selectionChanged(IWorkbenchPart part, ISelection selection)
            {
                // if the player is active and updating the view, don't confuse
                // things with selection-linked behavior
                if (_live_replay_active)
                    return;

                if (!(selection instanceof WebPageSelection))
                    return;

                WebPageSelection wps = (WebPageSelection) selection;
                HTTPTestCase tc = wps.getRootOrReplayTestcase();
                if (tc == null)
                    return;

                int pageIdx = tc.getWebPages().indexOf(wps.getWebPage());
                // indexOf gives -1 when the selected page is not in this testcase.
                if (pageIdx < 0)
                    return;

                Map<String, VariableSnapshot> snap = _page_variable_snapshots.get(pageIdx);
                if (snap == null)
                    snap = new HashMap<String, VariableSnapshot>(); // send empty
                                                                    // collection, to
                                                                    // clear view

                _variable_table.seedFromSnapshot(snap);
            }
        };
        // Removed again in dispose.
        getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(_selection_listener);
    }

    private void createVariablesTab()
    {
        // set up the variable table
        ScrolledComposite scroller = new ScrolledComposite(_folder, SWT.V_SCROLL | SWT.H_SCROLL);
        scroller.setLayoutData(BorderLayout.CENTER);
        // Besides showing variables, this table is added as a user-state listener during replay
        // and seeded from snapshots afterwards.
        _variable_table = new UserVariableTable(scroller, null);
        scroller.setContent(_variable_table.getTable());
        scroller.setExpandHorizontal(true);
        scroller.setMinWidth(100);
        scroller.setExpandVertical(true);
        scroller.setMinHeight(50);

        // add the variables tab to the tab folder
        CTabItem item = new CTabItem(_folder, SWT.NONE);
        item.setText(TextFactory.getText("ReplayView.tab.variables.label"));
        item.setToolTipText(TextFactory.getText("ReplayView.tab.variables.tooltip"));
        item.setControl(scroller);
    }

    private void createMenu()
    {
        // Both actions go into the view's drop-down menu and call back into this view when run.
        IMenuManager menu = getViewSite().getActionBars().getMenuManager();
        
        // "remember dataset settings" appears before "reset dataset settings" 
        _remember_dataset_action = new RememberDatasetStateAction(
            TextFactory.getText("ReplayView.menu.remember_dataset")
           ,TextFactory.getText("ReplayView.menu.remember_dataset.tooltip")
           ,this);
        // The checkbox starts from the persisted setting, which toggleRememberDatasetState
        // updates.
        _remember_dataset_action.setChecked(SystemProperties.getInstance().isRememberDatasetStateEnabled());
        menu.add(_remember_dataset_action);

        ResetDatasetStateAction reset_dataset_action = new ResetDatasetStateAction(
             TextFactory.getText("ReplayView.menu.reset_dataset")
            ,TextFactory.getText("ReplayView.menu.reset_dataset.tooltip")
            ,this);
        menu.add(reset_dataset_action);
    }

    public void resetDatasetState()
    {
        // Called by ResetDatasetStateAction; the reset happens in the replayer, not in this view's
        // table.
        Replayer.getInstance().resetParameterProvider();
    }
    
    public void toggleRememberDatasetState()
    {
        // Reads the action's current checked state and persists it to SystemProperties, so
        // createMenu restores it the next time the view opens.
        boolean new_state = _remember_dataset_action.isChecked();
        _remember_dataset_action.setChecked(new_state);
        SystemProperties.getInstance().setRememberDatasetStateEnabled(new_state);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    @Override
    public void setFocus()
    {
        // Focus goes to the connection table whichever tab is showing.
        _connection_list.getTable().setFocus();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    @Override
    public void dispose()
    {
        Replayer.getInstance().removeReplayerListener(this);

        if (_selection_listener != null)
        {
            try
            {
                // Exceptions here are swallowed so the rest of the cleanup still runs.
                getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(_selection_listener);
            }
            catch (Exception e)
            {
            }
            _selection_listener = null;
        }

        // Detaches from a replay still in progress, mirroring stop.
        if (_vuser != null)
        {
            _vuser.removeVUEventListener(this);
            _vuser.getUserState().removeListener(_variable_table);
            _vuser = null;
        }

        if (_param_table != null)
            _param_table.setProvider(null);

        if (_variable_table != null)
            _variable_table.clear();

        // Drops the stored snapshots, because the selection listener that reads them is already
        // removed.
        _page_variable_snapshots.clear();

        if (_duration_timer != null)
            _duration_timer.stop();
        if (_duration_updater != null)
        {
            _duration_updater.stopTimer();
            _duration_updater = null;
        }
        super.dispose();
    }

    /**
     * Does nothing; setup happens in aboutToStartReplay, and status changes come through started,
     * paused and stop.
     */
    public void replayStarted()
    {
    }

    public void replayStopped()
    {
    }

    public void replayPaused()
    {
    }

    public void thinking(boolean thinking)
    {
    }

    public void pageCompleted(Object id)
    {
    }

    /**
     * Binds the view to a new replay; createPartControl must already have run, because the tables
     * it uses are built there. It registers with the virtual user, seeds the variable table,
     * clears the connection list, error count and snapshots, resets the labels, restarts the
     * elapsed timer and starts a 100 ms Timer that calls timeElapsed about ten times a second.
     */
    public void aboutToStartReplay()
    {
        _vuser = Replayer.getInstance().getVirtualUser();
        _vuser.addVUEventListener(this);
        _param_table.setProvider(_vuser.getUserState().getParameterProvider());
        _vuser.getUserState().addListener(_variable_table);
        // Seeding before any step runs makes the table show the starting values.
        _variable_table.seedFromSnapshot(_vuser.getUserState().snapshotVariables());
        _connection_list.clear();
        _error_count = 0;
        // Suppresses the selection listener until stop clears it.
        _live_replay_active = true;
        _page_variable_snapshots.clear();

        _updater.updateLabel(_page_progress, EMPTY_STRING);
        _updater.updateLabel(_url_progress, "");
        _updater.updateLabel(_current_page, LONG_EMPTY_STRING);
        // The errors field shows "0", and it and its caption go back to black after a previous
        // replay may have turned them red.
        _updater.updateLabel(_errors_field, Integer.toString(_error_count));
        _updater.updateLabel(_errors_field, ColorCache.BLACK);
        _updater.updateLabel(_errors_label, ColorCache.BLACK);
        _updater.layout(_body);
        _duration_timer.reset();
        _duration_timer.start();
        _duration_updater = new Timer(100);
        _duration_updater.setListener(this);
        _duration_updater.start();
    }

    public void isThinking(boolean thinking)
    {
    }

    public void errorRecorded(com.webperfcenter.util.Error error)
    {
    }

    /**
     * Shows the testcase name and the playing status.
     */
    public void started()
    {
        _updater.updateLabel(_testcase_label, Replayer.getInstance().getTestcase().getName());
        _updater.updateLabel(_status, STATUS_PLAYING);
    }

    public void paused()
    {
        _updater.updateLabel(_status, STATUS_PAUSED);
    }

    /**
     * Detaches from the virtual user, clears the live flag so page selections drive the variable
     * table again, and stops both timers. The running tally is then replaced by the size of the
     * replay result's error list; if that is zero, updateErrorCount leaves the labels as they are.
     */
    public void stop()
    {
        _updater.updateLabel(_status, STATUS_STOPPED);
        if (_vuser != null)
        {
            _vuser.removeVUEventListener(this);
            _vuser.getUserState().removeListener(_variable_table);
            _vuser = null;
        }
        _live_replay_active = false;
        _duration_timer.stop();
        _duration_updater.stopTimer();
        _duration_updater = null;
        _error_count = Replayer.getInstance().getResult().getErrors().size();
        updateErrorCount();
        updateClocks();
    }

    /**
     * Runs on each timer tick. While the elapsed timer runs, it writes the duration; if the
     * virtual user is thinking, the status shows the thinking text plus the time left until its
     * wakeup time. For example, a wakeup 4500 ms away gives the thinking text, a space and
     * DateUtil's duration string for 4500 ms. _was_thinking makes the status return to playing
     * once when thinking ends, instead of on every tick.
     */
    private void updateClocks()
    {
        if (!_duration_timer.isRunning())
            return;
        String duration = DateUtil.toDurationString(_duration_timer.getElapsedTime(), 0);
        _updater.updateLabel(_duration_field, duration);

        if (_vuser != null && _vuser.isThinking())
        {
            // Capacity leaves room for the text, the space and a short duration.
            StringBuffer thinking = new StringBuffer(STATUS_THINKING.length() + 10);
            thinking.append(STATUS_THINKING).append(' ');

            DateUtil.toDurationString(_vuser.getThinkWakeupTime() - System.currentTimeMillis(), 0,
                                      thinking);
            _updater.updateLabel(_status, thinking);
            _was_thinking = true;
        }
        else
            if (_was_thinking)
            // done thinking
            {
                _was_thinking = false;
                _updater.updateLabel(_status, STATUS_PLAYING);
            }
    }

    public void bcStarted()
    {
        // Logs only when the ReplayView.progress debug state is set.
        if (_debug_progress)
            Debug.log.out("ReplayView.bcStarted() - ");

    }

    public void loopStarted()
    {
    }

    public void loopEnded(boolean complete)
    {
    }

    public void bcEnded(boolean complete)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.bcEnded() - ");
    }

    /**
     * Needs _vuser to be set, so it only works between aboutToStartReplay and stop. The
     * current-page label gets the step description escaped for an SWT widget. For a
     * SteppedTestcase, id is a StepID and the page field shows "Step: " plus its description.
     * Otherwise id is a zero-based Integer: id 0 of 12 pages shows "1 of 12". The URL count is
     * reset to 0 of the step's composite size.
     */
    public void pageStarted(Object id)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.pageStarted() - ");
        _updater.updateLabel(_current_page,
                             com.dalvinia.util.StringUtils.escapeStringForSwtWidget(_vuser.getCurrentStepDescription()));

        // update page count status
        ITestcase testcase = _vuser.getTestCase();
        if (testcase instanceof SteppedTestcase)
            _updater.updateLabel(_page_progress,
                                 new StringBuilder("Step: ").append(
                                                                    ((SteppedTestcase) testcase).getStep((StepID) id)
                                                                                                .getDescription())
                                                            .toString());
        else
        {
            int page_num = ((Integer) id).intValue() + 1;
            int total_pages = testcase.getNumberPages();
            String page_status = new StringBuilder(String.valueOf(page_num)).append(STATUS_OF).append(total_pages)
                                                                            .toString();
            _updater.updateLabel(_page_progress, page_status);
            // if the page count may have changed, restructure layout to get room
            // for it
            if (page_num == 1)
                _updater.layout(_body);
        }

        // make sure to reset URL count to 0
        if (_vuser instanceof VirtualUser)
        {
            String url_status = new StringBuilder(String.valueOf(0)).append(STATUS_OF)
                                                                    .append(((VirtualUser) _vuser).getCurrentTestcaseStep()
                                                                                                  .getCompositeSize())
                                                                    .toString();
            _updater.updateLabel(_url_progress, url_status);
        }
    }

    /**
     * Stores a snapshot only for completed pages with Integer ids, so StepID pages of stepped
     * testcases are never stored. HashMap.put replaces any earlier snapshot, so a page run again
     * keeps its latest values.
     */
    public void pageEnded(Object id, boolean complete)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.pageEnded() - ");
        // if the page finished completely, snapshot the replay variables so
        // they're available for user inspection in the future when the page is
        // selected
        if (complete && _vuser != null && id instanceof Integer)
        {
            final int pageIdx = ((Integer) id).intValue();
            _page_variable_snapshots.put(pageIdx, _vuser.getUserState().snapshotVariables());
        }
    }

    public void connectionInitiated(ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.connectionInitiated() - ");
        // Each connection and transaction callback below forwards its arguments to the
        // ConnectionTable, logging first when progress debugging is on.
        _connection_list.connectionInitiated(handler);

    }

    public void connectionOpened(ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.connectionOpened() - ");
        _connection_list.connectionOpened(handler);
    }

    public void connectionClosed(ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.connectionClosed() - ");
        _connection_list.connectionClosed(handler, error);
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.requestStarted() - ");
        _connection_list.requestStarted(txn, handler);
    }

    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.requestCompleted() - ");
        _connection_list.requestCompleted(txn, handler);
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.responseStarted() - ");
        _connection_list.responseStarted(txn, handler);
    }

    /**
     * Besides forwarding, it updates the URL progress as completed URLs of the step's composite
     * size, for example 3 completed of 7 gives "3 of 7", and counts the transaction if it carries
     * an error.
     */
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.responseCompleted() - ");
        _connection_list.responseCompleted(txn, handler);

        // update URL field
        if (_vuser instanceof VirtualUser)
        {
            VirtualUser user = (VirtualUser) _vuser;
            WebPage page = user.getCurrentTestcaseStep();
            int completed = user.getBCState().getCompletedUrlCount();
            String url_status = new StringBuilder(String.valueOf(completed)).append(STATUS_OF)
                                                                            .append(page.getCompositeSize())
                                                                            .toString();
            _updater.updateLabel(_url_progress, url_status);
        }

        if (txn.getError() != null)
        {
            _error_count++;
            updateErrorCount();
        }
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.transactionRestartedForCAN() - ");

    }

    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.webperfcenter.util.Error error)
    {
        if (_debug_progress)
            Debug.log.out("ReplayView.transactionFailure() - ");
        _connection_list.transactionFailure(txn, handler, error);
        // Only an error recorded on the transaction counts; the separate error argument is not
        // checked.
        if (txn.getError() != null)
        {
            _error_count++;
            updateErrorCount();
        }
    }

    /**
     * Acts only when the count is above zero: it writes the number and turns the field and caption
     * red. At zero it changes nothing, so the reset to "0" in black is done in aboutToStartReplay.
     */
    public void updateErrorCount()
    {
        if (_error_count > 0)
        {
            _updater.updateLabel(_errors_field, Integer.toString(_error_count));
            _updater.updateLabel(_errors_field, ColorCache.RED);
            _updater.updateLabel(_errors_label, ColorCache.RED);
        }
    }

    /**
     * Method is used to update the clock display
     */
    public void timeElapsed(Timer t)
    {
        // Called by _duration_updater about every 100 ms.
        updateClocks();
    }

    /**
     * Created once; aboutToStartReplay resets and restarts it for each replay.
     */
    private ElapsedTimer _duration_timer = new ElapsedTimer();
    /**
     * Null whenever no replay is running.
     */
    private Timer _duration_updater;
    private boolean _was_thinking;
    /**
     * Live tally of errored transactions during replay, replaced by the result's error count in
     * stop.
     */
    private int _error_count;

    // status related fields
    public static boolean _debug_progress = DebugProperties.getDebugState("ReplayView.progress");

    private String STATUS_PLAYING;
    private String STATUS_PAUSED;
    private String STATUS_STOPPED;
    private String STATUS_THINKING;
    private String STATUS_OF;

    private Composite _body;
    // blank placeholder texts that reserve label width before replay fills them
    private static String EMPTY_STRING = "          ";
    private static String LONG_EMPTY_STRING = "                                                                                                                                         ";
    private ParameterProviderStateTable _param_table;
    private UserVariableTable _variable_table;
    private ISelectionListener _selection_listener;
    private boolean _live_replay_active = false;
    /**
     * Page index to variable snapshot, filled by pageEnded, cleared at replay start and in
     * dispose, and read by the selection listener.
     */
    private final Map<Integer, Map<String, VariableSnapshot>> _page_variable_snapshots = new HashMap<Integer, Map<String, VariableSnapshot>>();
    private RememberDatasetStateAction _remember_dataset_action;
    private Label _errors_label;
}
