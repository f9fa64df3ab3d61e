package com.dalvinia.swt.async;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/** Class for scheduling SWT updates on the UI thread. */
public class AsyncUpdater implements Runnable {

    /**
     * Synchronized so that concurrent first calls cannot build two separate queues.
     */
    public static synchronized AsyncUpdater getInstance() {
        if(INSTANCE==null) {
            INSTANCE = new AsyncUpdater();
            }
        return INSTANCE;
        }

    //
    // Executes runnable asynchronously on the widget's display
    // unless the widget is disposed.
    //
    public static void asyncIfNotDisposed( Widget w, final Runnable r) {
        // A null widget throws NullPointerException here; only SWT widget-disposed errors are
        // swallowed.
        try { 
            if(w.isDisposed()) {
                return;
                }
            // Disposal is checked again when the runnable runs, because the widget can be disposed
            // while it waits in the display queue.
            w.getDisplay().asyncExec( new NonDisposedRunnableDecorator(w,r) );
            }
        catch(SWTException swe) {
            //
            // Ignore widget disposed exceptions
            //
            if(swe.code!=SWT.ERROR_WIDGET_DISPOSED) { 
                // Any other SWT error still reaches the caller.
                throw swe;
                }
            }
        }

    //
    // Delayed execution of runnable assuming widget isn't disposed
    //
    public static void delayedExecIfNotDisposed(final Widget w, final Duration delay, final Runnable r) {
        // A null widget throws NullPointerException, and a disposed widget drops r without posting
        // anything.
        if(w.isDisposed()) {
            return;
            }
        // Taken before posting so that the time spent waiting in the display queue counts toward
        // the delay.
        final long post_time = System.nanoTime();
        try { 
           //
           // Post execution to display thread to ensure
           // widget not disposed before populating execution
           // timer:
           //
            w.getDisplay().asyncExec (new Runnable() {
                public void run() {
                    // Checked again on the display thread, since the widget may have been disposed
                    // while this was queued.
                    if(w.isDisposed()) {
                        return;
                        }
                   // This is the delay left after the queue wait; e.g. a 500 ms delay with 120 ms
                   // spent queued leaves a 380 ms timer.
                   long delayMs = delay.toMilliSeconds() - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - post_time);
                   if(delayMs<=0) {
                       // The wait has already used up the whole delay, so r runs now without a
                       // timer; e.g. a 500 ms delay with 650 ms queued gives -150.
                       r.run();
                       }
                   else {
                       // Wrapped again because the widget can be disposed before the timer fires.
                       w.getDisplay().timerExec( (int) delayMs,new NonDisposedRunnableDecorator(w,r) );
                       }
                }
            });
            }
        catch(SWTException swe) {
            //
            // Ignore widget disposed exceptions
            //
            if(swe.code!=SWT.ERROR_WIDGET_DISPOSED) { 
                throw swe;
                }
            }
        }

    //
    // Runnable decorator which ensures Runnable will not operate if Widget
    // reference is disposed.
    //
    static class NonDisposedRunnableDecorator implements Runnable {
        NonDisposedRunnableDecorator( Widget w, Runnable r ) {
            // Both operands are always evaluated; if either is null, construction fails with
            // IllegalArgumentException.
            if(w==null|r==null) throw new IllegalArgumentException();
            _widget = w;
            _runner = r;
            }
        public void run() {
            // A disposed widget turns the run into a silent no-op.
            if(!_widget.isDisposed()) {
                _runner.run();
                }
            }
        private final Widget _widget;
        private final Runnable _runner;
        }

    //
    // Execute runnable on current display thread only
    // if not already in display thread:
    //
    public static void displayExec(Runnable r) {
        // No current display means a non-UI thread, so r goes to the default display's queue and
        // its exceptions are not caught here.
        if(Display.getCurrent()==null) {
            Display.getDefault().asyncExec( r );
            }
        else {
            // On the UI thread r runs at once, ahead of anything already queued, and its errors
            // are logged rather than thrown.
            try { r.run(); }
            catch(Throwable t) {
                Debug.log.out("displayExec - " ,t);
                }
            }
        }

    /**
     * Schedules a state update on the display thread to perform the
     * target update.
     *
     * @param target SWT update target
     */
    public void schedule(AsyncUpdateTarget target) {
        // Posts only when rescheduleOnAdd says a new run is needed. If the display is disposed,
        // only the post is skipped and the target stays queued.
        if(rescheduleOnAdd(target) && !_display.isDisposed()) {
            _display.asyncExec(this);
            }
        }

    /**
     * Must be set before the first schedule call; otherwise the first post dereferences a null
     * display.
     */
    public synchronized void setDisplay(Display display) { 
        _display = display;
        }

    public synchronized Display getDisplay() {
        return _display;
        }

    /**
     * Schedules the control tooltip to change on the UI thread.
     *
     * @param control the control to update
     * @param tooltip the tooltip to set
     */
    public void updateTooltip( Control control, String tooltip ) {
        schedule( new TooltipUpdate(control,tooltip) );
        }

    /**
     * Schedules the toolItem tooltip to change on the UI thread.
     *
     * @param item the toolitem to update
     * @param tooltip the tooltip to set
     */
    public void updateTooltip( ToolItem item, String tooltip ) {
        schedule( new TooltipUpdate(item,tooltip) );
        }

    /**
     * Schedules a layout change on the UI thread.
     * @param c composite to layout
     */
    public void layout(Composite c) {
        schedule( new LayoutUpdate(c) );
        }

    /**
     * Composite & control combined layout operation.
     */
    public void layout(Composite c, Control control) {
        schedule( new LayoutUpdate(c,control) );
        }

    /**
     * Schedules the control background colour to update
     * on the UI thread.
     *
     * @param control the control to update
     * @param color the color to set
     */
    public void updateBackground( Control control, Color color ) {
        schedule( new BackgroundColorUpdate(control,color) );
        }

    /**
     * Schedules the control background image to update
     * on the UI thread.
     *
     * @param control the control to update
     * @param image the image to set
     */
    public void updateBackground( Control control, Image image ) {
        schedule( new BackgroundImageUpdate(control,image) );
        }

    /**
     * Schedules the control foreground colour to update
     * on the UI thread.
     *
     * @param control the control to update
     * @param color the color to set
     */
    public void updateForeground( Control control, Color color ) {
        schedule( new ForegroundColorUpdate(control,color) );
        }

    /**
     * Schedules the state update to set the enabled state
     * of the specified control.
     */
    public void updateEnabledState( Control control, boolean enabled ) {
        schedule( new EnabledStateUpdate(control,enabled) );
        }

    /**
     * Schedules the state update to set the enabled state
     * of the specified control.
     */
    public void updateEnabledState( ToolItem toolitem, boolean enabled ) {
        schedule( new EnabledStateUpdate(toolitem,enabled) );
        }

    /**
     * Schedules a state update for the specified label.
     */
    public void updateLabel( Label label, CharSequence text ) {
        schedule( new LabelUpdate(label,text) );
        }

    /**
     * Schedules a state update for the specified label & tooltip.
     */
    public void updateLabel( Label label, CharSequence text, String tooltip) {
        schedule( new LabelUpdate(label,text,tooltip) );
        }

    /**
     * Schedules a state update for the specified label.
     */
    public void updateLabel( Label label, Image image ) {
        schedule( new LabelUpdate(label,image) );
        }

    /**
     * Schedules a state update for the specified label.
     */
    public void updateLabel( Label label, Color color ) {
        schedule( new LabelUpdate(label,color) );
        }

    /**
     * Schedules a state update for the specified Link.
     */
    public void updateLink( Link link, String text ) {
        schedule( new LinkUpdate(link,text) );
        }

    /**
     * Schedules a text control state update.
     */
    public void updateText( Text text_control, String text ) {
        schedule( new TextUpdate(text_control,text) );
        }

    /**
     * Schedules a text control state update.
     */
    public void updateText( Button button, String text ) {
        schedule( new TextUpdate(button,text) );
        }

    /**
     * Schedules a text control state update.
     *
     * @param append whether to append text rather than overwrite 
     */
    public void updateText( Text text_control, String text, boolean append ) {
        schedule( new TextUpdate(text_control,text,append) );
        }    

    /**
     * Schedules a text control state update.
     */
    public void updateText( StyledText text_control, String text ) {
        schedule( new TextUpdate(text_control,text) );
        }    

    /**
     * Schedules a text control state update.
     *
     * @param scroll whether text will cause scroll
     */
    public void updateText( StyledText text_control, String text, boolean scroll ) {
        schedule( new TextUpdate(text_control,text,scroll) );
        }    

    /**
     * Schedules a button state update.
     */
    public void updateButton( Button button, String content_button_title ) {
        schedule( new ButtonUpdate(button,content_button_title) );
        }

    /**
     * Schedules a button state update.
     */
    public void updateButton( Button burron, Image image ) {
        schedule( new ButtonUpdate(burron,image) );
        }

    /**
     * Schedules a combo state update.
     */
    public void updateCombo( Combo combo, String[] entries, int selection ) {
        schedule( new ComboUpdate(combo,entries,selection) );
        }

    /**
     * Schedules a combo selection update.
     */
    public void updateCombo( Combo combo, int selection ) {
        schedule( new ComboUpdate(combo,selection) );
        }

    /**
     * Schedules a progress bar state update.
     */
    public void updateProgress( ProgressBar bar, int complete, int total ) {
        schedule( new ProgressUpdate( bar, complete, total ) );
        }

    /**
     * Schedules a tool bar item state update.
     */
    public void updateToolItem( ToolItem item, String label ) {
        schedule( new ToolItemUpdate(item,label) );
        }

    /**
     * Schedules a tool bar item state update.
     */
    public void updateToolItem( ToolItem item, Image image ) {
        schedule( new ToolItemUpdate(item,image) );
        }

    /**
     * Schedules a tool bar item state update.
     */
    public void updateToolItem( ToolItem item, boolean enabled ) {
        schedule( new ToolItemUpdate(item,enabled) );
        }

    /**
     * Schedules a scroll position update.
     */
    public void scrollToControl( ScrolledComposite scroller, Control control_to_show ) {
        schedule( new ScrollPositionUpdate(scroller,control_to_show) );
        }

    /**
     * Schedules an dialog open update.
     */
    public void openDialog( Dialog dialog ) {
        schedule( new DialogOpenUpdate(dialog) );
        }

    /**
     * Schedules a DetailedError open update
     */
    public void openErrorDialog( DetailedError error ) {
        schedule( new DetailedErrorDialogUpdate(ActiveWindowShellProvider.INSTANCE,error) );
        }

    /**
     * Schedules a DetailedError open update
     * Class-statically asyncs update if reference widget not disposed
     */
    public static void openErrorDialog( Shell shell, DetailedError error ) {
        // Uses the shell's own display rather than _display, and is skipped when the shell is
        // already disposed.
        AsyncUpdater.asyncIfNotDisposed(shell,new DetailedErrorDialogUpdate(new SameShellProvider(shell),error));
        }

    /**
     * Schedules an dialog close update.
     */
    public void closeDialog( Dialog dialog ) {
        schedule( new DialogOpenUpdate(dialog,true) );
        }

    /**
     * Schedules the browser listener to be added.
     */
    public void addBrowserListener( Browser browser, LocationListener listener) {
        schedule( new BrowserUpdate(browser,listener,true) );
        }

    /**
     * Schedules the dispose listener for add/remove.
     */
    public void addDisposeListener( Control control, DisposeListener listener,boolean add) {
        schedule( new DisposeListenerUpdate(control,listener,add) );
        }

    /**
     * Schedules the browser listener to be removed.
     */
    public void removeBrowserListener( Browser browser, LocationListener listener) {
        schedule( new BrowserUpdate(browser,listener,false) );
        }

    /**
     * Schedules the location to be updated in the situated browser.
     */
    public void pushBrowser( Browser browser, String location ) {
        schedule( new BrowserUpdate(browser,location) );
        }

    /**
     * Schedules the table viewer to be updated with the supplied items.
     */
    public void updateTableViewer( TableViewer viewer, Object[] items, boolean remove ) {
        schedule( new TableViewerUpdate(viewer,items,remove) );
        }

    /**
     * Schedules the table viewer to be refreshed.
     */
    public void updateTableViewer( TableViewer viewer, IStructuredContentProvider content_provider,
            ITableLabelProvider label_provider, Object input ) {

        schedule( new TableViewerUpdate(viewer,content_provider,label_provider,input) );
        }

    /**
     * Schedules the tree viewer to be refreshed.
     */
    public void updateTreeViewer( TreeViewer viewer, IStructuredContentProvider content_provider,
            ITableLabelProvider label_provider, Object input ) {

        schedule( new TreeViewerUpdate(viewer,content_provider,label_provider,input) );
        }

    /**
     * Schedules the tree viewer to be updated
     *
     * @param element optional parameter, when non-null, viewer to be refreshed only for parameter element
     */
    public void updateTreeViewer( TreeViewer viewer, Object element ) {
        schedule( new TreeViewerUpdate(viewer,element) );
        }

    /**
     * Schedules the tree viewer selection to be set
     */
    public void selectInTreeViewer( TreeViewer viewer, ISelection selection ) {
        schedule( new TreeViewerUpdate(viewer,selection) );
        }

    /**
     * Schedules the sash weights to be updated
     */
    public void updateSashWeights( SashForm sash, int[] weights ) {
        schedule( new SashFormUpdate(sash,weights) );
        }

    /**
     * Schedules the SashForm to be updated with the passed control
     * maximized.
     */
    public void maximizeSashControl( SashForm sash, Control control ) {
        schedule( new SashFormUpdate(sash,control) );
        }
    
    /**
     * Schedules the SashForm to be updated with the passed control
     * maximized.
     */
    public void maximizeSashControl( LiveSashForm sash, Control control ) {
        schedule( new SashFormUpdate(sash,control) );
        }

    /**
     * Schedules the column manager table column to be shown/hidden
     */
    public void showTableColumn( ColumnManager manager, int column, boolean show ) {
        schedule( new ColumnShowUpdate(manager,column,show) );
        }

    /**
     * Used to update column manager when content or content visiblity
     * changes.  Intended to fire on display thread.
     */
    public void contentChanged( ColumnManager manager ) {
        schedule( new ContentChangedUpdate(manager) );
        }

    /**
     * Schedules activation of supplied shell.
     */
    public void activateShell( Shell shell ) {
        schedule( new ShellUpdate(shell,true) );
        }

    /**
     * Schedules refresh of supplied element in supplied StructuredViewer
     */
    public void refreshViewer( StructuredViewer viewer, Object element, boolean update_labels ) {
        schedule( new ViewerRefreshUpdate(viewer,element,update_labels) );
        }

    /**
     * Schedules display of supplied help id
     */
    public void showHelp( String help_id ) {
        schedule( new HelpUpdate(help_id) );
        }
    
    /**
     * Sets dialog message on the display thread.
     */
    public void setMessage( TitleAreaDialog dialog, String message, int msg_type ) {
        DialogMessageUpdate update = new DialogMessageUpdate(dialog);
        // Configured before scheduling, since once it is queued the update may run on the display
        // thread at any moment.
        update.setMessage(message,msg_type);
        schedule( update );
        }

    public void updateVisibility( Control c, boolean visible ) {
        ControlUpdate cu = new ControlUpdate(c);
        // Set before schedule for the same reason as in setMessage.
        cu.setVisibility(visible);
        schedule(cu);
        }

    public void setViewerInput( Viewer viewer, Object input ) {
        schedule( new ViewerInputUpdate(viewer,input) );
        }

    public void setViewerSelection( Viewer viewer, ISelection selection ) {
        schedule( new ViewerSelectionUpdate(viewer,selection) );
        }

    public void setViewerExpansion( TreeViewer viewer, int level, Object node ) {
        schedule( new ViewerExpansionUpdate(viewer,level,node) );
        }

    public void redraw( Control c ) {
        ControlUpdate cu = new ControlUpdate(c);
        // Flag set before schedule for the same reason as in setMessage.
        cu.performRedraw(true);
        schedule(cu);
        }

    /**
     * Used to open a threaded error view focussed on replayed Http tests
     */
    public void showReplayErrors( HTTPTestCaseReplay replay ) {
        ErrorViewUpdate update = new ErrorViewUpdate(replay);
        schedule( update );
        }

    //
    // Enqueues target & returns flag indicating whether
    // supplied target should schedule update.  Addition of
    // an item to empty update queue indicates display thread
    // will need to be woken.
    //
    private boolean rescheduleOnAdd( AsyncUpdateTarget target ) {
        boolean reschedule;
        synchronized(_updates) {
            // The non-short-circuit & makes the add always happen. isEmpty is read first, so only
            // the add that finds the queue empty asks for a post; a run already pending drains
            // later additions.
            reschedule = _updates.isEmpty() & _updates.add(target);
            long time = System.currentTimeMillis();
            
            //
            // Forces reschedule if no update activity has been
            // seen for FORCE_RESCHEDULE_LATENCY milliseconds:
            //
            if(!reschedule) {
                // Forces a post when nothing has been posted or drained for
                // FORCE_RESCHEDULE_LATENCY ms, so targets left queued without a pending run are
                // not stranded; e.g. last activity at 10000 and an add at 15000 posts again. An
                // extra run only drains whatever is queued.
                reschedule = (time - _reschedule_activity_timestamp >= FORCE_RESCHEDULE_LATENCY);
                }
            if(reschedule) {
                // Records the post time so that further adds within the next 5000 ms do not post
                // again.
                _reschedule_activity_timestamp = time;
                }
            }
        return reschedule;
        }

    /**
     * Returns null once the queue is empty, which ends the run loop.
     */
    private AsyncUpdateTarget getNextTarget() {
        AsyncUpdateTarget target;
        synchronized(_updates) {
            target = _updates.poll();
            if(target!=null) {
                // Each dequeued target counts as activity, so a long drain never triggers forced
                // reposts.
                _reschedule_activity_timestamp = System.currentTimeMillis();
                }
            }
        return target;
        }

    /**
     * Entry point for SWT Runnable Interface.  Do not call directly.
     */
    public void run() {
        if(_debug_updater) {
            // The size is read outside the queue lock, so the logged count is only approximate.
            Debug.log.out("AsyncUpdater.run() - performing " + _updates.size() + " updates");
            }
        AsyncUpdateTarget target;
        // Drains until empty, including targets added during the drain, so one post can cover many
        // updates.
        while((target=getNextTarget() )!= null) {
            try {
                if(_debug_updater) {
                    Debug.log.out("Updating:" + target.toString());
                    }
                target.execute();
                } 
            catch(ThreadDeath td) { 
                // ThreadDeath is rethrown so that stopping the thread still works; all other
                // errors are logged so one failing target does not block the rest.
                throw td;
                }
            catch(Throwable t) {
                Debug.log.out("AsyncUpdater.run() - uncaught exception thrown by update target:",t);
                }
            }
        }

    private static AsyncUpdater INSTANCE;
    private Display _display;
    /**
     * Guarded by its own monitor; every access except the debug size read holds that lock.
     */
    private LinkedList<AsyncUpdateTarget> _updates=new LinkedList<AsyncUpdateTarget>();
    /**
     * Wall-clock ms of the last post or dequeued target; read and written only under the _updates
     * lock.
     */
    private long _reschedule_activity_timestamp=0;
    /**
     * Milliseconds, compared against System.currentTimeMillis() differences.
     */
    private static long FORCE_RESCHEDULE_LATENCY = 5000;

    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
    }
