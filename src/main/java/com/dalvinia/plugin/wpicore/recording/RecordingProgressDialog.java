/*
 * Shows a small borderless, always-on-top SWT window while a recording runs. It has a red
 * draggable header with a blinking dot, the testcase name and page count and the elapsed time,
 * then Stop and New Page buttons, and a status bar that switches between active and stalled. Each
 * constructor gathers the recorder, its connection monitor, the browser and the current testcase
 * and repository, picks a poll runnable and builds the shell. open() then shows it and starts
 * three display timers. When the poll runnable sees recording has ended, it closes the shell and
 * either shows a failure dialog or concludes the recording; the shell's dispose listener frees the
 * colors and images.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.RecordingHealth;
import com.webperfcenter.trainer.recorder.iConnectionMonitor;
import com.webperfcenter.trainer.recorder.iRecorder;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.InputStream;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Each instance owns one shell plus the colors and images it creates for it; those live until the
 * shell is disposed.
 */
public class RecordingProgressDialog {
	// Layout constants
	private static final int DIALOG_WIDTH = 250;
	private static final int HEADER_HEIGHT = 40;
	private static final int BUTTON_AREA_HEIGHT = 60;
	private static final int STATUS_BAR_HEIGHT = 24;
	
	// Colors
	private static final RGB HEADER_COLOR_RGB = new RGB(220, 53, 69); // #dc3545 (Stop button red)
	private static final RGB STATUS_OK_RGB = new RGB(232, 245, 233); // #e8f5e9
	private static final RGB STATUS_STALLED_RGB = new RGB(255, 248, 230); // #fff8e6
	
	/**
	 * Delay between poll-runnable runs. The runnable re-arms itself with this delay while
	 * recording, so a stop is noticed within about 100 ms.
	 */
	private static final int POLL_RATE_MILLISECONDS = 100; // 10 Hz poll rate
	/**
	 * Each pulse toggles the dot, so it is shown for 500 ms and hidden for 500 ms, one full blink
	 * per second.
	 */
	private static final int PULSE_RATE_MILLISECONDS = 500; // 2 Hz pulse rate
	
	// UI resources
	private Color headerColor;
	/**
	 * The colors are created in createShell and the images in loadIcons. An image stays null when
	 * its resource is missing, and the widgets then fall back to text or no image.
	 */
	private Color statusOkColor;
	private Color statusStalledColor;
	private Image recordingDotImage;
	private Image stopWhiteImage;
	private Image newPageImage;
	private Image statusOkImage;
	private Image statusStalledImage;
	
	// SWT components	
	private org.eclipse.swt.widgets.Shell _shell;
	private Canvas recordingDotCanvas;
	private Label statsLabel;
	private Label timerLabel;
	private Label statusLabel;
	private Composite statusBar;
	
	// Recording dot blink state and elapsed time start
	private boolean pulseVisible = true;
	/**
	 * Set in the constructor, not in open(), so the shown time counts from when the dialog is
	 * built.
	 */
	private long recordingStartTime;
	
	// Business logic
	private iRecorder _recorder;
	private iConnectionMonitor _monitor;
	private Browser _browser;
	/**
	 * Stays null if neither recorder has a testcase; the stats label and concludeRecording then do
	 * nothing with it.
	 */
	private ITestcase _testcase;
	private Repository _repository;
	
	/**
	 * Both confirmation URLs are null in the real-browser constructor, and VirtualRecordingTimer
	 * checks for null before reading them.
	 */
	private final UrlIntercept _proxy_confirmation_url;
	private final UrlIntercept _browser_confirmation_url;
	
	// Timer runnables
	private Runnable _timer_call;
	private Runnable pulseRunnable;
	private Runnable timerUpdateRunnable;

	/**
	 * Proxy-mode constructor; the poll runnable it sets up also tracks hits on the two
	 * confirmation URLs and logs usage when recording stops.
	 */
	public RecordingProgressDialog(iRecorder recorder, Browser browser, UrlIntercept proxy_confirmation_url, UrlIntercept browser_confirmation_url) {
		_recorder = recorder;
		_timer_call = new VirtualRecordingTimer();
		_proxy_confirmation_url = proxy_confirmation_url;
		_browser_confirmation_url = browser_confirmation_url;
		_browser = browser;
		_monitor = recorder.getMonitor();
		
		// With no browser path, both proxy-check health flags are added to the shared Recorder
		// before recording starts. These are the same flags the poll runnable adds once the
		// confirmation URLs have been hit.
		if (_browser.getPath() == null) {
			Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE);
			Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE);
		}
		
		// Takes the testcase and repository from Recorder first and falls back to
		// RealBrowserRecorder for both together, so the repository always comes from the same
		// source as the testcase.
		_testcase = Recorder.getInstance().getCurrentTestcase();
		_repository = Recorder.getInstance().getRepository();
		
		if (_testcase == null) {
			_testcase = RealBrowserRecorder.getInstance().getTestcase();
			_repository = RealBrowserRecorder.getInstance().getRepository();
		}
		
		recordingStartTime = System.currentTimeMillis();
		
		// Builds and positions the shell without showing it; open() shows it.
		createShell();
	}
	
	// Alternate constructor for real browser recording mode (no confirmation URLs)
	public RecordingProgressDialog(iRecorder recorder, Browser browser) {
		_recorder = recorder;
		// The real-browser runnable does no usage logging and reads recording health from the
		// Recorder singleton.
		_timer_call = new RealBrowserRecordingTimer();
		_monitor = recorder.getMonitor();
		_proxy_confirmation_url = null;
		_browser_confirmation_url = null;
		_browser = browser;
		
		_testcase = Recorder.getInstance().getCurrentTestcase();
		_repository = Recorder.getInstance().getRepository();
		
		if (_testcase == null) {
			_testcase = RealBrowserRecorder.getInstance().getTestcase();
			_repository = RealBrowserRecorder.getInstance().getRepository();
		}
		
		recordingStartTime = System.currentTimeMillis();
		
		createShell();
	}
	
	/**
	 * The colors and icons must exist before the sections are built, because the sections read
	 * them. The shell is packed before it is positioned, because getStartingPoint centers the
	 * window using its packed size.
	 */
	private void createShell() {
		Display display = Display.getDefault();
		
		// Create colors
		headerColor = new Color(display, HEADER_COLOR_RGB);
		statusOkColor = new Color(display, STATUS_OK_RGB);
		statusStalledColor = new Color(display, STATUS_STALLED_RGB);
		
		// Load icons
		loadIcons();
		
		// Create shell (no title bar)
		_shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
		_shell.setLayout(new FillLayout());
		
		// Main container
		Composite mainContainer = new Composite(_shell, SWT.BORDER);
		// Zero margins and spacing stack the header, buttons and status bar flush against each
		// other.
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		mainLayout.verticalSpacing = 0;
		mainContainer.setLayout(mainLayout);
		
		// Header section (red)
		createHeaderSection(mainContainer);
		
		// Button section (white with stop and new page buttons)
		createButtonSection(mainContainer);
		
		// Status bar (green or yellow)
		createStatusBar(mainContainer);
		
		// Add dispose listener
		_shell.addDisposeListener(e -> disposeResources());
		
		// Pack and position the shell
		_shell.pack();
		// Must come after pack(); getStartingPoint reads _shell.getSize() to center the window.
		_shell.setLocation(getStartingPoint());
		
	}
	
	/**
	 * Three columns hold the dot, the stats and the timer. Drag listeners go on the header and
	 * both labels but not on the dot canvas, so pressing on the dot does not move the window.
	 */
	private void createHeaderSection(Composite parent) {
		Composite header = new Composite(parent, SWT.NONE);
		header.setBackground(headerColor);
		GridData headerData = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerData.widthHint = DIALOG_WIDTH;
		headerData.heightHint = HEADER_HEIGHT;
		header.setLayoutData(headerData);
		
		GridLayout headerLayout = new GridLayout(3, false);
		headerLayout.marginWidth = 8;
		headerLayout.marginHeight = 8;
		headerLayout.horizontalSpacing = 8;
		header.setLayout(headerLayout);
		
		// Add mouse drag functionality to header
		addShellDragListener(header);
		
		// Recording dot (blinking)
		recordingDotCanvas = new Canvas(header, SWT.NONE);
		recordingDotCanvas.setBackground(headerColor);
		GridData dotData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
		dotData.widthHint = 16;
		dotData.heightHint = 16;
		recordingDotCanvas.setLayoutData(dotData);
		// When pulseVisible is false nothing is drawn and the header color shows through, which
		// produces the blink.
		recordingDotCanvas.addPaintListener(e -> {
			if (pulseVisible && recordingDotImage != null) {
				e.gc.drawImage(recordingDotImage, 0, 0);
			}
		});
		
		// Testcase stats label
		statsLabel = new Label(header, SWT.NONE);
		statsLabel.setBackground(headerColor);
		statsLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		statsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// The text is posted with asyncExec, so the label stays empty until the event loop runs
		// that task.
		updateStatsLabel();
		addShellDragListener(statsLabel);
		
		// Timer label
		timerLabel = new Label(header, SWT.NONE);
		timerLabel.setBackground(headerColor);
		timerLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		timerLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true));
		// Uses the same m:ss form as updateTimer and is kept until the first one-second update.
		timerLabel.setText("0:00");
		addShellDragListener(timerLabel);
	}
	
	private void createButtonSection(Composite parent) {
		Composite buttonArea = new Composite(parent, SWT.NONE);
		buttonArea.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		GridData buttonData = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonData.heightHint = BUTTON_AREA_HEIGHT;
		buttonArea.setLayoutData(buttonData);
		
		// Two equal-width columns, so Stop and New Page get the same width.
		GridLayout buttonLayout = new GridLayout(2, true);
		buttonLayout.marginWidth = 12;
		buttonLayout.marginHeight = 12;
		buttonLayout.horizontalSpacing = 8;
		buttonArea.setLayout(buttonLayout);
		
		// Stop button
		Button stopButton = new Button(buttonArea, SWT.PUSH | SWT.FLAT);
		stopButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		
		if (stopWhiteImage != null) {
			stopButton.setImage(stopWhiteImage);
		} else {
			stopButton.setText("Stop");
		}
		
		stopButton.setBackground(headerColor);		
		stopButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only asks the recording to stop; this window closes later, when the poll
				// runnable sees getRecording() return false.
				StopAction.doStop();
			}
		});
		
		// New Page button
		Button newPageButton = new Button(buttonArea, SWT.PUSH | SWT.FLAT);
		newPageButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		
		if (newPageImage != null) {
			newPageButton.setImage(newPageImage);
		} else {
			newPageButton.setText("New Page");
		}
		
		newPageButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Goes to the Recorder singleton, not to _recorder, in both modes.
				Recorder.getInstance().forceNewPage();
			}
		});
	}
	
	/**
	 * Starts in the active state. Later status changes recolor only the bar and the text label.
	 */
	private void createStatusBar(Composite parent) {
		statusBar = new Composite(parent, SWT.NONE);
		statusBar.setBackground(statusOkColor);
		GridData statusData = new GridData(SWT.FILL, SWT.FILL, true, false);
		statusData.heightHint = STATUS_BAR_HEIGHT;
		statusBar.setLayoutData(statusData);
		
		GridLayout statusLayout = new GridLayout(2, false);
		statusLayout.marginWidth = 8;
		statusLayout.marginHeight = 4;
		statusLayout.horizontalSpacing = 6;
		statusBar.setLayout(statusLayout);
		
		// Status icon (using provided icons)
		Label statusIcon = new Label(statusBar, SWT.NONE);
		statusIcon.setBackground(statusOkColor);
		statusIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
		
		if (statusOkImage != null) {
			statusIcon.setImage(statusOkImage);
		}
		
		// Status text
		statusLabel = new Label(statusBar, SWT.NONE);
		statusLabel.setBackground(statusOkColor);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		statusLabel.setText("Recording active");
	}
	
	/**
	 * Each icon loads on its own, and loadImage catches its own errors and returns null, so one
	 * missing icon does not stop the others.
	 */
	private void loadIcons() {
		try {
			ClassLoader loader = getClass().getClassLoader();
			Display display = Display.getDefault();
			
			recordingDotImage = loadImage(loader, "icons/recording/16/recording-dot.png", display);
			stopWhiteImage = loadImage(loader, "icons/recording/16/stop-white.png", display);
			newPageImage = loadImage(loader, "icons/recording/16/new-page.png", display);
			statusOkImage = loadImage(loader, "icons/recording/16/status-ok.png", display);
			statusStalledImage = loadImage(loader, "icons/recording/16/status-stalled.png", display);
			
		} catch (Exception e) {
			System.err.println("RecordingProgressDialog: Failed to load icons: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The path is looked up from the root of the class loader. Returns null when the resource is
	 * absent or cannot be read as an image.
	 */
	private Image loadImage(ClassLoader loader, String path, Display display) {
		try {
			InputStream stream = loader.getResourceAsStream(path);
			if (stream != null) {
				Image image = new Image(display, stream);
				stream.close();
				return image;
			} else {
				System.err.println("RecordingProgressDialog: Icon not found: " + path);
			}
		} catch (Exception e) {
			System.err.println("RecordingProgressDialog: Error loading " + path + ": " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Builds text such as "Login (1 page)" or "Login (3 pages)"; a count of 0 also takes the
	 * plural. Disposal is checked again inside the async task because the shell can close before
	 * the task runs. Called once at build time and then every second.
	 */
	private void updateStatsLabel() {
		if (_testcase != null && !statsLabel.isDisposed()) {
			Display.getDefault().asyncExec(() -> {
				if (!statsLabel.isDisposed()) {
					int pageCount = _testcase.getNumberPages();
					
					String stats = _testcase.getName() + " (" + pageCount + " page" + (pageCount != 1 ? "s" : "") + ")";
					statsLabel.setText(stats);
				}
			});
		}
	}
	
	/**
	 * Runs on every poll, including the last one after the shell has closed; the early return
	 * covers that case, and the async task checks disposal again before touching widgets.
	 */
	private void updateStatusBar(boolean isStalled) {
		if (statusBar.isDisposed() || statusLabel.isDisposed()) {
			return;
		}
		
		Display.getDefault().asyncExec(() -> {
			if (!statusBar.isDisposed() && !statusLabel.isDisposed()) {
				if (isStalled) {
					statusBar.setBackground(statusStalledColor);
					statusLabel.setBackground(statusStalledColor);
					statusLabel.setText("Recording stalled");
				} else {
					statusBar.setBackground(statusOkColor);
					statusLabel.setBackground(statusOkColor);
					statusLabel.setText("Recording active");
				}
			}
		});
	}
	
	/**
	 * The saved position is reused only if that top-left point lies inside the chosen monitor's
	 * bounds. Otherwise the window is centered: on a monitor at 0,0 sized 1920x1080, a 250x130
	 * window goes to (960-125, 540-65) = (835, 475).
	 */
	private Point getStartingPoint() {
		Point p = new Point(SystemProperties.getInstance().getRecordingProgressDialogPositionX(), SystemProperties.getInstance().getRecordingProgressDialogPositionY());
		
		Monitor appMonitor = getAppMonitor();
		if (appMonitor.getBounds().contains(p)) {
			return p;
		}
		
		Rectangle r = appMonitor.getBounds();
		p = new Point(r.x + (r.width / 2), r.y + (r.height / 2));
		p.x -= _shell.getSize().x / 2;
		p.y -= _shell.getSize().y / 2;
		
		return p;
	}
	
	/**
	 * Picks the monitor that holds the center of the active workbench window. If no monitor holds
	 * it, or any call throws (for example, when there is no active window), the primary monitor is
	 * used.
	 */
	private Monitor getAppMonitor() {
		try {
			Shell appShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Rectangle appRect = appShell.getBounds();
			Point appCenter = new Point(appRect.x + (appRect.width / 2), appRect.y + (appRect.height / 2));
			
			for (Monitor m : _shell.getDisplay().getMonitors()) {
				if (m.getBounds().contains(appCenter)) {
					return m;
				}
			}
		} catch (Exception e) {
			// fall back to the primary monitor
		}
		
		return _shell.getDisplay().getPrimaryMonitor();
	}
	
	/**
	 * A press with button 1 stores the pointer offset within the control. Each move with button 1
	 * held then places the shell at the pointer's display point minus that offset, so the window
	 * follows the pointer instead of jumping its corner to it.
	 */
	private void addShellDragListener(Control control) {
		Listener listener = new Listener() {
			// Each control gets its own listener instance, so offsets recorded on different
			// controls never mix.
			int startX, startY;
			
			@Override
			public void handleEvent(Event e) {
				if (e.type == SWT.MouseDown && e.button == 1) {
					startX = e.x;
					startY = e.y;
				}
				
				if (e.type == SWT.MouseMove && (e.stateMask & SWT.BUTTON1) != 0) {
					Point p = control.getShell().toDisplay(e.x, e.y);
					p.x -= startX;
					p.y -= startY;
					// The position is saved on every move event, and getStartingPoint reads it
					// back the next time a dialog is built.
					control.getShell().setLocation(p);
					
					// Save location to preferences
					SystemProperties.getInstance().setRecordingProgressDialogPosition(p.x, p.y);
				}
			}
		};
		
		control.addListener(SWT.MouseDown, listener);
		control.addListener(SWT.MouseMove, listener);
	}
	
	/**
	 * Call once after construction. It starts the poll, pulse and clock runnables; the pulse and
	 * clock ones stop re-arming once the shell is disposed or recording has ended.
	 */
	public void open() {
		_shell.open();
		
		// Start the timer for checking recording status
		_shell.getDisplay().timerExec(POLL_RATE_MILLISECONDS, _timer_call);
		
		// Start the pulse animation for recording dot
		pulseRunnable = new Runnable() {
			public void run() {
				// The same test ends the blinking: once it fails the runnable does not schedule
				// itself again.
				if (!_shell.isDisposed() && _recorder.getRecording()) {
					pulseVisible = !pulseVisible;
					if (!recordingDotCanvas.isDisposed()) {
						recordingDotCanvas.redraw();
					}
					_shell.getDisplay().timerExec(PULSE_RATE_MILLISECONDS, this);
				}
			}
		};
		_shell.getDisplay().timerExec(PULSE_RATE_MILLISECONDS, pulseRunnable);
		
		// Start timer update (updates every second)
		timerUpdateRunnable = new Runnable() {
			public void run() {
				if (!_shell.isDisposed() && _recorder.getRecording()) {
					updateTimer();
					// Refreshes the page count every second, so pages recorded during the session
					// show up in the header.
					updateStatsLabel();
					_shell.getDisplay().timerExec(1000, this);
				}
			}
		};
		_shell.getDisplay().timerExec(1000, timerUpdateRunnable);
	}
	
	/**
	 * Formats whole elapsed seconds as m:ss. For example, 125 s becomes 2:05, and minutes are not
	 * wrapped into hours, so 3725 s becomes 62:05.
	 */
	private void updateTimer() {
		if (timerLabel.isDisposed()) {
			return;
		}
		
		long elapsed = (System.currentTimeMillis() - recordingStartTime) / 1000; // seconds
		int minutes = (int)(elapsed / 60);
		int seconds = (int)(elapsed % 60);
		
		String timeText = minutes + ":" + String.format("%02d", seconds);
		
		Display.getDefault().asyncExec(() -> {
			if (!timerLabel.isDisposed()) {
				timerLabel.setText(timeText);
			}
		});
	}
	
	/**
	 * Runs from the shell's dispose listener. The null checks cover images that failed to load.
	 */
	private void disposeResources() {
		// Dispose colors
		if (headerColor != null && !headerColor.isDisposed()) {
			headerColor.dispose();
		}
		if (statusOkColor != null && !statusOkColor.isDisposed()) {
			statusOkColor.dispose();
		}
		if (statusStalledColor != null && !statusStalledColor.isDisposed()) {
			statusStalledColor.dispose();
		}
		
		// Dispose images
		if (recordingDotImage != null && !recordingDotImage.isDisposed()) {
			recordingDotImage.dispose();
		}
		if (stopWhiteImage != null && !stopWhiteImage.isDisposed()) {
			stopWhiteImage.dispose();
		}
		if (newPageImage != null && !newPageImage.isDisposed()) {
			newPageImage.dispose();
		}
		if (statusOkImage != null && !statusOkImage.isDisposed()) {
			statusOkImage.dispose();
		}
		if (statusStalledImage != null && !statusStalledImage.isDisposed()) {
			statusStalledImage.dispose();
		}
	}
	
	/**
	 * Packs the testcase editor's columns. It opens the configuration wizard only when the
	 * testcase is in the repository's testcase list or browser testcase list, and only for an
	 * HTTPTestCase. A null repository leaves showdialogs false.
	 */
	private void concludeRecording() {
		System.out.println("DEBUG RecordingProgressDialog.concludeRecording: Called with _testcase=" + _testcase + ", _repository=" + _repository);
		
		if (_testcase != null) {
			// Pack editor columns
			EditorManager.getInstance().packTestcaseEditorColumns(_testcase);
			
			// Check if testcase is in repository
			boolean showdialogs = (_repository != null &&
					(_repository.getTestcaseList().contains(_testcase) ||
							_repository.getBrowserTestcaseList().contains(_testcase)));
			
			System.out.println("DEBUG RecordingProgressDialog.concludeRecording: showdialogs=" + showdialogs);

			if (showdialogs) {
				// Open configuration wizard (if HTTPTestCase)
				if (_testcase instanceof HTTPTestCase) {
					System.out.println("DEBUG RecordingProgressDialog.concludeRecording: Opening configuration wizard for HTTPTestCase");
					IShellProvider sheller = PlatformUI.getWorkbench().getModalDialogShellProvider();
					final Dialog configure_dialog = OpenConfigurationWizardAction.createWizard(
							new TestcaseSelection((HTTPTestCase) _testcase, _repository, null), sheller);
					// Blocking open makes open() return only after the wizard closes; this runs
					// inside the poll runnable on the display thread.
					configure_dialog.setBlockOnOpen(true);
					configure_dialog.open();
					System.out.println("DEBUG RecordingProgressDialog.concludeRecording: Configuration wizard closed");
				} else {
					System.out.println("DEBUG RecordingProgressDialog.concludeRecording: _testcase is not HTTPTestCase, it's " + _testcase.getClass().getName());
				}
			}
		}
	}
		
	/**
	 * Proxy-mode poll. It re-arms while recording. On the first run that finds recording stopped,
	 * it closes the shell, logs proxy usage and then shows the failure dialog or concludes. It
	 * then updates health flags and the status bar on every run, the last one included.
	 */
	private class VirtualRecordingTimer implements Runnable {
		@Override
		public void run() {
			if (_recorder.getRecording()) {
				_shell.getDisplay().timerExec(POLL_RATE_MILLISECONDS, _timer_call);
			} else {
				System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: Recording stopped, closing shell");
				// Closing disposes the widgets; the status update at the end of this same run then
				// returns at its disposal check.
				_shell.close();
				
				/*
				 * Mark usage
				 */
				if (_proxy_confirmation_url != null) {
					// A usage count above zero counts as a successful proxy hit. Example: with a
					// count of 0 and BROWSER_REQUESTED_PROXY_CHECK_PAGE set (which the constructor
					// does when the browser path is null), the run logs "failed-proxy-hit" and
					// then "failed-proxy-hit-all-but-first-hit-successful".
					if (_proxy_confirmation_url.getUsageCount() > 0) {
						UsageLoggingManager.getInstance().getSessionLog().addListItem(
								"successful-proxy-hit",
								_browser.getClass().toString());
						
						// This check reads the Recorder singleton's health info, while the
						// failed-hit branch below reads _recorder's.
						if (!Recorder.getInstance().getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED)) {
							UsageLoggingManager.getInstance().getSessionLog().addListItem(
									"successful-proxy-hit-but-no-observed-traffic",
									_browser.getClass().toString());
						}
					} else {
						UsageLoggingManager.getInstance().getSessionLog().addListItem(
								"failed-proxy-hit",
								_browser.getClass().toString());
						
						if (_recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE)) {
							UsageLoggingManager.getInstance().getSessionLog().addListItem(
									"failed-proxy-hit-all-but-first-hit-successful",
									_browser.getClass().toString());
						} else if (_recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED)) {
							UsageLoggingManager.getInstance().getSessionLog().addListItem(
									"failed-proxy-hit-but-observed-traffic",
									_browser.getClass().toString());
						}
					}
				}
				
				System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: recordingWasHealthy=" + _recorder.getRecordingHealthInfo().recordingWasHealthy());
				System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: _testcase.getNumberPages()=" + (_testcase != null ? _testcase.getNumberPages() : "null"));
				
				// Recording is really done
				if (!_recorder.getRecordingHealthInfo().recordingWasHealthy()) {
					if (_testcase != null && _testcase.getNumberPages() == 0) {
						System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: No pages recorded, showing failed dialog");
						RecordingProgressFailedDialog dialog = new RecordingProgressFailedDialog(_browser, _testcase, _repository);
		        		
		        		// Whatever the dialog returns, the testcase is removed from the
		        		// repository.
		        		if (dialog.open()) {
		        			_repository.removeTestcase(_testcase);
		        		} else {
		        			_repository.removeTestcase(_testcase);
		        		}
		        	} else {
		        		// Even if recording wasn't healthy, if we have pages, we should still open the editor
		        		System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: Recording not healthy but pages > 0, still calling concludeRecording");
		        		concludeRecording();
		        	}
				} else {
					// Recording was healthy, conclude normally
					System.out.println("DEBUG RecordingProgressDialog.VirtualRecordingTimer: Recording was healthy, calling concludeRecording");
					concludeRecording();
				}
			}
			
			// These flag updates run after the stop branch. On the final run, the usage logging
			// above sees only the flags set on earlier runs.
			if (_proxy_confirmation_url != null && _proxy_confirmation_url.getUsageCount() > 0) {
				_recorder.getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE);
			}
			
			// The contains check means this flag is added at most once by this runnable.
			if (_browser_confirmation_url != null && _browser_confirmation_url.getUsageCount() > 0 &&
					!_recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE)) {
				_recorder.getRecordingHealthInfo().getHealthFlags().add(RecordingHealth.Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE);
			}
			
			// Update status bar based on recording stalled state
			boolean isStalled = _monitor.isStalled();
			updateStatusBar(isStalled);
		}
	}
	
	/**
	 * Real-browser poll. It uses the same stop handling as the proxy runnable, but without
	 * confirmation URLs or usage logging.
	 */
	private class RealBrowserRecordingTimer implements Runnable {

		@Override
		public void run() {
			if (_recorder.getRecording()) {
				_shell.getDisplay().timerExec(POLL_RATE_MILLISECONDS, _timer_call);
			} else {
				_shell.close();
				
				// Recording is really done
				if (!Recorder.getInstance().getRecordingHealthInfo().recordingWasHealthy()) {
					if (_testcase != null && _testcase.getNumberPages() == 0) {
						RecordingProgressFailedDialog dialog = new RecordingProgressFailedDialog(_browser, _testcase, _repository);
		        		
		        		// Whatever the dialog returns, the testcase is removed from the
		        		// repository.
		        		if (dialog.open()) {
                            _repository.removeTestcase(_testcase);
		        		} else {
                            _repository.removeTestcase(_testcase);
		        		}
		        	} else {
		        		concludeRecording();
		        	}
				} else {
					concludeRecording();
				}
			}
			
			// Update status bar based on recording stalled state
			boolean isStalled = _monitor.isStalled();
			updateStatusBar(isStalled);
		}
	}
}
