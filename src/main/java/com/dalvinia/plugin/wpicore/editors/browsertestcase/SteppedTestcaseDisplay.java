/*
 * Builds the editor body for a stepped test case: a top strip with the replay control panel and
 * insert and delete step buttons, and below it a stack whose shown control is the compact step
 * list. It listens to the global Replayer, and while this very test case is replayed it also
 * listens to that virtual user's events. Replay and page events are funnelled into
 * updateReplayStep, which coalesces them into one refresh of the compact list on the display
 * thread. Completed pages have their measured duration written to the step, and dispose must be
 * called to unhook the listeners.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.CutStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.InsertStepAction;
import com.dalvinia.plugin.wpicore.playback.actions.BrowserReplayControlPanel;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.VUEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SteppedTestcaseDisplay implements ReplayerListener, VUEventListener
{

    public SteppedTestcaseDisplay(Composite parent, Repository repo, SteppedTestcase testcase, SteppedTestcaseEditor editor)
    {
        // The context is created before _body exists; it reads the list display's background later
        // and asynchronously, so this order works.
        _context = new StepDisplayContext(repo, testcase, this, editor);
        _parent_editor = editor;
        _shell = parent.getShell();
        _body = new Composite(parent, SWT.NONE);
        _body.setLayout(new BorderLayout());

        Control top = createTopSection(_body);
        top.setLayoutData(BorderLayout.NORTH);

        Composite list_display_stack = new Composite(_body, SWT.NONE);
        list_display_stack.setLayoutData(BorderLayout.CENTER);
        StackLayout stack_layout = new StackLayout();
        list_display_stack.setLayout(stack_layout);
        _compact_display = new CompactStepListDisplay(_context);
        _compact_display.createControl(list_display_stack);
        // Only the compact list is placed in the stack, so it is the control shown.
        stack_layout.topControl = _compact_display.getControl();

        // Registered here and removed in dispose; without that, the Replayer would still hold this
        // display after it is gone.
        Replayer.getInstance().addReplayerListener(this);
        _clipboard = new Clipboard(getControl().getDisplay());
    }

    private Control createTopSection(Composite body)
    {
        Composite section = new Composite(body, SWT.NONE);
        section.setLayout(new GridLayout(4, false));

        _replay_control_panel = new BrowserReplayControlPanel();
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(SelectionAttachment.attachedTo(_parent_editor));
        // The replay panel grabs the spare horizontal width, and the toolbar created below sits
        // beside it.
        _replay_control_panel.createControl(section, factory).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Selections built here and in StepDisplay carry the editor's browser specification, so
        // changing the browser type makes the editor announce its selection again.
        _replay_control_panel.setBrowserTypeSelectionListener(new Runnable() {

            @Override
            public void run()
            {
                _context._editor.notifySelectionChanged();
            }
        });

        // Set only after the replay panel has been created; the insert and delete items wrapped
        // below are made with this mode.
        factory.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
        toolbar.add(factory.wrap(new InsertStepAction()));
        toolbar.add(factory.wrap(new CutStepAction(TextFactory.getText("DeleteStepAction.tip"), CutStepAction.Mode.DELETE)));
        toolbar.createControl(section);

        return section;
    }

    public void dispose()
    {
        Replayer.getInstance().removeReplayerListener(this);
        // A VU is attached only while this test case is being replayed, and its listener must be
        // detached as well.
        if (_context.getVUser() != null)
        {
            _context.getVUser().removeVUEventListener(this);
            _context.setVUser(null);
        }
        _context.dispose();
    }

    public Repository getRepository()
    {
        return _context._repository;
    }

    public SteppedTestcase getTestcase()
    {
        return _context._testcase;
    }

    public Control getControl()
    {
        return _body;
    }

    /////// Replayer Support

    // Set while a replay step refresh is queued, so repeated requests collapse into one UI update.
    AtomicBoolean update_replay_step_guard = new AtomicBoolean(false);

    public synchronized void updateReplayStep()
    {
        // getAndSet returns the previous value, so if a refresh is already queued this call adds
        // nothing. For example, pageEnded followed by pageStarted before the display thread runs
        // queues one asyncExec, not two.
        if (update_replay_step_guard.getAndSet(true))
        {
            return;
        }

        _body.getDisplay().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                // The guard is cleared before refreshing, so an event that arrives during the
                // refresh queues another one and is not lost.
                update_replay_step_guard.set(false);
                _compact_display.updateReplayStep();
            }
        });
    }

    public BrowserSpecification getBrowserSpecification()
    {
        return _replay_control_panel.getSelectedBrowserSpecification();
    }

    public void aboutToStartReplay()
    {

    }

    public void replayStarted()
    {
        // Compares by identity: only a replay of this same test case object attaches. A replay of
        // any other test case detaches the VU kept from before.
        if (Replayer.getInstance().getTestcase() == _context._testcase)
        {
            // Without a stepped browser VU there are no step events to follow, so nothing is
            // attached and the case is only written to the debug log.
            if (!(Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser))
            {
                Debug.log.out("StepListDisplay.replayStarted() - how is this VU executing this testcase?");
                return;
            }

            _context.setVUser((SteppedBrowserVirtualUser) Replayer.getInstance().getVirtualUser());
            _context.getVUser().addVUEventListener(this);
        }
        else
        {
            if (_context.getVUser() != null)
            {
                _context.getVUser().removeVUEventListener(this);
                _context.setVUser(null);
            }
        }
    }

    public void replayStopped()
    {
        if (_context.getVUser() != null)
        {
            // Runs only when this test case was being replayed: one last refresh is queued, then
            // the VU listener is dropped.
            updateReplayStep();
            _context.getVUser().removeVUEventListener(this);
            _context.setVUser(null);
        }
    }

    public void replayPaused()
    {
        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
        {
            @Override
            public void execute()
            {
                _shell.getDisplay().beep();
            }
        });
    }

    public void loopStarted()
    {
    }

    public void loopEnded(boolean complete)
    {

    }

    public void thinking(boolean thinking)
    {

    }

    public void bcStarted()
    {

    }

    public void bcEnded(boolean complete)
    {

    }

    public void pageStarted(Object id)
    {
        updateReplayStep();
        // The start time is taken after queuing the refresh and is read by pageEnded; since it is
        // a single field, only the latest started page is timed.
        _step_start_time = System.currentTimeMillis();
    }

    public void pageEnded(Object id, boolean complete)
    {
        Step step = _context._testcase.getStep((StepID) id);

        // Duration is written only for completed pages: a page started at 1000 ms and completed at
        // 1450 ms gets 450. An incomplete page leaves both the step's duration and the start time
        // untouched.
        if (complete)
        {
            long elapsed_ms = System.currentTimeMillis() - _step_start_time;
            step.setDuration(elapsed_ms);
            _step_start_time = 0;
        }

        updateReplayStep();
    }

    public void pageCompleted(Object id)
    {

    }

    public void connectionInitiated(ChannelConnectionHandler handler)
    {

    }

    public void connectionOpened(ChannelConnectionHandler handler)
    {

    }

    public void connectionClosed(ChannelConnectionHandler handler, Error error)
    {

    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {

    }

    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {

    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {

    }

    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {

    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
    {

    }

    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error)
    {

    }

    public void errorRecorded(Error error)
    {
        // Both actions are scheduled through AsyncUpdater: the shell is brought to the front, then
        // the display beeps to flag the recorded error.
        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
        {
            @Override
            public void execute()
            {
                _shell.forceActive();
            }
        });
        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
        {
            @Override
            public void execute()
            {
                _shell.getDisplay().beep();
            }
        });
    }

    /**
     * VU start, pause and stop each just queue a list refresh through the coalescing guard.
     */
    public void started()
    {
        updateReplayStep();
    }

    public void paused()
    {
        updateReplayStep();
    }

    public void stop()
    {
        updateReplayStep();
    }

    public void isThinking(boolean thinking)
    {

    }

    /////// Private Members:

    private BrowserReplayControlPanel _replay_control_panel;
    private SteppedTestcaseEditor _parent_editor;
    private final StepDisplayContext _context;
    private CompactStepListDisplay _compact_display;
    private final Composite _body;

    private final Shell _shell;
    private long _step_start_time = 0;

    private Clipboard _clipboard;


    public Clipboard getClipboard()
    {
        return _clipboard;
    }

    public BrowserTestcaseSelection getBrowserSelection()
    {
        // Uses the editor's browser specification, not the one that getBrowserSpecification reads
        // directly from the replay panel.
        return BrowserTestcaseSelection.createSteppedTestcaseSelection(getSelectedSteps(),
                _parent_editor.getBrowserSpecification(), _context._testcase, _context._repository);
    }

    public List<ToStep> getSelectedSteps()
    {
        // Copies the compact list's selection, so the returned list is a snapshot that later
        // selection changes do not alter and that callers cannot modify.
        return Collections.unmodifiableList(new ArrayList<ToStep>(_compact_display.getSelectedSteps()));
    }

    public OperationHelper getOperationHelper()
    {
        return _parent_editor.getOperationHelper();
    }
}
