/*
 * Shows a testcase's steps as a multi-select tree below a MultiplexedStepDisplay that edits the
 * current tree selection. It keeps both in step with testcase edits, application state changes and
 * the refresh manager. createControl builds the widgets and must run before the other methods. It
 * wires selection, context menu, open-flash and drag-and-drop handlers, and each accepted drop
 * becomes a ModifyStepsOperation. Refreshes and programmatic selections run through AsyncUpdater
 * with _suppress_selection_changes set, so the tree selection events they cause do not push a
 * second selection into the step display. The testcase and AppStateMonitor listeners are removed
 * when the tree is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.jface.viewers.ViewerDropAdapterWithPath;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ModifyStepsOperation;
import com.dalvinia.plugin.wpicore.jface.ColorfulTagLabelProvider;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseChangeListener;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.diagnostics.CompositeHelper;
import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class CompactStepListDisplay {
  public CompactStepListDisplay(StepDisplayContext context) {
    _context = context;
  }

  public void createControl(Composite parent) {
    _control = new Composite(parent, SWT.NONE);
    _control.setLayout(new GridLayout(1, false));

    _step_display = new MultiplexedStepDisplay(_context);
    // The step editor takes only its natural height, since it does not grab vertical space, while
    // the tree below fills the rest.
    _step_display.createControl(_control).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    _tree_viewer = new TreeViewer(_control, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    _tree_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    _tree_viewer.setContentProvider(new CompactStepListDisplayContentProvider());
    _tree_viewer.setLabelProvider(new ColorfulTagLabelProvider(new CompactStepListDisplayLabelProvider()));
    _tree_viewer.setInput(createInput());
    _tree_viewer.expandAll();

    // This runs before the selection listener is attached, so the step display must be given its
    // selection directly. An empty testcase selects the testcase node with no steps; otherwise the
    // first top-level step is selected in both the tree and the step display.
    BrowserTestcaseSelection initial_selection = BrowserTestcaseSelection.createSteppedTestcaseSelection(Collections.<ToStep>emptyList(), null, getTestcase(), _context._repository);
    if(getTestcase().getChildSteps().size() == 0) {
      _tree_viewer.setSelection(new StructuredSelection(getTestcase()));
      _step_display.setSelection(initial_selection);
    } else {
      _tree_viewer.setSelection(new StructuredSelection(getTestcase().getChildSteps().get(0)));
      _step_display.setSelection(initial_selection.withSteps(Collections.singletonList((BrowserStepFacade) getTestcase().getChildSteps().get(0))));
    }

    // Events caused by select or refresh skip the step display update, because those runnables set
    // it themselves; the editor is notified in every case.
    _tree_viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override public void selectionChanged(SelectionChangedEvent evt) {
        if(!_suppress_selection_changes.get()) {
          _step_display.setSelection(getSelection());
        }
        _context._editor.notifySelectionChanged();
      }});

    // Both listeners come from caching getters, so the dispose listener removes exactly the
    // instances that were added here.
    _context._testcase.addSteppedTestcaseChangeListener(getSteppedTestcaseChangeListener());
    AppStateMonitor.getInstance().addAppStateListener(getAppStateListener());
    _tree_viewer.getControl().addDisposeListener(new DisposeListener() {
      @Override public void widgetDisposed(DisposeEvent e) {
        _context._testcase.removeSteppedTestcaseChangeListener(getSteppedTestcaseChangeListener());
        AppStateMonitor.getInstance().removeAppStateListener(getAppStateListener());
      }});
    RefreshManager.getInstance().addRefreshable(new RefreshManager.Refreshable() {
      @Override public void refreshNow() {
        refresh();
      }}, _tree_viewer.getControl());

    final MenuManager menu_manager = new MenuManager();
    // The menu is emptied before each showing and refilled by the menu listener, so it always
    // reflects the selection at that moment.
    menu_manager.setRemoveAllWhenShown(true);
    menu_manager.addMenuListener(getMenuListener());
    final Menu menu = menu_manager.createContextMenu(_tree_viewer.getControl());
    _tree_viewer.getControl().setMenu(menu);

    // Opening an element tints the step display yellow, then clears the tint after 250 ms unless
    // the control has been disposed.
    _tree_viewer.addOpenListener(new IOpenListener() {
      @Override public void open(OpenEvent evt) {
        CompositeHelper.colorize(_step_display.getControl(), ColorCache.YELLOW);
        AsyncUpdater.delayedExecIfNotDisposed(_step_display.getControl(), Duration.millisecondsToDuration(250), new Runnable() {
          @Override public void run() {
            CompositeHelper.colorize(_step_display.getControl(), null);
          }});
      }});

    _tree_viewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY, new Transfer[]{SteppedTestcaseEditor.STEP_TRANSFER}, new DragSourceListener() {
      @Override
      public void dragStart(DragSourceEvent event) {
        // The three checks do not return early; any of them can veto the drag by clearing doit.
        // The first vetoes while this testcase is replaying and not paused, and the second while
        // it is being recorded.
        if(Replayer.getInstance().isPlaying() && 
           !Replayer.getInstance().isPaused() && 
           Replayer.getInstance().getVirtualUser().getTestCase() == _context._testcase) {
          event.doit = false;
        }

        if(RealBrowserRecorder.getInstance().getRecording() &&
           RealBrowserRecorder.getInstance().getTestcase() == _context._testcase) {
          event.doit = false;
        }
          
        // The drag is refused when the ancestors computed for the selected steps include any
        // selected step itself.
        Set<StepID> selection = StepID.resolveAll(((IStructuredSelection)_tree_viewer.getSelection()).toList());
        if(!Collections.disjoint(
            StepID.resolveAll(Steps.ancestors(_context._testcase, selection)),
            selection)) {
          event.doit = false;
        }
      }
      @Override
      public void dragSetData(DragSourceEvent event) {
        List<? extends ToStep> elements = ((IStructuredSelection)_tree_viewer.getSelection()).toList();
        // The transfer data is a new list of the selected elements, not the selection's own list.
        event.data = new ArrayList<ToStep>(elements);
      }
      @Override public void dragFinished(DragSourceEvent event) { }
    });

    _tree_viewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, new Transfer[]{SteppedTestcaseEditor.STEP_TRANSFER}, new ViewerDropAdapterWithPath(_tree_viewer) {
      @Override public boolean validateDrop(Object object, int operation, TransferData xfer) {
        // Every drop is accepted at this stage; the real check is in performDrop, which can still
        // return false.
        return true;
      }

      @Override public boolean performDrop(Object object) {
        List<? extends ToStep> source = (List<? extends ToStep>) object;

        Object destination = determineTarget(getCurrentEvent());
        // A drop with no target element goes into the testcase's root step.
        if(destination == null) destination = _context._testcase.toStep();

        List<Step> path_to_destination = Steps.search(_context._testcase.toStep(), (ToStep)destination);

        // a step cannot be dropped into itself or one of its descendants
        if(!Collections.disjoint(StepID.resolveAll(source), StepID.resolveAll(path_to_destination))) return false;
        
        // The drop location reported by the adapter and the move flag are both passed to the
        // operation. The flag is true only when the drop detail is DROP_MOVE, so any other drop
        // passes false. Source and destination are each wrapped in the editor's current browser
        // selection.
        int dnd_location = determineLocation(getCurrentEvent());
        ModifyStepsOperation.doNow(ModifyStepsOperation.moveSteps(TextFactory.getText("CompactStepListDisplay.drop_step"), 
            _context._editor.getStepListDisplay().getBrowserSelection().withSteps(source),
            _context._editor.getStepListDisplay().getBrowserSelection().withSteps(Collections.singletonList((ToStep)destination)),
            dnd_location,
            getCurrentEvent().detail == DND.DROP_MOVE));
        return true;
      }});
  }

  /**
   * Created once and cached so the same instance can be removed on dispose. The refresh and
   * expansion are handed to AsyncUpdater.displayExec rather than run inside the callback.
   */
  private AppStateListener getAppStateListener() {
    if(_app_state_listener == null) {
      _app_state_listener = new AppStateListener() {
        @Override public void applicationStateChanged(AppState state) {
          AsyncUpdater.displayExec(new Runnable() {
            @Override public void run() {
              refresh();
              _tree_viewer.expandAll();
            }});
        }};
    }
    
    return _app_state_listener;
  }

  private CompactStepListDisplayInput createInput() {
    return new CompactStepListDisplayInput(getTestcase());
  }

  /**
   * A new listener is built per call. At each showing it captures the editor's current browser
   * selection, hides permanently disabled actions and lets SteppedTestcaseMenus fill the menu.
   */
  private IMenuListener getMenuListener() {
    return new IMenuListener() {
      @Override public void menuAboutToShow(IMenuManager menu) {
        SelectionAttachment selection = SelectionAttachment.fixedSelection(_context._editor.getStepListDisplay().getBrowserSelection());
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(selection);
        factory.shouldHidePermanentlyDisabled();
        SteppedTestcaseMenus.fillMenu(menu, factory);
      }};
  }

  /**
   * Cached like the app state listener. Step edits trigger a refresh, and requests for user
   * attention route to select.
   */
  private SteppedTestcaseChangeListener getSteppedTestcaseChangeListener() {
    if(_testcase_listener == null) {
      _testcase_listener = new SteppedTestcaseChangeListener() {
        @Override public void stepsEdited(Modification<Step> changes) {
          refresh();
        }
        @Override public void bringUserAttentionToSteps(final Set<Step> step) {
          CompactStepListDisplay.this.select(step);
        }};
    }
    return _testcase_listener;
  }

  /**
   * The tree selection is replaced only when at most one step is selected and step is non-null.
   * For example, with two steps selected the user's multi-selection is kept, while the step
   * display is still updated from the current selection.
   */
  public void select(final Collection<? extends ToStep> step) {
    AsyncUpdater.displayExec(new Runnable() {
      @Override public void run() {
        try {
          _suppress_selection_changes.set(true);
          if(getSelectedSteps().size() <= 1 && step != null) {
            _tree_viewer.setSelection(new StructuredSelection(getTestcase().find(step)));
          }
          _step_display.setSelection(getSelection());
        } finally {
          _suppress_selection_changes.set(false);          
        }
      }});
  }

  public void refresh() {
    // getAndSet returns the previous flag, so while a refresh is already scheduled further calls
    // return at once. For example, three stepsEdited calls before the runnable starts give one
    // tree refresh. Such coalesced calls also skip clearYellowHilight.
    if(_refresh_pending.getAndSet(true)) return;

    AsyncUpdater.displayExec(new Runnable() {
      @Override public void run() {
        // The flag is cleared before the work runs, so a request arriving during this refresh
        // schedules another one instead of being lost.
        _refresh_pending.set(false);
        try {
          _suppress_selection_changes.set(true);
          
          _tree_viewer.refresh();
          _tree_viewer.expandAll();
          _step_display.setSelection(getSelection());
        } finally {
          _suppress_selection_changes.set(false);
        }
      }});
    clearYellowHilight();
  }

  private final AtomicLong yellow_hilight_dirty_until = new AtomicLong(0);
  /**
   * Each call sets a deadline 1.1 times the configured new-item highlight delay ahead, for example
   * 1100 ms for a 1000 ms delay. When the delay expires, the scheduled runnable refreshes the tree
   * only if no later call has replaced that deadline, so of several close calls only the last one
   * refreshes.
   */
  private void clearYellowHilight() {
    Duration interval_to_clear_hilight = SystemProperties.getInstance().getNewItemHighlightDelay().scale(1.1);
    final long target_time = System.currentTimeMillis() + interval_to_clear_hilight.toMilliSeconds();
    yellow_hilight_dirty_until.set(target_time);

    AsyncUpdater.delayedExecIfNotDisposed(_tree_viewer.getTree(), interval_to_clear_hilight, new Runnable() {
      @Override public void run() {
        if(yellow_hilight_dirty_until.get() != target_time) return;
        _tree_viewer.refresh();
      }});
  }

  public Control getControl() {
    return _control;
  }

  public BrowserTestcaseSelection getSelection() {
    // Built from getSelectedSteps, so elements that are not ToStep never reach the selection.
    return BrowserTestcaseSelection.createSteppedTestcaseSelection(getSelectedSteps(), null, getTestcase(), _context.getRepository());
  }

  private BrowserTestcaseFacade getTestcase() {
    // A new facade over the same testcase is made on each call.
    return new BrowserTestcaseFacade(_context._testcase);
  }

  /**
   * Non-step elements are skipped, and the returned list cannot be modified.
   */
  public List<ToStep> getSelectedSteps() {
    List<ToStep> result = new ArrayList<ToStep>();
    for(Object selected_element:((ITreeSelection)_tree_viewer.getSelection()).toList()) {
      if(selected_element instanceof ToStep) {
        result.add((ToStep)selected_element);
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * The refresh is only requested here, while the replaying step is selected directly and without
   * suppression. The selection listener therefore updates the step display and notifies the
   * editor; if no step is replaying, the tree selection is left unchanged.
   */
  public void updateReplayStep() {
    refresh();
    ToStep step = new BrowserTestcaseFacade(_context.getTestcase()).getCurrentlyReplayingStep();
    if(step != null) _tree_viewer.setSelection(new StructuredSelection(getTestcase().find(step)));
  }


  /**
   * True from an accepted refresh request until its runnable starts.
   */
  private final AtomicBoolean _refresh_pending = new AtomicBoolean(false);

  private AppStateListener _app_state_listener;
  private Composite _control;
  private MultiplexedStepDisplay _step_display;
  private TreeViewer _tree_viewer;
  private final StepDisplayContext _context;
  /**
   * True only while the select or refresh runnables are changing the tree.
   */
  private AtomicBoolean _suppress_selection_changes = new AtomicBoolean(false);
  private SteppedTestcaseChangeListener _testcase_listener;
}
