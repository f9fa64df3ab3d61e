/*
 * Eclipse view that stacks several status panels in one body and brings one to the front, driven
 * by three sources: the view actions calling the show methods, application state changes from
 * AppStateMonitor, and file-open progress from RepositoryManager through the inner OpenListener.
 * One pending TimerTask, held in _timer_task, falls back to the memory panel after 3, 10 or 15
 * seconds; the recording, replaying and loadtesting states and file progress cancel it before
 * switching elsewhere. The File Save panel and its activator are built on first request.
 * createPartControl must run before any show method, and dispose nulls _layout, which isDisposed
 * reports.
 */
package com.dalvinia.plugin.wpicore.status;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view showing the application status panels.
 * 
 */
public class StatusView extends ViewPart implements AppStateListener
{
    /**
     * Public id of this view, for code that opens or looks it up by id.
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.status.StatusView";

    private Font _title_font; // Font used for title label.
    /**
     * Its topControl decides which panel is visible; null marks the view as disposed for
     * isDisposed and isTopControl.
     */
    StackLayout _layout;
    private MemoryStatusPanel _memory_panel;
    private ReplayStatusPanel _replay_panel;
    private RecordStatusPanel _record_panel;
    private FileOpenStatusPanel _file_open_panel;
    /**
     * Null until the first switchToFileSave, then reused for every later File Save request.
     */
    FileSaveStatusPanel _file_save_panel;
    /**
     * Created before the panel because the panel's constructor takes it; disposed and cleared in
     * dispose.
     */
    private FileSaveStatusActivator _file_save_activator = null;
    private LoadtestStatusPanel _load_panel;
    private DiagnosticStatusPanel _diagnostic_panel;
    private Composite _body;
    /**
     * Daemon timer (second argument true), so its thread does not keep the JVM alive; every
     * delayed switch to memory runs on this one thread.
     */
    private Timer _timer = new Timer("StatusView timer", true);
    private TimerTask _timer_task; // Pending delayed switch to the memory panel.
    private OpenListener _open_listener;

    public StatusView()
    {
        super();

        // Removed again at the start of dispose.
        AppStateMonitor.getInstance().addAppStateListener(this);
    }

    /**
     * Passing the focus request to the body field.
     */
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    public void setFocus()
    {
        // _body exists only after createPartControl has run.
        _body.setFocus();
    }

    /**
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent)
    {
        _body = new Composite(parent, SWT.NONE);

        // A throwaway label is made only to read the default label font; each FontData height is
        // raised by 4, e.g. 9 becomes 13, and the label is disposed right away.
        final Label title = new Label(_body, SWT.CENTER);
        Font font = title.getFont();
        FontData[] font_data = font.getFontData();
        for (int i = 0; i < font_data.length; i++)
        {
            font_data[i].setHeight(font_data[i].getHeight() + 4);
        }
        // This view owns the new font and disposes it in dispose; every panel receives it as its
        // title font.
        _title_font = new Font(parent.getDisplay(), font_data);
        title.dispose();

        _layout = new StackLayout();
        _body.setLayout(_layout);

        // Every panel is a child of _body and exists from here on, but StackLayout shows only
        // topControl; the File Save panel is created later by switchToFileSave.
        _memory_panel = new MemoryStatusPanel(_body, _title_font);
        _replay_panel = new ReplayStatusPanel(_body, _title_font);
        _record_panel = new RecordStatusPanel(_body, _title_font);
        _file_open_panel = new FileOpenStatusPanel(_body, _title_font);
        _load_panel = new LoadtestStatusPanel(_body, _title_font);
        _diagnostic_panel = new DiagnosticStatusPanel(_body, _title_font);

        // The view starts on the file-open panel; the task below switches to memory after 3000 ms
        // unless file progress or a busy state cancels it first.
        _layout.topControl = _file_open_panel;

        _timer_task = new TimerTask()
        {
            /*
             * (non-Javadoc)
             * @see java.util.TimerTask#run()
             */
            public void run()
            {
                showMemory();
                // Clearing the field marks that no delayed switch is pending.
                _timer_task = null;
            }
        };
        _timer.schedule(_timer_task, 3000);

        _open_listener = new OpenListener();

        // Attaches a help context id to the body so help requests on the view resolve to that
        // topic.
        Workbench.getInstance().getHelpSystem().setHelp(_body, "com.dalvinia.analyzer.help.status_view");
    }

    /**
     * Returns false once disposed (_layout null) or when the visible panel is not an instance of
     * control_class; e.g. isTopControl(FileSaveStatusPanel.class) is true only while that panel is
     * in front.
     */
    public synchronized boolean isTopControl(Class control_class)
    {
        if( _layout != null
            && control_class.isInstance(_layout.topControl) )
        {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    public void dispose()
    {
        // Both listeners are unregistered before the widgets and font are released.
        AppStateMonitor.getInstance().removeAppStateListener(this);

        if( _open_listener != null )
        {
            _open_listener.dispose();
        }

        if( _file_save_activator != null )
        {
            _file_save_activator.dispose();
            _file_save_activator = null;
        }

        super.dispose();

        if( _title_font != null )
        {
            _title_font.dispose();
        }

        if( _timer != null )
        {
            // Cancelling discards any pending switch to memory and ends the timer thread.
            _timer.cancel();
        }

        // This null is the disposed flag read by isDisposed and isTopControl.
        _layout = null;
    }

    public boolean isDisposed()
    {
        if( _layout == null )
        {
            return true;
        }

        return false;
    }

    /**
     * Show memory status.
     */
    public void showMemory()
    {
        // Called by the timer tasks as well as the memory action; the relayout of _body goes
        // through AsyncUpdater rather than a direct layout call.
        _layout.topControl = _memory_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    synchronized void switchToMemory()
    {
        // Direct layout means the caller must be on the display thread, as SWT requires for widget
        // calls.
        _layout.topControl = _memory_panel;

        // Not using an AsyncUpdater; lays out directly.
        _body.layout();
    }

    /**
     * Show replay status.
     */
    public void showReplay()
    {
        _layout.topControl = _replay_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /**
     * Show record status.
     */
    public void showRecord()
    {
        _layout.topControl = _record_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /**
     * Show File Open status
     */
    public void showFileOpen()
    {
        _layout.topControl = _file_open_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /**
     * Show File Save status
     */
    public void showFileSave()
    {
        // Switch panels on the display thread.
        _body.getDisplay().asyncExec(new Runnable()
        {
            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run()
            {
                // switchToFileSave may create widgets and lays out directly, which SWT allows only
                // on the display thread, so showFileSave itself may be called from any thread.
                switchToFileSave();
            }
        });
    }

    public void showDiagnostic()
    {
        // Same pattern as showFileSave, since switchToDiagnostic lays out directly.
        _body.getDisplay().asyncExec(new Runnable()
        {
            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run()
            {
                switchToDiagnostic();
            }
        });
    }

    synchronized void switchToFileSave()
    {
        // The activator comes first because the panel's constructor takes it.
        if( _file_save_activator == null )
        {
            _file_save_activator = new FileSaveStatusActivator(this);
        }

        if( _file_save_panel == null )
        {
            _file_save_panel = new FileSaveStatusPanel(_body,
                                                       _title_font,
                                                       _file_save_activator);
        }

        _layout.topControl = _file_save_panel;
        // Direct layout so the new panel is sized and shown at once; this runs on the display
        // thread through showFileSave.
        _body.layout();
    }

    synchronized void switchToDiagnostic()
    {
        _layout.topControl = _diagnostic_panel;
        _body.layout();
    }

    /**
     * Show loadtest status.
     */
    public void showLoadtest()
    {
        _layout.topControl = _load_panel;
        AsyncUpdater.getInstance().layout(_body);
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.AppStateListener#applicationStateChanged(com.dalvinia.plugin.wpicore.AppState)
     */
    public void applicationStateChanged(AppState state)
    {
        // IDLE schedules a switch back to memory after 15 seconds; the three busy states cancel
        // any pending switch and bring their own panel forward; other states leave the view
        // unchanged.
        switch (state)
        {
        case IDLE:
            _timer_task = new TimerTask()
            {
                /*
                 * (non-Javadoc)
                 * @see java.util.TimerTask#run()
                 */
                public void run()
                {
                    showMemory();
                    _timer_task = null;
                }
            };
            _timer.schedule(_timer_task, 15000);
            break;
        case RECORDING:
            // Without this cancel, a pending task would later replace the record panel with the
            // memory panel.
            if( _timer_task != null )
            {
                _timer_task.cancel();
                _timer_task = null;
            }
            _layout.topControl = _record_panel;
            AsyncUpdater.getInstance().layout(_body);
            break;
        case REPLAYING:
            if( _timer_task != null )
            {
                _timer_task.cancel();
                _timer_task = null;
            }
            _layout.topControl = _replay_panel;
            AsyncUpdater.getInstance().layout(_body);
            break;
        case LOADTESTING:
            if( _timer_task != null )
            {
                _timer_task.cancel();
                _timer_task = null;
            }
            _layout.topControl = _load_panel;
            AsyncUpdater.getInstance().layout(_body);
            break;
        default:
            break;
        }
    }

    /**
     * Shows the file open status while files are opened and switches
     * to the memory status some time after all are finished.
     */
    class OpenListener implements OpenProgressListener
    {
        /**
         * Built in createPartControl, so registration starts then; the view's dispose unregisters
         * it.
         */
        public OpenListener()
        {
            RepositoryManager.getInstance().addOpenProgressListener(this);
        }

        public void dispose()
        {
            RepositoryManager.getInstance().removeOpenProgressListener(this);
        }

        /**
         * Byte-level progress is ignored; only file counts drive the panel choice.
         */
        public void openBytesProgress(int bytes_read, long total_bytes)
        {
        }

        public void fileError(Repository repo, IOException exception)
        {
            // Errors not handled by the view.
        }

        /* (non-Javadoc)
         * @see com.dalvinia.repository.OpenProgressListener#fileProgress(int, int)
         */
        public synchronized void fileProgress(int files_completed,
                                              int total_files)
        {
            // Guards against a null _layout once the view has been disposed.
            if( isDisposed() )
            {
                return;
            }

            // Any progress cancels a pending switch to memory, including the initial 3-second one
            // from createPartControl.
            if( _timer_task != null )
            {
                _timer_task.cancel();
                _timer_task = null;
            }

            // files_completed 0 marks the start of an open and shows the file-open panel; 3 of 3
            // schedules memory after 10 s; counts in between, like 1 of 3, only cancel the timer
            // so the open panel stays; for 0 of 0 this first branch wins, so nothing is scheduled.
            if( files_completed == 0 )
            {
                _layout.topControl = _file_open_panel;
                AsyncUpdater.getInstance().layout(_body);
            }
            else if( files_completed == total_files )
            {
                _timer_task = new TimerTask()
                {
                    /*
                     * (non-Javadoc)
                     * @see java.util.TimerTask#run()
                     */
                    public void run()
                    {
                        showMemory();
                        _timer_task = null;
                    }
                };
                // 10000 ms after the last file completes, memory replaces the file-open panel
                // unless more progress or a busy state cancels the task first.
                _timer.schedule(_timer_task, 10000);
            }
        }
    }
}
