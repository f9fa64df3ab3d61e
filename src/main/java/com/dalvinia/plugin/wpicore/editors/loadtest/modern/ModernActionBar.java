package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * ModernActionBar - Bottom summary bar with load stats and Start button.
 *
 * <h2>Layout</h2>
 * Horizontal layout (left to right):
 * <ol>
 *   <li>SummaryItem: Duration (stacked caption above value)</li>
 *   <li>SummaryItem: Peak Users</li>
 *   <li>SummaryItem: Testcases count</li>
 *   <li>SummaryItem: Engines count</li>
 *   <li>Flexible spacer</li>
 *   <li>Start Load Test button (right) - custom-painted gradient canvas</li>
 * </ol>
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>Gradient background (top-to-bottom)</li>
 *   <li>Bottom border (1px solid)</li>
 *   <li>SummaryItem cells for stacked caption-above-value pattern</li>
 *   <li>Start button as Canvas with gradient rendering</li>
 *   <li>Summary updates via updateSummary()</li>
 *   <li>Disposal management (gradient colors, button font)</li>
 * </ul>
 *
 * <h2>Layout Example</h2>
 * <pre>
 * [Duration: 5:00]  [Peak Users: 25]  [Testcases: 3]  [Engines: 2]  |  [===== Start Load Test =====]
 *  ^caption          ^caption          ^caption        ^caption          ^gradient button
 *  ^value            ^value            ^value          ^value
 * </pre>
 *
 * @see SummaryItem - Caption-above-value cell
 * @see StyledSection - Uses similar header styling
 * @see WPImageCache - Play icon
 */
public class ModernActionBar extends Composite {

	// Button configuration
	private static final String START_BUTTON_TEXT = "Start Load Test";
	/**
	 * These four sizes must match between computeStartButtonWidth and paintStartButton, or the
	 * content will not fit the button.
	 */
	private static final int BUTTON_HEIGHT = 38;    // Button height
	private static final int BUTTON_HPAD = 12;      // Horizontal padding
	private static final int ICON_WIDTH = 18;       // Icon + spacing
	private static final int ICON_TEXT_GAP = 10;    // Gap between icon and text

	// ============================================
	// State
	// ============================================
	private boolean _buttonHovered = false;
	private boolean _buttonEnabled = true;
	private SelectionListener _selectionListener;

	// Cached gradient colors for flicker-free painting
	private Color _actionBarTop;
	private Color _actionBarBottom;
	private Color _actionBarBorder;
	private Color _buttonTop;
	private Color _buttonBottom;
	private Color _buttonHoverTop;
	private Color _buttonHoverBottom;
	private Color _buttonDisabledTop;
	private Color _buttonDisabledBottom;
	private Color _buttonTextColor;

	// ============================================
	// Child Controls
	// ============================================
	private final SummaryItem _durationItem;
	private final SummaryItem _peakUsersItem;
	private final SummaryItem _testcasesItem;
	private final SummaryItem _enginesItem;
	private final Canvas _startButton;
	private Font _buttonFont;
	private Image _playIcon;

	/**
	 * Create a ModernActionBar component.
	 *
	 * @param parent the parent composite
	 */
	public ModernActionBar(final Composite parent) {
		// initCachedColors runs before any child exists and before propagateBackground, which
		// reads _actionBarTop.
		super(parent, SWT.DOUBLE_BUFFERED);  // Flicker-free gradient paint

		// Layout: 6 columns (4 summary + spacer + button)
		final GridLayout layout = new GridLayout(6, false);
		// Six columns hold the four summary items, one spacer and the button.
		layout.marginHeight = 8;  // Top + bottom padding
		layout.marginWidth = 16;  // 16px horizontal
		layout.horizontalSpacing = 28;  // Horizontal between items
		setLayout(layout);

		// Cache colors for gradient paint
		initCachedColors();

		// Attach paint listener for gradient background
		this.addPaintListener(this::paintGradientBackground);

		// ========================================
		// Summary Items (left side, stacked caption style)
		// ========================================

		// Duration (column 0)
		_durationItem = new SummaryItem(this, "Duration");
		// GridLayout fills cells in creation order, so creation order alone fixes the column of
		// each item.
		_durationItem.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Peak Users (column 1)
		_peakUsersItem = new SummaryItem(this, "Peak Users");
		_peakUsersItem.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Testcases (column 2)
		_testcasesItem = new SummaryItem(this, "Testcases");
		_testcasesItem.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Engines (column 3)
		_enginesItem = new SummaryItem(this, "Engines");
		_enginesItem.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// ========================================
		// Spacer (pushes button to right) - column 4
		// ========================================
		final Label spacer = new Label(this, SWT.NONE);
		// The spacer is the only cell that grabs width, so it pushes the button to the right edge.
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// ========================================
		// Start Button (custom-painted gradient canvas) - column 5
		// ========================================
		_startButton = createStartButton(this);
		// createStartButton has already set _startButton and _buttonFont, which
		// computeStartButtonWidth needs to measure the text.
		final GridData buttonGD = new GridData(SWT.END, SWT.CENTER, false, false);
		buttonGD.heightHint = BUTTON_HEIGHT;  // 38px
		buttonGD.widthHint = computeStartButtonWidth();
		_startButton.setLayoutData(buttonGD);

		// Give summary items the gradient's top color as background
		propagateBackground();

		// Cleanup on disposal
		this.addDisposeListener(e -> disposeResources());
	}

	/**
	 * Create the Start Load Test button as a Canvas with gradient rendering.
	 *
	 * @param parent the parent composite
	 * @return the button canvas
	 */
	private Canvas createStartButton(final Composite parent) {
		// Use Canvas for full paint control
		final Canvas button = new Canvas(parent, SWT.DOUBLE_BUFFERED);

		// Font for button text
		final FontData[] buttonFontData = button.getFont().getFontData();
		for (final FontData fd : buttonFontData) {
			// The text is 14pt bold, derived from the canvas's default font.
			fd.setHeight(14);  // Slightly larger for button text
			fd.setStyle(SWT.BOLD);
		}
		// This font is created here, so this bar owns it and disposes it.
		_buttonFont = new Font(this.getDisplay(), buttonFontData);

		// Use cached play icon for Start state
		_playIcon = WPImageCache.getInstance().getImage("16x16/play-white.png");

		// Paint gradient background with hover effect
		button.addPaintListener(e -> paintStartButton(e, button));

		// Hover effects + cursor change
		button.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(final MouseEvent e) {
				_buttonHovered = true;
				// The hand cursor and hover colors switch on entry; redraw repaints with the hover
				// gradient.
				button.setCursor(ModernActionBar.this.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				button.redraw();
			}

			@Override
			public void mouseExit(final MouseEvent e) {
				_buttonHovered = false;
				// A null cursor restores the platform default.
				button.setCursor(null);  // Reset to default
				button.redraw();
			}
		});

		// Click handler - only respond to left mouse button, fired on mouseDown
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// Only respond to left mouse button
				if (e.button != 1) {
					return;
				}

				// A click is taken on press, not release. It is ignored while the button is
				// disabled or has no listener.
				if (_buttonEnabled && _selectionListener != null) {
					// Check if click is within canvas bounds
					final Rectangle bounds = button.getClientArea();
					// Coordinates are relative to the canvas, so only presses inside its client
					// area count.
					if (e.x >= 0 && e.x < bounds.width && e.y >= 0 && e.y < bounds.height) {
						// Fire selection event
						final Event swtEvent = new Event();
						swtEvent.widget = button;
						final SelectionEvent event = new SelectionEvent(swtEvent);
						// The listener gets a SelectionEvent built from a bare Event carrying just
						// the widget. Only widgetSelected is called.
						_selectionListener.widgetSelected(event);
					}
				}
			}
		});

		return button;
	}

	/**
	 * Compute the width needed for the Start button (icon + text + padding).
	 * Layout: [padding=12] [icon=18] [gap=10] [text] [padding=12]
	 *
	 * @return the computed button width in pixels
	 */
	private int computeStartButtonWidth() {
		// A GC made on the canvas must be freed, hence the finally block.
		final GC gc = new GC(_startButton);
		try {
			gc.setFont(_buttonFont);

			final int textW = gc.textExtent(START_BUTTON_TEXT).x;
			// Example: a text width of 120 gives 18 + 10 + 120 + 24 = 172. The gap is counted even
			// without an icon.
			final int iconW = (_playIcon != null && !_playIcon.isDisposed()) ? ICON_WIDTH : 0;

			// Width = icon + gap + text + padding on both sides
			return iconW + ICON_TEXT_GAP + textW + (BUTTON_HPAD * 2);
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Initialize cached gradient colors for flicker-free painting.
	 */
	private void initCachedColors() {
		// Action bar gradient colors
		_actionBarTop = new Color(getDisplay(), ModernPanelColors.ACTION_BAR_TOP);
		_actionBarBottom = new Color(getDisplay(), ModernPanelColors.ACTION_BAR_BOTTOM);
		_actionBarBorder = new Color(getDisplay(), ModernPanelColors.ACTION_BAR_BORDER);

		// Button gradient colors
		_buttonTop = new Color(getDisplay(), ModernPanelColors.START_BUTTON_TOP);
		_buttonBottom = new Color(getDisplay(), ModernPanelColors.START_BUTTON_BOTTOM);
		_buttonHoverTop = new Color(getDisplay(), ModernPanelColors.START_BUTTON_HOVER_TOP);
		_buttonHoverBottom = new Color(getDisplay(), ModernPanelColors.START_BUTTON_HOVER_BOTTOM);

		// Disabled button colors (gray)
		_buttonDisabledTop = new Color(getDisplay(), 180, 180, 180);
		// The disabled gradient uses fixed grays instead of palette entries.
		_buttonDisabledBottom = new Color(getDisplay(), 160, 160, 160);

		// Text color for button
		_buttonTextColor = new Color(getDisplay(), ModernPanelColors.WHITE);
	}

	/**
	 * Paint gradient background for action bar (called via PaintListener).
	 * Uses cached colors to avoid allocation during paint.
	 *
	 * @param e the paint event
	 */
	private void paintGradientBackground(final PaintEvent e) {
		final Rectangle bounds = getClientArea();
		final GC gc = e.gc;

		// Draw gradient background using cached colors
		gc.setForeground(_actionBarTop);
		gc.setBackground(_actionBarBottom);
		// The foreground color is the top of the vertical gradient and the background color is the
		// bottom.
		gc.fillGradientRectangle(0, 0, bounds.width, bounds.height, true);  // Vertical gradient

		// Draw bottom border (1px)
		gc.setForeground(_actionBarBorder);
		// height - 1 is the last visible pixel row.
		gc.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1);
	}

	/**
	 * Paint the Start button with gradient background.
	 *
	 * @param e the paint event
	 * @param button the button canvas
	 */
	private void paintStartButton(final PaintEvent e, final Canvas button) {
		final Rectangle bounds = button.getClientArea();
		final GC gc = e.gc;
		// Anti-aliasing smooths the rounded corners.
		gc.setAntialias(SWT.ON);

		// Select gradient colors based on state (use cached colors for flicker-free painting)
		final Color topColor;
		final Color bottomColor;
		// The disabled state takes precedence over hover.
		if (!_buttonEnabled) {
			topColor = _buttonDisabledTop;
			bottomColor = _buttonDisabledBottom;
		} else if (_buttonHovered) {
			topColor = _buttonHoverTop;
			bottomColor = _buttonHoverBottom;
		} else {
			topColor = _buttonTop;
			bottomColor = _buttonBottom;
		}

		// Draw main gradient background
		gc.setForeground(topColor);
		gc.setBackground(bottomColor);
		gc.fillGradientRectangle(3, 3, bounds.width - 6, bounds.height - 6, true);

		// Rounded button shape
		gc.setBackground(topColor);
		// Each later fill covers the earlier ones: a rounded shape with 12px arcs in the top
		// color, then a gradient inset 2px inside it.
		gc.fillRoundRectangle(0, 0, bounds.width, bounds.height, 12, 12);

		// Gradient inset inside the rounded shape
		gc.setForeground(topColor);
		gc.setBackground(bottomColor);
		gc.fillGradientRectangle(2, 2, bounds.width - 4, bounds.height - 4, true);

		// Draw centered content: icon + text
		gc.setForeground(_buttonTextColor);
		gc.setFont(_buttonFont);

		final String text = START_BUTTON_TEXT;
		final int textWidth = gc.textExtent(text).x;

		// Calculate total content width (icon + gap + text)
		final int iconWidth = (_playIcon != null) ? ICON_WIDTH : 0;
		// The width math matches computeStartButtonWidth without padding, so at the computed width
		// the block starts at BUTTON_HPAD (172 - 148 = 24, halved to 12).
		final int totalWidth = iconWidth + ICON_TEXT_GAP + textWidth;

		// Center the entire content block
		int contentX = (bounds.width - totalWidth) / 2;

		// Draw icon (if present)
		if (_playIcon != null && !_playIcon.isDisposed()) {
			final int iconX = contentX;
			// The icon is centered vertically on a fixed 16px height.
			final int iconY = (bounds.height - 16) / 2;  // Assume 16x16 icon
			gc.drawImage(_playIcon, iconX, iconY);
			contentX += iconWidth + ICON_TEXT_GAP;  // Move past icon and gap
		}

		// Draw text
		final int textY = (bounds.height - gc.textExtent(text).y) / 2;
		// Transparent drawing lets the gradient show behind the text.
		gc.drawText(text, contentX, textY, true);
	}


	/**
	 * Update summary items with current load profile.
	 *
	 * @param profile the current load profile
	 * @param engineCount the number of selected engines
	 */
	public void updateSummary(final LoadProfile profile, final int engineCount) {
		// Without a profile, every item shows "--".
		if (profile == null) {
			_durationItem.setValue("--");
			_peakUsersItem.setValue("--");
			_testcasesItem.setValue("--");
			_enginesItem.setValue("--");
			return;
		}

		// Duration (M:SS)
		final long durationMillis = profile.getTotalDuration();
		final long durationSeconds = durationMillis / 1000;
		final long minutes = durationSeconds / 60;
		final long seconds = durationSeconds % 60;
		// Minutes are not zero-padded here, so 300000 ms shows "5:00".
		_durationItem.setValue(String.format("%d:%02d", minutes, seconds));

		// Peak Users
		final long peakUsers = profile.getEstimatedMaxUsers();
		_peakUsersItem.setValue(String.valueOf(peakUsers));

		// Testcases count
		final int testcaseCount = (profile.getEntries() != null) ? profile.getEntries().size() : 0;
		// A null entries list counts as zero testcases.
		_testcasesItem.setValue(String.valueOf(testcaseCount));

		// Engines count
		_enginesItem.setValue(String.valueOf(engineCount));
	}

	/**
	 * Set the SelectionListener of the Start button, replacing any previous one.
	 *
	 * @param listener the listener to set
	 */
	public void addStartButtonListener(final SelectionListener listener) {
		// Only one listener is kept; a new call replaces the old one and null removes it.
		_selectionListener = listener;
	}

	/**
	 * Enable or disable the Start button.
	 *
	 * @param enabled true to enable Start button, false to disable
	 */
	public void setStartButtonEnabled(final boolean enabled) {
		_buttonEnabled = enabled;
		// A redraw is needed because the gradient colors depend on the enabled flag.
		if (_startButton != null && !_startButton.isDisposed()) {
			_startButton.redraw();
		}
	}

	/**
	 * Check if the Start button is enabled.
	 *
	 * @return true if Start button is enabled, false otherwise
	 */
	public boolean isStartButtonEnabled() {
		return _buttonEnabled;
	}

	/**
	 * Get the Start button widget.
	 *
	 * @return the Start button
	 */
	public Canvas getStartButton() {
		return _startButton;
	}

	/**
	 * Get the Start button text constant.
	 *
	 * @return the start button text
	 */
	public String getStartButtonText() {
		return START_BUTTON_TEXT;
	}

	/**
	 * Set the gradient's top color as background of the summary items
	 * so they blend with the bar.
	 */
	private void propagateBackground() {
		// The items get a solid color, so the gradient shows only around them.
		final Color bgColor = _actionBarTop;

		// Set background for all summary items so they match the gradient
		_durationItem.setBackground(bgColor);
		_peakUsersItem.setBackground(bgColor);
		_testcasesItem.setBackground(bgColor);
		_enginesItem.setBackground(bgColor);
	}

	/**
	 * Dispose all cached resources (font, colors).
	 */
	private void disposeResources() {
		// Font not owned by WPImageCache - must dispose
		if (_buttonFont != null && !_buttonFont.isDisposed()) {
			// The play icon is owned by WPImageCache and is left alone here.
			_buttonFont.dispose();
		}

		// NOTE: _playIcon is cached by WPImageCache - DO NOT dispose!

		// Dispose cached gradient colors
		if (_actionBarTop != null && !_actionBarTop.isDisposed()) {
			_actionBarTop.dispose();
		}
		if (_actionBarBottom != null && !_actionBarBottom.isDisposed()) {
			_actionBarBottom.dispose();
		}
		if (_actionBarBorder != null && !_actionBarBorder.isDisposed()) {
			_actionBarBorder.dispose();
		}
		if (_buttonTop != null && !_buttonTop.isDisposed()) {
			_buttonTop.dispose();
		}
		if (_buttonBottom != null && !_buttonBottom.isDisposed()) {
			_buttonBottom.dispose();
		}
		if (_buttonHoverTop != null && !_buttonHoverTop.isDisposed()) {
			_buttonHoverTop.dispose();
		}
		if (_buttonHoverBottom != null && !_buttonHoverBottom.isDisposed()) {
			_buttonHoverBottom.dispose();
		}
		if (_buttonDisabledTop != null && !_buttonDisabledTop.isDisposed()) {
			_buttonDisabledTop.dispose();
		}
		if (_buttonDisabledBottom != null && !_buttonDisabledBottom.isDisposed()) {
			_buttonDisabledBottom.dispose();
		}
		if (_buttonTextColor != null && !_buttonTextColor.isDisposed()) {
			_buttonTextColor.dispose();
		}
	}

}
