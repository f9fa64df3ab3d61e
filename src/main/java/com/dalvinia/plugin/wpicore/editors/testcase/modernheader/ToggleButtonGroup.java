package com.dalvinia.plugin.wpicore.editors.testcase.modernheader;

import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A button group that combines two buttons and a dropdown menu in a single container.
 * <p>
 * On Windows: The group only fills its background; no border or dividers are painted.
 * Elsewhere: Renders as a rounded rectangle with segment highlights and divider lines.
 */
public class ToggleButtonGroup extends Composite {
	/** Whether the platform is Windows - no bordered container is painted there */
	static final boolean IS_WIN = "win32".equals(SWT.getPlatform());

	private MetaToggleButton recordingButton;
	private MetaToggleButton replayButton;
	private Composite dropdownButton;
	private Menu dropdownMenu;
	private boolean dropdownHovering;

	/**
	 * Owned by this group. They are created in createColors() and freed by the dispose listener.
	 */
	private Color backgroundColor;
	private Color borderColor;
	private Color gridColor;
	private Color selectBg;
	private Color selectHover;
	private Color dropdownHoverColor;
	private Color chevronColor;

	private List<ViewModeListener> viewModeListeners = new ArrayList<>();
	private List<ReplaySelectedListener> replaySelectedListeners = new ArrayList<>();

	/**
	 * Listener interface for view mode changes.
	 */
	public interface ViewModeListener {
		void viewModeChanged(boolean showingReplay);
	}

	/**
	 * Listener interface for replay selection from dropdown.
	 */
	public interface ReplaySelectedListener {
		void replaySelected(String replayId, String replayName);
	}

	/**
	 * Colors must exist before createContent(), which sets the background from them. Painting is
	 * set up last because it reads the buttons' bounds.
	 */
	public ToggleButtonGroup(Composite parent, int style) {
		super(parent, style);
		createColors();
		createContent();
		setupPainting();

		addDisposeListener(e -> disposeColors());
	}

	private void createColors() {
		Display display = getDisplay();
		backgroundColor = new Color(display, 255, 255, 255);
		borderColor = new Color(display, 192, 192, 192);
		gridColor = new Color(display, 200, 200, 200);
		selectBg = new Color(display, WpiTheme.SELECT_BG);
		selectHover = new Color(display, WpiTheme.SELECT_HOVER);
		dropdownHoverColor = new Color(display, 245, 245, 245);
		chevronColor = new Color(display, 102, 102, 102);
	}

	private void disposeColors() {
		if(backgroundColor != null && !backgroundColor.isDisposed()) {
			backgroundColor.dispose();
		}
		if(borderColor != null && !borderColor.isDisposed()) {
			borderColor.dispose();
		}
		if(gridColor != null && !gridColor.isDisposed()) {
			gridColor.dispose();
		}
		if(selectBg != null && !selectBg.isDisposed()) {
			selectBg.dispose();
		}
		if(selectHover != null && !selectHover.isDisposed()) {
			selectHover.dispose();
		}
		if(dropdownHoverColor != null && !dropdownHoverColor.isDisposed()) {
			dropdownHoverColor.dispose();
		}
		if(chevronColor != null && !chevronColor.isDisposed()) {
			chevronColor.dispose();
		}
	}

	private void createContent() {
		// No margins or spacing
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		setBackground(backgroundColor);

		// Recording button (left) — plain child on Windows
		int recordingStyle = IS_WIN ? SWT.NONE : SWT.NO_BACKGROUND;
		recordingButton = new MetaToggleButton(this, recordingStyle);
		recordingButton.setMainText("Original");
		recordingButton.setMetaText("");
		GridData recGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Fixed width only off Windows. On Windows the width follows the text, which is why
		// setRecordingInfo/setReplayInfo lay out again there.
		if(!IS_WIN) recGd.widthHint = 160;
		recordingButton.setLayoutData(recGd);
		recordingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setShowingReplay(false);
			}
		});

		// Replay button (center)
		int replayStyle = IS_WIN ? SWT.NONE : SWT.NO_BACKGROUND;
		replayButton = new MetaToggleButton(this, replayStyle);
		replayButton.setMainText("Replay");
		replayButton.setMetaText("");
		// Replay starts selected. isShowingReplay() reads this selection.
		replayButton.setSelection(true);
		GridData repGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		if(!IS_WIN) repGd.widthHint = 200;
		replayButton.setLayoutData(repGd);
		replayButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setShowingReplay(true);
			}
		});

		// Dropdown button (right) - custom painted chevron
		dropdownButton = new Composite(this, SWT.NONE);
		GridData dropdownGd = new GridData(SWT.CENTER, SWT.FILL, false, false);
		dropdownGd.widthHint = 32;
		dropdownGd.heightHint = 40;
		dropdownButton.setLayoutData(dropdownGd);
		dropdownButton.addPaintListener(this::paintDropdown);
		dropdownButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showDropdownMenu();
			}
		});
		dropdownButton.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				dropdownHovering = true;
				dropdownButton.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				dropdownButton.redraw();
			}

			@Override
			public void mouseExit(MouseEvent e) {
				dropdownHovering = false;
				dropdownButton.setCursor(null);
				dropdownButton.redraw();
			}
		});

		// Dropdown menu
		dropdownMenu = new Menu(getShell(), SWT.POP_UP);
	}

	private void setupPainting() {
		// Order matters. Fill, then clip highlights to the rounded shape. The clip is removed
		// before the border and dividers so strokes are not cut. The path is disposed each paint.
		addPaintListener(e -> {
			Rectangle bounds = getClientArea();
			e.gc.setAntialias(SWT.ON);

			// Fill background
			e.gc.setBackground(backgroundColor);
			e.gc.fillRectangle(bounds);

			// Resolve button bounds once for highlights and dividers
			Rectangle recBounds = recordingButton.getBounds();
			Rectangle repBounds = replayButton.getBounds();

			// Background fill still happens on Windows. Only the decorations are skipped.
			if(IS_WIN) {
				// Windows: no highlights, border or dividers on the group
				return;
			}

			// Other platforms: clip every fill to the rounded rectangle so corners are not squared
			Path clip = roundedRectPath(e.gc.getDevice(), bounds, 6f);
			e.gc.setClipping(clip);

			// Selected / hover background painting
			paintSegmentHighlight(e.gc, recordingButton, bounds);
			paintSegmentHighlight(e.gc, replayButton, bounds);

			e.gc.setClipping((Rectangle) null);
			clip.dispose();

			// Draw border
			e.gc.setForeground(borderColor);
			e.gc.setLineWidth(1);
			e.gc.drawRoundRectangle(0, 0, bounds.width - 1, bounds.height - 1, 6, 6);

			// Draw thin vertical divider lines between segments.
			// Align each 1px line with the boundary between adjacent buttons' layout bounds.
			e.gc.drawLine(recBounds.x + recBounds.width, 4, recBounds.x + recBounds.width, bounds.height - 4);
			e.gc.drawLine(repBounds.x + repBounds.width, 4, repBounds.x + repBounds.width, bounds.height - 4);
		});
	}

	/**
	 * Fills the entire vertical strip of the button with the selected or hover colour.
	 * This gives each segment a tab-like highlight that spans the full height.
	 */
	private void paintSegmentHighlight(GC gc, MetaToggleButton button, Rectangle groupBounds) {
		if(button == null || button.isDisposed()) return;

		boolean selected = button.getSelection();
		boolean hovering = button.isHovering();
		if(!selected && !hovering) return;

		Rectangle b = button.getBounds();
		if(b.width <= 0 || groupBounds.height <= 0) return;

		// Selected wins over hover.
		gc.setBackground(selected ? selectBg : selectHover);
		// Uses the full group height rather than the button's height, since the button is only
		// vertically centred.
		gc.fillRectangle(b.x, 0, b.width, groupBounds.height);
	}

	/**
	 * Creates a rounded-rectangle path sized to the given bounds.
	 * Used to clip fills so corner segments don't paint through.
	 */
	private Path roundedRectPath(Device dev, Rectangle bounds, float radius) {
		// Inset 1 px so the clip sits inside the border drawn from 0 to width-1. For 392x40 bounds
		// (160+200+32) and radius 6: d=12, w=390, h=38. Arcs start at (1,1), (1,27), (379,27) and
		// (379,1), joined by straight edges.
		Path p = new Path(dev);
		float d = radius * 2;
		float x = 1, y = 1;
		float w = bounds.width - 2, h = bounds.height - 2;
		p.addArc(x,         y,          d, d, 90,  90);   // top-left
		p.addArc(x,         y+h-d,      d, d, 180, 90);   // bottom-left
		p.addArc(x+w-d,     y+h-d,      d, d, 270, 90);   // bottom-right
		p.addArc(x+w-d,     y,          d, d, 0,   90);   // top-right
		p.close();
		return p;
	}

	private void paintDropdown(PaintEvent e) {
		Rectangle bounds = dropdownButton.getClientArea();
		e.gc.setAntialias(SWT.ON);

		// Background
		if (dropdownHovering) {
			e.gc.setBackground(dropdownHoverColor);
		} else {
			e.gc.setBackground(backgroundColor);
		}
		e.gc.fillRectangle(bounds);

		// Border
		e.gc.setForeground(borderColor);
		e.gc.setLineWidth(1);
		e.gc.drawRoundRectangle(0, 0, bounds.width - 1, bounds.height - 1, 6, 6);

		// Chevron
		e.gc.setForeground(chevronColor);
		e.gc.setLineWidth(2);
		// Chevron is a V 8 px wide and 4 px tall: (cx-4,cy-2) to (cx,cy+2) to (cx+4,cy-2).
		int cx = bounds.width / 2;
		int cy = bounds.height / 2;
		int size = 4;

		e.gc.drawLine(cx - size, cy - 2, cx, cy + 2);
		e.gc.drawLine(cx, cy + 2, cx + size, cy - 2);
	}

	private void showDropdownMenu() {
		// Clicking the chevron does nothing while the menu has no items.
		if(dropdownMenu.getItemCount() == 0) {
			return;
		}

		Rectangle bounds = dropdownButton.getBounds();
		// Bounds are relative to this group, so the group converts the button's bottom-left corner
		// to display coordinates. The menu opens directly below the button.
		Point location = toDisplay(bounds.x, bounds.y + bounds.height);
		dropdownMenu.setLocation(location);
		dropdownMenu.setVisible(true);
	}

	/**
	 * Sets whether replay view is shown.
	 */
	public void setShowingReplay(boolean showingReplay) {
		// Listeners are notified even when the state does not change.
		recordingButton.setSelection(!showingReplay);
		replayButton.setSelection(showingReplay);
		redraw();

		// Notify listeners
		for(ViewModeListener listener : new ArrayList<>(viewModeListeners)) {
			listener.viewModeChanged(showingReplay);
		}
	}

	/**
	 * Updates the selection state without triggering listeners.
	 */
	public void updateSelectionState(boolean showingReplay) {
		recordingButton.setSelection(!showingReplay);
		replayButton.setSelection(showingReplay);
		redraw();
	}

	/**
	 * Sets whether the replay button shows a replay as running.
	 */
	public void setReplaying(boolean replaying) {
		replayButton.setReplaying(replaying);
	}

	/**
	 * Returns whether replay view is shown.
	 */
	public boolean isShowingReplay() {
		return replayButton.getSelection();
	}

	/**
	 * Sets the recording button text.
	 */
	public void setRecordingInfo(String mainText, String metaText) {
		recordingButton.setText(mainText, metaText);
		// Widths follow text on Windows, so the row must be laid out again. Elsewhere the width
		// hints stay fixed.
		if(IS_WIN) layout(true, true);
	}

	/**
	 * Sets the replay button text.
	 */
	public void setReplayInfo(String mainText, String metaText) {
		replayButton.setText(mainText, metaText);
		if(IS_WIN) layout(true, true);
	}

	/**
	 * Adds a replay item to the dropdown menu.
	 */
	public void addReplayMenuItem(String replayId, String replayName, String timestamp) {
		MenuItem item = new MenuItem(dropdownMenu, SWT.PUSH);
		item.setText(replayName + " - " + timestamp);
		// Each item's selection listener uses the id and name captured here.
		item.setData("replayId", replayId);
		item.setData("replayName", replayName);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for(ReplaySelectedListener listener : new ArrayList<>(replaySelectedListeners)) {
					listener.replaySelected(replayId, replayName);
				}
			}
		});
	}

	/**
	 * Clears all items from the dropdown menu.
	 */
	public void clearReplayMenuItems() {
		// getItems() returns an array, so disposing items during the loop does not disturb it.
		for(MenuItem item : dropdownMenu.getItems()) {
			item.dispose();
		}
	}

	/**
	 * Adds a listener for view mode changes.
	 */
	public void addViewModeListener(ViewModeListener listener) {
		// A listener equal to one already added is ignored.
		if(!viewModeListeners.contains(listener)) {
			viewModeListeners.add(listener);
		}
	}

	/**
	 * Adds a listener for replay selection from dropdown.
	 */
	public void addReplaySelectedListener(ReplaySelectedListener listener) {
		if(!replaySelectedListeners.contains(listener)) {
			replaySelectedListeners.add(listener);
		}
	}

	/**
	 * Sets the icons for the two toggle buttons.
	 */
	public void setButtonIcons(Image recordingUnselected, Image recordingSelected,
	                           Image replayUnselected, Image replaySelected) {
		// A pair is applied only when both images are present. Otherwise the button keeps whatever
		// icons it had.
		if(recordingButton != null && recordingUnselected != null && recordingSelected != null) {
			recordingButton.setIcons(recordingUnselected, recordingSelected);
		}
		if(replayButton != null && replayUnselected != null && replaySelected != null) {
			replayButton.setIcons(replayUnselected, replaySelected);
		}
	}

	@Override
	public void dispose() {
		// The menu belongs to the shell, so it is disposed before the composite itself.
		if(dropdownMenu != null && !dropdownMenu.isDisposed()) {
			dropdownMenu.dispose();
		}
		super.dispose();
	}
}
