/*
 * An SWT panel that builds a report through subclass hooks and shows it in a viewer chosen from
 * the `reportViewer` extension point. The toolbar holds back and forward buttons, a section
 * chooser and an options menu. Subclasses supply `generateReport`, `getStartingReportSection` and
 * `editSettings`, and `updateReport` is the call that generates or regenerates the report. The
 * panel registers itself as the GUI event listener of its current report, so generation errors and
 * GUI actions come back here. Errors are filtered against a static set of ignorable exception
 * classes, and at most one error dialog shows at a time. Busy listeners are notified through a
 * `MethodDispatcher` around option and section handling.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.ReportExportDialog;
import com.dalvinia.plugin.wpicore.editors.reports.actions.GuiReportAction;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * This base class handles the report generation and display to the user
 *
 */
public abstract class ReportEditorPanel extends Composite implements SelectionListener, ReportSectionChooserListener,
    ReportGuiEventListener, ReportNavigationListener
{
    public ReportEditorPanel(Composite parent)
    {
        super(parent, SWT.NONE);
        _shell = getShell();
        BorderLayout main_layout = new BorderLayout();
        main_layout.setInsets(5, 5);
        main_layout.setVgap(5);
        setLayout(main_layout);

        // On dispose, the report loses its back-reference to this panel and is deregistered before
        // `_report` is cleared. `deregister` runs first because it reads the report through
        // `getReport()`.
        addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                ReportManager.getInstance().deregister(getReport());
                if (_report != null)
                {
                    _report.setGuiEventListener(null);
                    _report = null;
                }
                _current_section = null;
            }
        });

        // The viewer must exist before `createToolbar` runs, because the toolbar's buttons and
        // section chooser call into `_viewer` and register on it.
        _viewer = createViewer();
        Control viewer_control = _viewer.createControl(this);
        viewer_control.setLayoutData(BorderLayout.CENTER);
        _viewer.addNavigationListener(this);

        Control toolbar_area = createToolbar(this);
        toolbar_area.setLayoutData(BorderLayout.NORTH);
    }

    private Control createToolbar(Composite parent)
    {
        Composite toolbar_area = new Composite(parent, SWT.NONE);
        // Four columns hold one control each: back, forward, the chooser (which takes the spare
        // width) and options.
        GridLayout toolbar_area_layout = new GridLayout(4, false);
        toolbar_area.setLayout(toolbar_area_layout);

        _back_button = new Button(toolbar_area, SWT.PUSH);
        _back_button.setImage(WPImageCache.getInstance().getImage("arrow-gold-left.gif"));
        // Both history buttons start disabled. `navigationChanged` enables them later from the
        // viewer's back and forward state.
        _back_button.setEnabled(false);
        _back_button.setToolTipText(TextFactory.getText("Back"));
        _back_button.addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                public void widgetSelected(SelectionEvent e)
                {
                    _viewer.goBack();
                }
            });

        _forward_button = new Button(toolbar_area, SWT.PUSH);
        _forward_button.setImage(WPImageCache.getInstance().getImage("arrow-gold-right.gif"));
        _forward_button.setEnabled(false);
        _forward_button.setToolTipText(TextFactory.getText("Forward"));
        _forward_button.addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                public void widgetSelected(SelectionEvent e)
                {
                    _viewer.goForward();
                }
            });

        _section_chooser = new ReportSectionChooser(toolbar_area);
        _section_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _section_chooser.addReportSectionChooserListener(this);
        // The chooser also listens to viewer navigation, so its selection follows the back and
        // forward buttons.
        _viewer.addNavigationListener(_section_chooser);

        _options_button = new Button(toolbar_area, SWT.PUSH);
        _options_button.setText(TextFactory.getText("Options"));
        _options_button.setImage(WPImageCache.getInstance().getImage("wrench.gif"));
        // The options button is handled by this panel's own `widgetSelected`, which tells the
        // sources apart by `event.getSource()`.
        _options_button.addSelectionListener(this);

        return toolbar_area;
    }

    private ReportViewer createViewer()
    {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] allElements = registry.getConfigurationElementsFor(
            "com.dalvinia.wpicore", REPORT_VIEWER_EXTENSION_NAME);
        Debug.log.out("ReportEditorPanel.createViewer(): Found " + allElements.length +
            " report viewer extensions");
        for (IConfigurationElement element : allElements)
        {
            Debug.log.out("  Extension: " + element.getAttribute("class") +
                " from " + element.getContributor().getName());
        }

        // The three-argument lookup keeps only extensions whose ID matches the user's configured
        // viewer. If that ID is empty or unknown, the result is empty and the fallback below
        // applies.
        IConfigurationElement[] requested_elements = registry.getConfigurationElementsFor(
            "com.dalvinia.wpicore", REPORT_VIEWER_EXTENSION_NAME, getConfiguredReportViewerId());
        ReportViewer viewer = createCompatibleViewer(requested_elements);
        if (viewer == null)
        {
            // As a fallback, every registered viewer is tried in registry order and the first one
            // that instantiates is used. If none instantiates, the constructor fails with a
            // `RuntimeException`.
            IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.dalvinia.wpicore",
                REPORT_VIEWER_EXTENSION_NAME);
            viewer = createCompatibleViewer(elements);
            if (viewer == null)
            {
                throw new RuntimeException("No compatible report viewers registered");
            }
        }
        return viewer;
    }

    /**
     * Returns the first element whose `class` attribute instantiates as a `ReportViewer`. Each
     * failure is logged to the plugin log and the next element is tried. An empty array gives
     * null.
     */
    private static ReportViewer createCompatibleViewer(IConfigurationElement[] elements)
    {
        for (IConfigurationElement viewconfig : elements)
        {
            try
            {
                return (ReportViewer) viewconfig.createExecutableExtension("class");
            }
            catch (CoreException ce)
            {
                WpiCore.getDefault().getLog().log(ce.getStatus());
            }
            catch (Exception ex)
            {
                WpiCore.getDefault().getLog().log(new Status(Status.WARNING, "com.dalvinia.wpicore",
                    2, "Invalid Report Viewer registered", ex));
            }
        }
        return null;
    }

    public void dispose()
    {
        super.dispose();
        // Clears the report and section references after the widget tree is disposed, then
        // disposes the chooser explicitly.
        _report = null;
        _current_section = null;
        _section_chooser.dispose();
    }

    /**
     * Generate the report
     */
    protected abstract CompoundReport generateReport();

    /**
     * Returns the first section to display
     */
    protected abstract String getStartingReportSection();

    /**
     * Launches a dialog for editing the report settings options.
     *
     * @return returns true if the user selected "ok", else it returns false
     */
    protected abstract boolean editSettings();

    /**
     * Indicates if user settings are configurable for this report
     *
     * @return true if the settings can be edited.
     */
    protected boolean hasSettings()
    {
        // The default is true. A subclass that returns false removes the Settings entry from the
        // options menu.
        return true;
    }

    /**
     * Get the report
     */
    protected Report2 getReport()
    {
        return _report;
    }

    /**
     * Set the report and fill the section chooser with its sections
     */
    protected void fillSectionList(CompoundReport report)
    {
        // This is also where `_report` is assigned, so `updateReport` sets the report through it
        // as well.
        _report = report;
        _section_chooser.addSections(report);
    }

    /**
     * Go to the given section
     */
    protected void gotoSection(ReportSection section)
    {
        // A null section is ignored, so a failed section lookup leaves the current display and
        // `_current_section` unchanged.
        if (section == null)
        {
            return;
        }
        // The chooser is synced first, then the viewer navigates, and `_current_section` is
        // recorded only after both.
        _section_chooser.select(section);
        navigateTo(section);
        _current_section = section;
    }

    protected void navigateTo(ReportSection section)
    {
        _viewer.navigateTo(_report, section);
    }

    /**
     * Get the last report section
     */
    public ReportSection getCurrentSection()
    {
        return _current_section;
    }

    /**
     * Regenerate the report and restore the selected section
     */
    protected void updateReport()
    {
        String selected_section_id;
        // On the first call there is no report, so the subclass's starting section ID is used.
        if (_report == null)
        {
            selected_section_id = getStartingReportSection();
        }
        else
        {
            // The section ID is kept, not the object, because the regenerated report has new
            // section objects. It is found again by ID below. If no section was ever shown, the ID
            // is null and the report's default section is used.
            selected_section_id = (_current_section != null) ? _current_section.getId() : null;
            // Detaching and deregistering the old report stops it from sending errors or GUI
            // actions to this panel once it is replaced.
            _report.setGuiEventListener(null);
            ReportManager.getInstance().deregister(_report);
        }

        _report = generateReport();
        _report.setGuiEventListener(this);
        fillSectionList(_report);

        // schedule the display change and reset to that section here.
        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
        {
            public void execute()
            {
                if (selected_section_id != null)
                {
                    gotoSection(_report.getRootSection().getSection(selected_section_id));
                }
                else
                {
                    gotoSection(_report.getDefaultSection());
                }
            }
        });
    }

    /**
     * Report Section Chooser listener - called when the user changes the selected section
     */
    public void reportSectionChosen(ReportSection section, ArrayList<Object> visible_sections)
    {
        // Visibility is applied first. Even when the same section is chosen again, a change in
        // visible sections still triggers a redraw through `gotoSection`.
        boolean visibility_changed = _report.setSectionsVisible(visible_sections);
        if ((section != _current_section) || visibility_changed)
        {
            gotoSection(section);
        }
    }


    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(SelectionEvent)
     */
    public void widgetSelected(SelectionEvent event)
    {
        // Busy listeners see true here and false at the end of the method, bracketing the section
        // change or the menu construction.
        _listener.busyStatusChanged(this, true);

        if (event.getSource() == _section_chooser)
        {
            gotoSection(_section_chooser.getSelectedSection());
        }
        else if (event.getSource() == _options_button)
        {
            // need a context menu for the options
            Menu menu = new Menu(_options_button);

            // Print and save are offered only when the viewer implements `ReportViewer2`, because
            // those calls exist only on that type.
            if (_viewer instanceof ReportViewer2)
            {
                createMenuItem(menu, "ReportEditorPanel.button.print", "print.gif", new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        ((ReportViewer2) _viewer).printReport();
                    }
                });

                createMenuItem(menu, "ReportEditorPanel.button.save", "save.png", new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        ((ReportViewer2) _viewer).saveReport();
                    }
                });
            }

            createMenuItem(menu, "ReportEditorPanel.button.export", "tree_expand.gif", new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                     // The export dialog receives the current `_report`, so it exports whatever
                     // the last `updateReport` produced.
                     ReportExportDialog dlg = new ReportExportDialog(getShell(), _report);
                     dlg.open();
                }
            });

            if (hasSettings())
            {
                createMenuItem(menu, "ReportEditorPanel.button.settings", "16x16/properties.png", new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // get the settings changed by the user,
                        // and reset the new report with the current section
                        boolean edited = editSettings();
                        if (edited)
                        {
                            // A true return from `editSettings` regenerates the report.
                            // `updateReport` then schedules the restore of the section ID, and
                            // `navigateTo` immediately shows the previous `_current_section`
                            // against the new report.
                            updateReport();
                            navigateTo(_current_section);
                        }
                    }
                });
            }

            // popup my custom menu for printing and other supported settings
            menu.setVisible(true);
        }
        _listener.busyStatusChanged(this, false);
    }

    private void createMenuItem(Menu menu, String label_key, String icon_key, SelectionListener listener)
    {
        // The label and the image are both looked up by key, through `TextFactory` and
        // `WPImageCache`.
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(TextFactory.getText(label_key));
        item.setImage(WPImageCache.getInstance().getImage(icon_key));
        item.addSelectionListener(listener);
    }


    /**
     * Handles a report generation error and displays a message (as necessary)
     * to the user.
     *
     * @param report the report where the error ocurred.
     * @param error the error that occurred.
     */
    public boolean reportGenerationError(Report2 report, Throwable error)
    {
        // Returns false when the error is ignorable or a dialog is already open, and true once a
        // dialog has been scheduled. The set is read under its own lock because
        // `registerIgnorableException` can add to it at any time.
        boolean ignorable;
        synchronized (IGNORABLE_EXCEPTIONS)
        {
            ignorable = IGNORABLE_EXCEPTIONS.isAnyCauseOf(error);
        }

        // Ignorable errors are logged only when `_debug_status` is on. All other errors are always
        // logged.
        if (_debug_status || !ignorable)
        {
            // include a debugging stack-trace so we can see this happened.
            Debug.log.out("LoadtestReportEditorPanelTest.reportGenerationError()", error);
        }

        if (ignorable)
        {
            return false;
        }

        // Don't allow another report generation error dialog until this one is closed
        if (!_error_dialog_open.compareAndSet(false, true))
        {
            return false;
        }

        // Display a user-level exception with an explanation to users
        String[] solutions = DetailedErrorFactory.getCommonSolutions(error);
        // When `DetailedErrorFactory` offers no solutions, a local list is built. An `IOException`
        // gets the I/O hint followed by the generic hint, giving two entries, and any other error
        // gets only the generic hint.
        if (solutions == null)
        {
            ArrayList<String> solns = new ArrayList<String>(2);
            if (error instanceof IOException)
            {
                solns.add(TextFactory.getText("ReportEditorPanel2.gen_error_io.solution"));
            }
            solns.add(TextFactory.getText("ReportEditorPanel2.gen_error.solution"));
            solutions = solns.toArray(new String[solns.size()]);
        }

        String title = TextFactory.getText("Error");
        String short_description = TextFactory.getText("ReportEditorPanel2.gen_error.short_desc");
        String long_description = TextFactory.getText("ReportEditorPanel2.gen_error.long_desc");
        String detail;
        // A `RuntimeException` is shown with generic detail text. Any other error shows its
        // `toString()`.
        if (error instanceof RuntimeException)
        {
            detail = TextFactory.getText("ReportEditorPanel2.gen_error.detail");
        }
        else
        {
            detail = error.toString();
        }

        final DetailedError detail_error = new DetailedError(title, short_description, long_description, detail, solutions);
        // The dialog runs through `asyncIfNotDisposed`, so a panel disposed in the meantime shows
        // nothing.
        AsyncUpdater.asyncIfNotDisposed(this, new Runnable()
        {
            public void run()
            {
                // stop any navigation in progress
                if (_viewer != null)
                {
                    // Navigation is stopped before the dialog opens, and the shell is activated so
                    // the blocking dialog appears in front.
                    _viewer.stopNavigation();
                }

                // force focus to the shell
                _shell.forceActive();

                DetailedErrorDialog dialog = new DetailedErrorDialog(_shell, detail_error);
                dialog.setBlockOnOpen(true);
                dialog.open();
                // The flag is cleared only after the blocking `open()` returns, which allows the
                // next error to show a dialog.
                _error_dialog_open.set(false);
            }
        });

        return true;
    }

    /**
     * Used by reports for GUI action processing.
     *
     * @param action a GUI action that an object needs to be executed from the GUI.
     *
     * @return the result of executing the action
     */
    public ReportDispatchResult handleGuiAction(GuiPassthroughAction action)
    {
        // The report's passthrough action is wrapped in a `GuiReportAction` and executed with this
        // panel as its context. The result is returned unchanged.
        GuiReportAction gui_action = GuiReportAction.createAction(action);
        return gui_action.execute(this);
    }

    /**
     * Display the Report Section Chooser help bubble if popup help is enabled
     */
    public void showSectionChooserHelpBubble()
    {
        // The chooser's help bubble is shown only when help bubbles are enabled in
        // `SystemProperties`.
        if (SystemProperties.getInstance().isShowHelpBubblesEnabled())
        {
            _section_chooser.showHelpBubble();
        }
    }

    /**
     * Add a busy listener
     */
    public void addBusyListener(BusyListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    /**
     * Remove a busy listener
     */
    public void removeBusyListener(BusyListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Listeners added through `addBusyListener` become targets of this dispatcher. `_listener` is
     * the `BusyListener` obtained from it, and `widgetSelected` calls `busyStatusChanged` through
     * it.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(BusyListener.class);
    protected BusyListener _listener = (BusyListener) MethodDispatcher.getImplementation(_listener_manger);
    private ReportSectionChooser _section_chooser;
    private Button _options_button;
    private Shell _shell;
    private ReportViewer _viewer;
    private Button _back_button;
    private Button _forward_button;
    /**
     * `_report` holds the report currently shown and registered with this panel. It is null before
     * the first `updateReport` and after dispose.
     */
    protected CompoundReport _report;
    protected ReportSection _current_section;

    public void helpRequested(String help_id)
    {
        // launch the help panel asynchronously
        AsyncUpdater.getInstance().showHelp(help_id);
    }

    /**
     * Set while an error dialog is scheduled or open. It is atomic because `reportGenerationError`
     * uses `compareAndSet` so that concurrent errors open at most one dialog.
     */
    private final AtomicBoolean _error_dialog_open = new AtomicBoolean(false);

    /**
     * Read once when the class loads. When true, ignorable generation errors are logged as well.
     */
    public static boolean _debug_status = DebugProperties.getDebugState("ReportEditorPanel.status");
    protected static final String PROP_SELECTED_SECTION = ".#.selected_section";

    /**
     * This extension point identifier is used to obtain the list of loaded report viewers
     * for WPIC.
     */
    public static final String REPORT_VIEWER_EXTENSION_NAME = "reportViewer";

    private static Preferences getReportViewerConfigurationPreferences()
    {
        return WpiCore.getDefault().getPluginPreferences();
    }

    /**
     * Obtain the report viewer explicitly selected by the user.
     *
     * @return the ID of the report viewer selected by the user or an empty string if the user
     * has not made a selection.
     */
    public static String getConfiguredReportViewerId()
    {
        // Reads the `reportViewer` key from the plugin preferences. `createViewer` uses the result
        // to pick the preferred viewer extension.
        return getReportViewerConfigurationPreferences().getString("reportViewer");
    }

    /**
     * Adds a class to the shared ignorable set under the same lock that `reportGenerationError`
     * reads it with.
     */
    public static void registerIgnorableException(Class <? extends Throwable> ex)
    {
        synchronized (IGNORABLE_EXCEPTIONS)
        {
            IGNORABLE_EXCEPTIONS.add(ex);
        }
    }

    private static final ClassSet<Throwable> IGNORABLE_EXCEPTIONS = new ClassSet<Throwable>();

    /**
     * The set is seeded with the two interruption types, so an interrupted generation produces no
     * error dialog.
     */
    static
    {
        IGNORABLE_EXCEPTIONS.add(InterruptedException.class);
        IGNORABLE_EXCEPTIONS.add(InterruptedIOException.class);
    }

    /**
     * @see com.dalvinia.plugin.wpicore.editors.reports.ReportNavigationListener#navigationChanged(com.dalvinia.report.builder.ReportSection)
     */
    public void navigationChanged(ReportSection section)
    {
       // The section argument is not used. Button state comes only from the viewer's back and
       // forward availability.
       _back_button.setEnabled(_viewer.isBackEnabled());
       _forward_button.setEnabled(_viewer.isForwardEnabled());
    }

}
