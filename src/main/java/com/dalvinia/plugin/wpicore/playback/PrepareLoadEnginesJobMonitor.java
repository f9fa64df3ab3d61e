package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.SelfAdjustingScrolledComposite;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.CollectionListener;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ManagedCollection;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * This class provides a progress window showing what is going on and what problems have occurred for a preparation job.
 * The window is closed when the preparation job is done.
 * 
 * @see PrepareLoadEnginesJob
 */
public class PrepareLoadEnginesJobMonitor extends WpiTitleAreaDialog {
  /**
   * Open a PrepareLoadEnginesJobMonitor dialog before the caller schedules the given job and close it when it is done.
   * 
   * @param sheller
   *          used to determine the window parent for the monitor dialog
   * @param job
   *          the job that prepares load engines
   */
  public static void monitor(final IShellProvider sheller, final PrepareLoadEnginesJob job) {
    monitor(sheller, job, null);
  }

  /**
   * Open a PrepareLoadEnginesJobMonitor dialog before the caller schedules the given job and close it when it is done.
   * 
   * @param sheller
   *          used to determine the window parent for the monitor dialog
   * @param job
   *          the job that prepares load engines
   * @param startscheduler
   *          the scheduler to force-start when the "skip to start" button is pressed (null to hide that button)
   */
  public static void monitor(final IShellProvider sheller, final PrepareLoadEnginesJob job, final StartLoadTestCommand.JobScheduler startscheduler) {
    // A non-user job gets no platform progress dialog, so this window is the only progress
    // display. Eclipse requires this to be set before the job is scheduled.
    job.setUser(false);
    job.addJobChangeListener(new JobChangeAdapter() {
      // Read and written only inside syncExec and asyncExec, so only on the display thread.
      PrepareLoadEnginesJobMonitor _monitor;

      {
        // Opened here, before the caller schedules the job, so the dialog's listener is registered
        // before the job reports anything. Opened from aboutToRun, its syncExec held the job's
        // listeners while the display thread could be in Job.schedule(), waiting for them.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
          @Override
          public void run() {
            // Reset counters and whatnot
            _monitor = new PrepareLoadEnginesJobMonitor(sheller.getShell(), job, startscheduler);
            // A blocking open() would run an event loop until the dialog closed, holding up the
            // caller that waits in syncExec.
            _monitor.setBlockOnOpen(false);
            _monitor.open();
          }
        });
      }

      @Override
      public void done(IJobChangeEvent event) {
        // asyncExec does not hold up the finishing job thread. The monitor was created before the
        // job was scheduled.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            // Null once closed.
            if (_monitor != null) {
              // Error list sheets are child shells of this dialog, so a plain close() is not
              // enough.
              _monitor.closeDialogWithChildren();
              _monitor = null;
            }
          }
        });
      }
    });
  }

  /**
   * Create a PrepareLoadEnginesJobMonitor for the given parent shell.
   * 
   * @param parent_shell
   *          The parent shell for the dialog
   * @param job
   *          The job to monitor
   * @param startscheduler
   *          The scheduler to force-start if the "skip to start" button is pressed (null to disallow this)
   */
  PrepareLoadEnginesJobMonitor(final Shell parent_shell, final PrepareLoadEnginesJob job, final StartLoadTestCommand.JobScheduler startscheduler) {
    super(parent_shell, "c.w.p.w.p.PrepareLoadEnginesJobMonitor");
    _job = job;
    _start_scheduler = startscheduler;
  }

  /**
   * Go through the open child shells of this shell and either reparent them to this shell's parent or attach a dispose
   * listener that will ensure that this shell's close routine is re-run after the child closes. If the child shell
   * cannot be reparented, this method exits and should be re-run after a shell with children is disposed. This shell
   * closes when there are no child shells left (or reparented shells).
   */
  void closeDialogWithChildren() {
    // Null before the dialog is opened and after it is closed.
    final Shell shell = getShell();
    if (shell == null || shell.isDisposed()) {
      // Do nothing. I think we're already closed.
      return;
    }
    Shell[] children = shell.getShells();
    for (Shell child : children) {
      if (child.isDisposed()) {
        continue;
      }
      if (child.isReparentable()) {
        // setParent can fail. In that case we wait for the child, as for a non-reparentable one.
        if (child.setParent(shell.getParent())) {
          // Yay, it got reparented. Continue.
          continue;
        }
      }

      // We've got a child. We will have to wait until it's dead.
      child.addDisposeListener(new DisposeListener() {
        @Override
        public void widgetDisposed(DisposeEvent e) {
          // Deferred so the retry runs after the child's disposal has finished, not inside its
          // dispose callback.
          e.display.asyncExec(new Runnable() {
            @Override
            public void run() {
              closeDialogWithChildren();
            }
          });
        }
      });

      // Closing is retried once the child is disposed.
      return;
    }
    // If we're here, we've got no child shells left.
    close();
  }

  @Override
  protected Control createDialogAreaControl(final Composite parent) {
    // If the previous shell was disposed while an update was pending, the flag stays true. Without
    // this reset, no update would ever be scheduled again.
    _message_update_scheduled.set(false);

    // Add an empty composite so that we have more room to work with
    Composite cresult = new Composite(parent, SWT.NONE);
    cresult.setLayout(new GridLayout(1, true));
    // Rows take spare width but not spare height.
    GridDataFactory gdf = GridDataFactory.fillDefaults().grab(true, false);

    // Add a generic status message about progress to the top
    Label summary_label = new Label(cresult, SWT.NONE);
    gdf.applyTo(summary_label);
    _status_message = summary_label;

    // And a row about preparation progress.
    gdf.applyTo(createProgressRow(cresult));
    // And one with the main details
    gdf.applyTo(createDetailedStatusRow(cresult));

    // We initialize our counter messages with zeroes
    updateMessages();

    // Configure our listener and add it to the job
    _listener = createListener(_engine_status, _problem_status);
    _job.addPrepareLoadEngineListener(_listener);

    return cresult;
  }

  /**
   * Create a row with a progress bar (indeterminate, shows job is running) and abort button (cancels job).
   * 
   * @param parent
   *          Parent composite to add the row to
   * @return The newly created control
   */
  private Control createProgressRow(final Composite parent) {
    Composite resultc = new Composite(parent, SWT.NONE);
    resultc.setLayout(new GridLayout(2, false));

    // Indeterminate because the job reports no overall total.
    _animation = new ProgressBar(resultc, SWT.HORIZONTAL | SWT.INDETERMINATE);
    _animation.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

    _abort_button = new Button(resultc, SWT.FLAT);
    _abort_button.setImage(WPImageCache.getInstance().getImage("halt.png"));
    _abort_button.setToolTipText(TextFactory.getText("Abort"));
    _abort_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    _abort_button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        // The dialog is not closed here. It closes from the job's done() notification.
        _job.cancel();
      }
    });

    return resultc;
  }

  /**
   * Build the row with engine connection status and warning indicators.
   * 
   * @param parent
   *          Parent composite to add the row to
   * @return The newly created control
   */
  private Control createDetailedStatusRow(final Composite parent) {
    Composite cresult = new Composite(parent, SWT.NONE);
    cresult.setLayout(new GridLayout(2, true));

    _engine_status = new EngineStatus(cresult);
    _engine_status.getControl().setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    _problem_status = new ProblemStatus(cresult);
    _problem_status.getControl().setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    return cresult;
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // Center the buttons
    GridData layoutdata = (GridData) parent.getLayoutData();
    // Assumes the button bar's layout data is a GridData. The cast fails otherwise.
    layoutdata.grabExcessHorizontalSpace = true;
    layoutdata.horizontalAlignment = SWT.CENTER;

    if (_start_scheduler != null) {
      // Created only when a scheduler exists, so the matching case in buttonPressed can use it
      // without a null check.
      createButton(parent, BUTTON_ID_SKIP_TO_START, TextFactory.getText("PrepareLoadEnginesJobMonitor.skip_to_start_mnemonic"), false);
    }
    // Use the "Hide" button as the close one.
    createButton(parent, BUTTON_ID_HIDE, TextFactory.getText("Hide_mnemonic"), false);
  }

  @Override
  protected void buttonPressed(final int buttonId) {
    switch (buttonId) {
    case BUTTON_ID_SKIP_TO_START:
      // The force-start flag is set before cancelling, so it is already in place when the
      // cancelled job finishes.
      _start_scheduler.setForceStart();
      _job.cancel();
      break;
    case BUTTON_ID_HIDE:
      // Close the dialog
      close();
      break;
    default:
      super.buttonPressed(buttonId);
      break;
    }
  }

  @Override
  protected void handleShellCloseEvent() {
    // This empty method keeps the shell close event from closing the dialog.
    // Instead, the "Hide" button calls the close() method.
  }

  @Override
  public boolean close() {
    // Fields are cleared only if the shell really closed.
    boolean result = super.close();
    if (result) {
      // Clear the UI elements so that nobody tries to use them afterwards.
      _status_message = null;
      _animation = null;
      _engine_status = null;
      _problem_status = null;
      // Disconnect the listener that we set up.
      if (_listener != null) {
        // Stops job callbacks from reaching this closed dialog.
        _job.removePrepareLoadEngineListener(_listener);
        _listener = null;
      }
    }
    return result;
  }

  /**
   * Create a listener to prepare load engines that updates the UI appropriately. This method creates the shared step
   * listeners for the detailed load engine prep routines.
   * 
   * @param enginestatus
   *          The object to update with setup internals information
   * @param problemstatus
   *          The object to update with problem notifications
   * @return A new listener with the stated behaviors
   */
  private PrepareLoadEngineJobListener createListener(final EngineStatus enginestatus, final ProblemStatus problemstatus) {
    return new PrepareLoadEngineJobListener() {
      @Override
      public ConcurrentStepProgressListener beginCloudLaunch(final String message, int accounts, final boolean canretry) {
        // Change the main message to show what's happening.
        setStatusMessageAsync(message);
        // No engine counts apply while cloud instances launch, so the count label is hidden.
        enginestatus.setVisibleAsync(false);
        return new ConcurrentStepProgressListener() {
          @Override
          public void stepCompleted() {
            // We can ignore successes in this case.
          }

          @Override
          public void stepFailed(Exception ex) {
            // A failure that cannot be retried is uncorrectable. Otherwise it goes on the
            // rescheduled list.
            problemstatus.addError(ex, !canretry);
          }

          @Override
          public void checkForCancellation() throws CancelledOperationException {
            // We can't check for cancellation here.
          }
        };
      }

      @Override
      public ConcurrentStepProgressListener beginEngineConnections(final String message, int engines, final boolean canretry) {
        setStatusMessageAsync(message);
        enginestatus.setVisibleAsync(true);
        // Without the reset below, a count from an earlier connection phase would carry over into
        // this one.
        enginestatus.setTotalEngineCount(engines);
        // Just to make sure...
        enginestatus.setConnectedEngineCount(0);

        return new ConcurrentStepProgressListener() {
          @Override
          public void stepCompleted() {
            // Called once per connected engine, possibly from several threads at once.
            enginestatus.addEngine();
          }

          @Override
          public void stepFailed(Exception ex) {
            problemstatus.addError(ex, !canretry);
          }

          @Override
          public void checkForCancellation() throws CancelledOperationException {
            // We can't check for cancellation here.
          }
        };
      }
    };
  }

  /**
   * Make sure the dialog's displayed values will be updated to match the current object status.
   */
  void scheduleMessageUpdate() {
    final Shell shell = getShell();
    // No shell before open or after close, so no update is scheduled.
    if (shell == null) {
      return;
    }
    // Coalesces bursts: any number of changes within one delay window give a single refresh.
    if (_message_update_scheduled.compareAndSet(false, true)) {
      AsyncUpdater.delayedExecIfNotDisposed(shell, MESSAGE_UPDATE_DELAY, new Runnable() {
        @Override
        public void run() {
          // Cleared before updating, so changes made during the update schedule another pass
          // instead of being lost.
          _message_update_scheduled.set(false);
          updateMessages();
        }
      });
    }
  }

  /**
   * Put the given status on the top line.
   * 
   * @param msg
   *          Text to display
   */
  void setStatusMessageAsync(final String msg) {
    final Label lbl = _status_message;
    if (lbl != null) {
      // We use the local copy since the field may be cleared on close.
      AsyncUpdater.getInstance().updateLabel(lbl, msg);
    }
  }

  /**
   * Refresh all of the count-based messages displayed to the operator.
   */
  void updateMessages() {
    // Display thread only. Both status objects must exist, which holds from
    // createDialogAreaControl until close.
    _problem_status.updateMessage();
    _engine_status.updateMessage();
  }

  /**
   * This object maintains a display that communicates a count to the user.
   * 
   */
  private class EngineStatus {
    EngineStatus(Composite comp) {
      _message_label = new Label(comp, SWT.NONE);
      // Makes sure we don't grab the user's empty space before they've got something to say.
      _message_label.setVisible(false);
    }

    public Control getControl() {
      return _message_label;
    }

    public void setTotalEngineCount(final int count) {
      _total_engines = count;
      scheduleMessageUpdate();
    }

    public void setConnectedEngineCount(final int count) {
      _engines_connected.set(count);
      scheduleMessageUpdate();
    }

    public void addEngine() {
      _engines_connected.incrementAndGet();
      scheduleMessageUpdate();
    }

    public void setVisibleAsync(final boolean vis) {
      AsyncUpdater.getInstance().updateVisibility(_message_label, vis);
    }

    void updateMessage() {
      // Argument 0 is the connected count and argument 1 the total. With a pattern "{0} of {1}", 3
      // connected of 5 gives "3 of 5".
      String msg = _format.format(new Object[] { _engines_connected, _total_engines });
      msg = StringUtils.escapeStringForSwtWidget(msg);
      _message_label.setText(msg);
    }

    /**
     * Written from the job thread and read on the display thread.
     */
    private volatile int _total_engines = 0;
    /**
     * Atomic because concurrent steps may call addEngine at the same time.
     */
    private final AtomicInteger _engines_connected = new AtomicInteger(0);
    private final Label _message_label;
    private final MessageFormat _format = new MessageFormat(TextFactory.getText("PrepareLoadEnginesJobMonitor.engine_status"));
  }

  /**
   * This object maintains a display that communicates a problem list to the user. It also maintains the dialog shown to
   * them when they want more information.
   * 
   */
  private class ProblemStatus {
    ProblemStatus(final Composite composite) {
      _message = new Link(composite, SWT.NONE);
      // Synchronized because job threads add entries while the display thread reads the sizes and
      // copies the lists.
      _rescheduled = new ManagedCollection<String>(Collections.synchronizedList(new LinkedList<String>()));
      _uncorrectable = new ManagedCollection<String>(Collections.synchronizedList(new LinkedList<String>()));

      _message.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          ManagedCollection<String> mc;
          Image img;
          // For a link with an href, SWT puts the href in e.text. It is matched against the same
          // constants toLink writes.
          if (LINK_HREF_RESCHEDULED.equals(e.text)) {
            mc = _rescheduled;
            img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
          } else if (LINK_HREF_UNCORRECTABLE.equals(e.text)) {
            mc = _uncorrectable;
            img = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
          } else {
            // Unknown link
            return;
          }

          // Each click opens a new window. It keeps updating as later errors arrive.
          ErrorListDisplay disp = new ErrorListDisplay(_message, img, mc);
          disp.open(_message);
        }
      });
    }

    public Control getControl() {
      return _message;
    }

    public void addError(final Exception ex, final boolean uncorrectable) {
      final ManagedCollection<String> target = uncorrectable ? _uncorrectable : _rescheduled;

      // Rescheduled entries are kept after a retry, so both counts only ever grow.
      target.add(ex.getLocalizedMessage());
      scheduleMessageUpdate();
    }

    void updateMessage() {
      String msg;
      final int n_rescheduled = _rescheduled.getElements().size();
      final int n_uncorrected = _uncorrectable.getElements().size();
      if (n_rescheduled == 0 & n_uncorrected == 0) {
        msg = TextFactory.getText("None");
      } else if (n_rescheduled > 0) {
        msg = TextFactory.getText("PrepareLoadEnginesJobMonitor.problems_rescheduled_and_uncorrectable", new Object[] {
            toLink(LINK_HREF_RESCHEDULED, n_rescheduled),
            toLink(LINK_HREF_UNCORRECTABLE, n_uncorrected)
                              });
      } else {
        // Reached only when nothing was rescheduled but something was uncorrectable.
        msg = TextFactory.getText("PrepareLoadEnginesJobMonitor.problems_uncorrectable", new Object[] {
            toLink(LINK_HREF_UNCORRECTABLE, n_uncorrected)
                              });
      }

      // The prefix is added in every case, including "None".
      msg = TextFactory.getText("PrepareLoadEnginesJobMonitor.problem_prefix") + ' ' + msg;
      _message.setText(msg);
    }

    private final Link _message;
    private final ManagedCollection<String> _rescheduled;
    private final ManagedCollection<String> _uncorrectable;

    /**
     * Convert a number and link href into an HTML link unless that number is zero.
     * 
     * @param href
     *          Link destination
     * @param n
     *          Number to turn into link text
     * @return HTML fragment
     */
    private String toLink(final String href, final int n) {
      // Avoid "0" links.
      if (n == 0) {
        return "0";
      } else {
        // Uses the default locale's grouping; 1234 becomes "1,234" in an English locale.
        return new StringBuilder("<A HREF=\"").append(href).append("\">").append(NumberFormat.getIntegerInstance().format(n)).append("</A>").toString();
      }
    }
  }

  /**
   * This object displays an error list and lets the user examine it in detail.
   */
  static class ErrorListDisplay {
    ErrorListDisplay(final Control parent, final Image icon, final ManagedCollection<String> error_list) {
      // A sheet child of the dialog's shell. That is why the dialog closes through
      // closeDialogWithChildren.
      _shell = new Shell(parent.getShell(), SWT.RESIZE | SWT.SHEET);
      _shell.setImage(WPImageCache.getInstance().getImage("logo16.png"));
      _shell.setLayout(new FillLayout());

      _scroll_wrapper = new SelfAdjustingScrolledComposite(_shell, SWT.VERTICAL);

      _item_composite = new Composite(_scroll_wrapper, SWT.NONE);
      _item_composite.setLayout(new GridLayout(2, false));
      _scroll_wrapper.setContent(_item_composite);
      _scroll_wrapper.setExpandHorizontal(true);
      _scroll_wrapper.setExpandVertical(true);
      _scroll_wrapper.addControlListener(new ControlAdapter() {
        @Override
        public void controlResized(ControlEvent e) {
          resetScrollWindow();
        }
      });
      _icon = icon;

      // Iterates over an array copy so job threads can keep adding while the existing entries are
      // shown.
      for (String msg : error_list.getElements().toArray(StringUtils.EMPTY_STRING_ARRAY)) {
        addErrorEntry(msg);
      }
      // The listener is removed when this shell is disposed.
      SwtUtils.registerListenerUntilDisposed(_shell, error_list, new CollectionListener<String>() {
        @Override
        public void elementAdded(String element) {
          addErrorEntryAsync(element);
        }
      });
    }

    final Shell _shell;
    private final Composite _item_composite;
    private final ScrolledComposite _scroll_wrapper;
    private final Image _icon;

    /**
     * Open this dialog attached to the given control.
     * 
     * @param ctrl
     *          Control to attach the error dialog to
     */
    public void open(final Control ctrl) {
      // Centred on the clicked link, then pulled back inside the screen that holds the link.
      final Point size = _shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      final Rectangle ctrl_coords = SwtUtils.toDisplayBounds(ctrl);
      final Rectangle shell_bounds = SwtUtils.centerOn(size, ctrl_coords);

      final Rectangle monitor_bounds = SwtUtils.getBestScreenBounds(ctrl.getDisplay(), ctrl_coords);
      SwtUtils.constrainToBounds(shell_bounds, monitor_bounds);

      _shell.setBounds(shell_bounds);
      _shell.open();
    }

    void addErrorEntryAsync(final String message) {
      // Note: no need to check if the error entry has already been added.
      // Entries already shown are kept when new ones arrive.
      AsyncUpdater.asyncIfNotDisposed(_shell, new Runnable() {
        @Override
        public void run() {
          addErrorEntry(message);
          // The minimum size is recomputed so the new row can be reached by scrolling.
          resetScrollWindow();
          _shell.layout(true, true);
        }
      });
    }

    void resetScrollWindow() {
      // This sets the scroll wrapper bounds based on the available area. As a result,
      // ScrollComposite will add and remove a scrollbar if the available area does/does not have space for the
      // composite.
      final Rectangle area = _scroll_wrapper.getClientArea();
      // Width fixed to the visible area, so wrapping labels report the height they need at that
      // width.
      final Point clientsize = _item_composite.computeSize(area.width, SWT.DEFAULT);
      _scroll_wrapper.setMinSize(clientsize);
    }

    void addErrorEntry(final String message) {
      Label lblicon = new Label(_item_composite, SWT.NONE);
      lblicon.setImage(_icon);
      lblicon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

      // Wraps and fills the width, so long messages grow downward instead of widening the window.
      Label lblmsg = new Label(_item_composite, SWT.WRAP);
      lblmsg.setText(StringUtils.escapeStringForSwtWidget(message));
      lblmsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }
  }

  /**
   * We use this to schedule updates to convenience labels, and don't want to spam them.
   */
  final AtomicBoolean _message_update_scheduled = new AtomicBoolean();

  private final PrepareLoadEnginesJob _job;
  private final StartLoadTestCommand.JobScheduler _start_scheduler;

  // Removed from the job again when the dialog closes.
  private PrepareLoadEngineJobListener _listener;

  private Button _abort_button;

  private EngineStatus _engine_status;
  private ProblemStatus _problem_status;
  private volatile Label _status_message;
  private ProgressBar _animation;

  /**
   * Window within which count changes are merged into one refresh.
   */
  private static final Duration MESSAGE_UPDATE_DELAY = new Duration(20, Duration.Unit.MILLISECONDS);

  /**
   * Offsets from CLIENT_ID keep these ids clear of the standard dialog button ids.
   */
  private static final int BUTTON_ID_SKIP_TO_START = IDialogConstants.CLIENT_ID + 1;
  private static final int BUTTON_ID_HIDE = IDialogConstants.CLIENT_ID + 2;

  static final String LINK_HREF_RESCHEDULED = "rescheduled";
  static final String LINK_HREF_UNCORRECTABLE = "uncorrectable";
}
