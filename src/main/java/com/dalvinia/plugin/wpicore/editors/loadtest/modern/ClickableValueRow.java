package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A reusable clickable row component that displays a label on the left, a value in a rounded
 * badge on the right, and a chevron indicator that appears on hover.
 *
 * <p>When the user clicks anywhere on the row, the configured action is executed.</p>
 *
 * <h3>Visual Layout:</h3>
 * <pre>
 * ┌───────────────────────────────────────────────────────────────────────────────┐
 * │  Row Label                           ╭──────────────────╮            ›       │
 * │                                      │      Value       │                    │
 * │                                      ╰──────────────────╯                    │
 * └───────────────────────────────────────────────────────────────────────────────┘
 * </pre>
 *
 */
public class ClickableValueRow extends Composite {

	/**
	 * Creates a clickable row with the given label.
	 *
	 * @param parent the parent composite
	 * @param labelText the text for the left-side label
	 */
	public ClickableValueRow(Composite parent, String labelText) {
		// Double buffering keeps the background swap on hover from flickering.
		super(parent, SWT.DOUBLE_BUFFERED);

		// Three columns: row label, a spacer that holds the value badge, and the chevron. Only the
		// spacer grabs extra width, which pushes the badge and chevron to the right edge.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 10;
		layout.marginHeight = 3;
		layout.horizontalSpacing = 10;
		setLayout(layout);

		// Initialize colors
		_normalBgColor = new Color(getDisplay(), ModernPanelColors.ROW_BACKGROUND);
		// Every Color and Font created in this constructor belongs to this row and is released in
		// disposeResources when the row is disposed.
		_hoverBgColor = new Color(getDisplay(), ModernPanelColors.ROW_HOVER_CLICKABLE);
		setBackground(_normalBgColor);

		// Left label (row name)
		_rowLabel = new Label(this, SWT.NONE);
		_rowLabel.setText(labelText != null ? labelText : "");
		_rowLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		_rowLabel.setBackground(_normalBgColor);

		// Larger font for label
		FontData[] labelFontData = _rowLabel.getFont().getFontData();
		// Height is in points. The edited FontData only takes effect through the new Font built
		// below, which this row must dispose.
		for (FontData fd : labelFontData) {
			fd.setHeight(13);
		}
		_labelFont = new Font(getDisplay(), labelFontData);
		_rowLabel.setFont(_labelFont);

		// Label color
		_labelColor = new Color(getDisplay(), ModernPanelColors.TEXT_PRIMARY);
		_rowLabel.setForeground(_labelColor);

		// Spacer to push value badge to the right
		Composite spacer = new Composite(this, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The spacer has two columns: an empty filler label that takes the spare width, then the
		// badge aligned to the end.
		GridLayout spacerLayout = new GridLayout(2, false);
		spacerLayout.marginWidth = 0;
		spacerLayout.marginHeight = 0;
		spacerLayout.horizontalSpacing = 8;
		spacer.setLayout(spacerLayout);
		spacer.setBackground(_normalBgColor);

		// Empty label to fill space
		Label spacerLabel = new Label(spacer, SWT.NONE);
		spacerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		spacerLabel.setBackground(_normalBgColor);

		// Value box with rounded corners
		_valueBox = new Composite(spacer, SWT.DOUBLE_BUFFERED);
		GridData valueBoxGd = new GridData(SWT.END, SWT.CENTER, false, false);
		_valueBox.setLayoutData(valueBoxGd);
		GridLayout valueBoxLayout = new GridLayout(1, false);
		valueBoxLayout.marginWidth = 10;
		valueBoxLayout.marginHeight = 4;
		_valueBox.setLayout(valueBoxLayout);

		// Value box colors
		_valueBgColor = new Color(getDisplay(), ModernPanelColors.INPUT_BACKGROUND);
		_valueBorderColor = new Color(getDisplay(), ModernPanelColors.INPUT_BORDER);
		_valueBox.setBackground(_valueBgColor);

		// Paint rounded border on value box
		_valueBox.addPaintListener(e -> {
			// The outline is drawn one pixel short in each direction so its right and bottom edges
			// stay inside the client area. For example, an 80x24 badge gets a 79x23 rectangle with
			// 8-pixel corner arcs.
			Rectangle bounds = _valueBox.getClientArea();
			e.gc.setAntialias(SWT.ON);
			e.gc.setForeground(_valueBorderColor);
			e.gc.drawRoundRectangle(0, 0, bounds.width - 1, bounds.height - 1, 8, 8);
		});

		// Value label inside badge
		_valueLabel = new Label(_valueBox, SWT.NONE);
		// Placeholder until a value is set; setValue(null) shows the same text.
		_valueLabel.setText("--");
		_valueLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		_valueLabel.setBackground(_valueBgColor);

		// Bold font for value
		FontData[] valueFontData = _valueLabel.getFont().getFontData();
		for (FontData fd : valueFontData) {
			fd.setHeight(13);
			fd.setStyle(SWT.BOLD);
		}
		_valueFont = new Font(getDisplay(), valueFontData);
		_valueLabel.setFont(_valueFont);

		// Value color (dark gray)
		_valueColor = new Color(getDisplay(), 85, 85, 85);
		_valueLabel.setForeground(_valueColor);

		// Chevron indicator (hidden by default, shown on hover)
		_chevronLabel = new Label(this, SWT.NONE);
		_chevronLabel.setText("\u203A");
		_chevronLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// A hidden control still keeps its GridLayout column, so the row's width does not shift
		// when the chevron appears on hover.
		_chevronLabel.setVisible(false);
		_chevronLabel.setBackground(_normalBgColor);

		FontData[] chevronFontData = _chevronLabel.getFont().getFontData();
		for (FontData fd : chevronFontData) {
			fd.setHeight(18);
			fd.setStyle(SWT.BOLD);
		}
		_chevronFont = new Font(getDisplay(), chevronFontData);
		_chevronLabel.setFont(_chevronFont);

		_chevronColor = new Color(getDisplay(), ModernPanelColors.CHEVRON_COLOR);
		_chevronLabel.setForeground(_chevronColor);

		// Setup hover effects
		MouseTrackAdapter hoverListener = createHoverListener();
		// SWT delivers mouse events only to the control under the pointer. Every child therefore
		// gets the same listeners, or hovering or clicking over the label or badge would not reach
		// the row.
		addMouseTrackListener(hoverListener);
		_rowLabel.addMouseTrackListener(hoverListener);
		spacer.addMouseTrackListener(hoverListener);
		spacerLabel.addMouseTrackListener(hoverListener);
		_valueBox.addMouseTrackListener(hoverListener);
		_valueLabel.addMouseTrackListener(hoverListener);
		_chevronLabel.addMouseTrackListener(hoverListener);

		// Setup click handling
		MouseAdapter clickListener = createClickListener();
		addMouseListener(clickListener);
		_rowLabel.addMouseListener(clickListener);
		spacer.addMouseListener(clickListener);
		spacerLabel.addMouseListener(clickListener);
		_valueBox.addMouseListener(clickListener);
		_valueLabel.addMouseListener(clickListener);
		_chevronLabel.addMouseListener(clickListener);

		// Set pointer cursor
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		// Reaches direct children and their children only.
		for (Control child : getChildren()) {
			child.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			if (child instanceof Composite) {
				for (Control grandchild : ((Composite)child).getChildren()) {
					grandchild.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				}
			}
		}

		// Ties the release of the row's colors and fonts to the row's own disposal.
		addDisposeListener(e -> disposeResources());
	}

	private MouseTrackAdapter createHoverListener() {
		return new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				setHovered(true);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// Moving between the row and its children fires an exit on one control and an
				// enter on another. Hover is cleared only when the event point, taken from the
				// control that was left, lies outside the row's bounds on the display.
				Rectangle bounds = getDisplay().map(getParent(), null, getBounds());
				if (!bounds.contains(((Control)e.widget).toDisplay(e.x, e.y))) {
					setHovered(false);
				}
			}
		};
	}

	private MouseAdapter createClickListener() {
		return new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Runs on release of any mouse button. With no action set, clicks do nothing.
				if (_clickAction != null) {
					_clickAction.run();
				}
			}
		};
	}

	private void setHovered(boolean hovered) {
		// Enter and exit fire repeatedly as the pointer crosses children; this guard skips
		// recoloring when nothing changed.
		if (_hovering == hovered) {
			return;
		}
		_hovering = hovered;

		Color bgColor = hovered ? _hoverBgColor : _normalBgColor;
		setBackground(bgColor);
		_rowLabel.setBackground(bgColor);
		_chevronLabel.setBackground(bgColor);

		// Update all spacer and intermediate composites
		for (Control child : getChildren()) {
			// The badge and its label keep their own colors. Only the spacer and the filler label
			// follow the hover color.
			if (child != _valueBox && child instanceof Composite) {
				child.setBackground(bgColor);
				for (Control grandchild : ((Composite)child).getChildren()) {
					if (grandchild != _valueBox && grandchild.getParent() != _valueBox) {
						grandchild.setBackground(bgColor);
					}
				}
			}
		}

		// The chevron shows only while hovered, and its column space stays reserved.
		_chevronLabel.setVisible(hovered);
		redraw();
	}

	/**
	 * Sets the value displayed in the badge.
	 *
	 * @param valueText the value text to display
	 */
	public void setValue(String valueText) {
		// Calls after disposal are ignored.
		if (!_valueLabel.isDisposed()) {
			// Null shows the "--" placeholder. The badge and the composites that hold it are laid
			// out again, so the badge resizes to the new text width.
			_valueLabel.setText(valueText != null ? valueText : "--");
			layout(new Control[] {_valueLabel});
		}
	}

	/**
	 * Gets the current value displayed in the badge.
	 *
	 * @return the current value text
	 */
	public String getValue() {
		return _valueLabel.getText();
	}

	/**
	 * Sets the row label text.
	 *
	 * @param labelText the new label text
	 */
	public void setLabel(String labelText) {
		if (!_rowLabel.isDisposed()) {
			_rowLabel.setText(labelText != null ? labelText : "");
		}
	}

	/**
	 * Sets the action to perform when the row is clicked.
	 *
	 * @param action the action to run
	 */
	public void setClickAction(Runnable action) {
		// Null is allowed; clicks are then ignored.
		_clickAction = action;
	}

	private void disposeResources() {
		// The null and disposed checks make a repeated call harmless.
		if (_labelFont != null && !_labelFont.isDisposed()) {
			_labelFont.dispose();
		}
		if (_valueFont != null && !_valueFont.isDisposed()) {
			_valueFont.dispose();
		}
		if (_chevronFont != null && !_chevronFont.isDisposed()) {
			_chevronFont.dispose();
		}
		if (_labelColor != null && !_labelColor.isDisposed()) {
			_labelColor.dispose();
		}
		if (_valueColor != null && !_valueColor.isDisposed()) {
			_valueColor.dispose();
		}
		if (_chevronColor != null && !_chevronColor.isDisposed()) {
			_chevronColor.dispose();
		}
		if (_normalBgColor != null && !_normalBgColor.isDisposed()) {
			_normalBgColor.dispose();
		}
		if (_hoverBgColor != null && !_hoverBgColor.isDisposed()) {
			_hoverBgColor.dispose();
		}
		if (_valueBgColor != null && !_valueBgColor.isDisposed()) {
			_valueBgColor.dispose();
		}
		if (_valueBorderColor != null && !_valueBorderColor.isDisposed()) {
			_valueBorderColor.dispose();
		}
	}

	private boolean _hovering = false;
	private Runnable _clickAction;

	private final Label _rowLabel;
	private final Composite _valueBox;
	private final Label _valueLabel;
	private final Label _chevronLabel;

	private Font _labelFont;
	private Font _valueFont;
	private Font _chevronFont;

	private Color _labelColor;
	private Color _valueColor;
	private Color _chevronColor;
	private Color _normalBgColor;
	private Color _hoverBgColor;
	private Color _valueBgColor;
	private Color _valueBorderColor;
}
