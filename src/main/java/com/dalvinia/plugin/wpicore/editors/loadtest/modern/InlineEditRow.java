package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * InlineEditRow - Editable row with label on left and text input on right.
 *
 * <h2>Layout</h2>
 * Two-column layout:
 * <pre>
 * [Row Label          ]  [Input]
 *  ^                      ^
 *  |                      |
 *  flexible label         fixed-width input (70px default)
 * </pre>
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>Label with standard fonts (no bold)</li>
 *   <li>Text input with standard fonts and colors</li>
 *   <li>Fixed-width input (70px default)</li>
 *   <li>ModifyListener support for input changes</li>
 *   <li>VerifyListener support for input validation</li>
 * </ul>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * InlineEditRow durationRow = new InlineEditRow(section.getContentArea(), "Plan Duration", 70);
 * durationRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
 * durationRow.addModifyListener(e -> {
 *     // Handle input change
 *     String value = durationRow.getValue();
 * });
 * }</pre>
 *
 * @see StyledSection - Container
 * @see ClickableValueRow - Clickable alternative
 */
public class InlineEditRow extends Composite {

	// ============================================
	// Configuration
	// ============================================
	private final Label _rowLabel;
	private final Text _inputField;

	// Cached resources
	private Font _labelFont;
	private Font _inputFont;
	private Color _labelColor;
	private Color _inputColor;
	private Color _bgColor;
	private Color _inputBgColor;
	private Color _inputBorderHoverColor;

	/**
	 * Create an InlineEditRow component.
	 *
	 * @param parent the parent composite
	 * @param labelText the label text (e.g., "Plan Duration")
	 * @param inputWidth the fixed width of the input field; 70 if not positive
	 */
	public InlineEditRow(final Composite parent, final String labelText, final int inputWidth) {
		// Children are created in column order, so the label fills column 0 and the input fills
		// column 1 of the two-column grid.
		super(parent, SWT.NONE);

		// Layout: [Label (flexible)] [Input (fixed width)]
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 3;  // Tight vertical padding
		layout.horizontalSpacing = 10;
		setLayout(layout);

		// Container background - ROW_BACKGROUND
		_bgColor = new Color(this.getDisplay(), ModernPanelColors.ROW_BACKGROUND);
		// The row allocates its own copy of each color. Every color and font created here is freed
		// in disposeResources.
		this.setBackground(_bgColor);

		// ========================================
		// Row Label (left, flexible)
		// ========================================
		_rowLabel = new Label(this, SWT.NONE);
		_rowLabel.setText(labelText != null ? labelText : "");
		_rowLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		// The label gets the row color explicitly so its own default background does not show as a
		// patch inside the row.
		_rowLabel.setBackground(_bgColor);

		// Label styling (no bold)
		final FontData[] labelFontDataArr = _rowLabel.getFont().getFontData();
		// The font data is copied from the widget's current font and only the height changes, so
		// face and style stay the system defaults.
		for (final FontData fd : labelFontDataArr) {
			fd.setHeight(13);  // 13pt
		}
		// This font is created by the row, so the row owns it and frees it on dispose.
		_labelFont = new Font(this.getDisplay(), labelFontDataArr);
		_rowLabel.setFont(_labelFont);

		_labelColor = new Color(this.getDisplay(), ModernPanelColors.TEXT_PRIMARY);  // Primary text
		_rowLabel.setForeground(_labelColor);

		// ========================================
		// Input Field (right, fixed width)
		// ========================================
		// Bordered, right-aligned text
		_inputField = new Text(this, SWT.BORDER | SWT.RIGHT);
		// With grab false and END alignment, the input keeps its width at the right edge while the
		// label takes all extra width.
		final GridData inputGD = new GridData(SWT.END, SWT.CENTER, false, false);
		// A zero or negative width falls back to 70, so -5 gives 70.
		inputGD.widthHint = inputWidth > 0 ? inputWidth : 70;  // Default 70px
		_inputField.setLayoutData(inputGD);

		// Input field styling - standard fonts
		final FontData[] inputFontDataArr = _inputField.getFont().getFontData();
		for (final FontData fd : inputFontDataArr) {
			fd.setHeight(13);  // 13pt
			// NO bold for inputs - use standard system fonts
		}
		// This font is also owned by the row and freed in disposeResources.
		_inputFont = new Font(this.getDisplay(), inputFontDataArr);
		_inputField.setFont(_inputFont);

		_inputColor = new Color(this.getDisplay(), ModernPanelColors.TEXT_PRIMARY);  // Primary text
		_inputField.setForeground(_inputColor);

		// Input background color
		_inputBgColor = new Color(this.getDisplay(), ModernPanelColors.INPUT_BACKGROUND);
		_inputField.setBackground(_inputBgColor);

		// Hover color for input field border (created but not applied)
		_inputBorderHoverColor = new Color(this.getDisplay(), ModernPanelColors.INPUT_BORDER_HOVER);

		// ========================================
		// Focus handling (no-op)
		// ========================================
		_inputField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				// Native SWT.BORDER handles focus highlighting
			}

			@Override
			public void focusLost(final FocusEvent e) {
				// Native SWT.BORDER handles focus highlighting
			}
		});

		// ========================================
		// Disposal
		// ========================================
		this.addDisposeListener(e -> disposeResources());
	}

	/**
	 * Get the current value from the input field.
	 *
	 * @return the current input value
	 */
	public String getValue() {
		return _inputField.getText();
	}

	/**
	 * Set the value in the input field.
	 *
	 * @param value the value to set
	 */
	public void setValue(final String value) {
		// A null value becomes an empty string. setText fires the field's ModifyListeners, so
		// programmatic updates reach listeners too.
		if (!_inputField.isDisposed()) {
			_inputField.setText(value != null ? value : "");
		}
	}

	/**
	 * Get the current label text.
	 *
	 * @return the label text
	 */
	public String getLabel() {
		return _rowLabel.getText();
	}

	/**
	 * Update the label text.
	 *
	 * @param text the new label text
	 */
	public void setLabel(final String text) {
		if (!_rowLabel.isDisposed()) {
			_rowLabel.setText(text != null ? text : "");
		}
	}

	/**
	 * Add a ModifyListener to the input field.
	 *
	 * @param listener the listener to add
	 */
	public void addModifyListener(final ModifyListener listener) {
		// Listeners are attached to the inner Text, so the event's widget is the Text, not this
		// row.
		_inputField.addModifyListener(listener);
	}

	/**
	 * Remove a ModifyListener from the input field.
	 *
	 * @param listener the listener to remove
	 */
	public void removeModifyListener(final ModifyListener listener) {
		_inputField.removeModifyListener(listener);
	}

	/**
	 * Add a VerifyListener to the input field.
	 *
	 * @param listener the listener to add
	 */
	public void addVerifyListener(final VerifyListener listener) {
		// VerifyListeners run before the text changes and can veto the edit by setting doit to
		// false. ModifyListeners only see edits that were allowed.
		_inputField.addVerifyListener(listener);
	}

	/**
	 * Get the underlying text widget.
	 * Most callers should use getValue() instead.
	 *
	 * @return the text widget
	 */
	public Text getInputField() {
		return _inputField;
	}

	/**
	 * Set the input field as editable or read-only.
	 *
	 * @param editable true to enable editing, false for read-only
	 */
	public void setEditable(final boolean editable) {
		if (!_inputField.isDisposed()) {
			_inputField.setEditable(editable);
		}
	}

	/**
	 * Check if the input field is editable.
	 *
	 * @return true if editable, false if read-only
	 */
	public boolean isEditable() {
		return _inputField.getEditable();
	}

	@Override
	public void setToolTipText(final String text) {
		super.setToolTipText(text);
		// The Text shows its own tooltip while hovered, so the row's tooltip is copied onto it as
		// well.
		_inputField.setToolTipText(text);
	}

	/**
	 * Dispose all resources (called on widget disposal).
	 */
	private void disposeResources() {
		// Each check skips null or already-disposed resources, so a repeated call does nothing.
		// Only resources created in the constructor are freed.
		if (_labelFont != null && !_labelFont.isDisposed()) {
			_labelFont.dispose();
		}
		if (_inputFont != null && !_inputFont.isDisposed()) {
			_inputFont.dispose();
		}
		if (_labelColor != null && !_labelColor.isDisposed()) {
			_labelColor.dispose();
		}
		if (_inputColor != null && !_inputColor.isDisposed()) {
			_inputColor.dispose();
		}
		if (_bgColor != null && !_bgColor.isDisposed()) {
			_bgColor.dispose();
		}
		if (_inputBgColor != null && !_inputBgColor.isDisposed()) {
			_inputBgColor.dispose();
		}
		if (_inputBorderHoverColor != null && !_inputBorderHoverColor.isDisposed()) {
			_inputBorderHoverColor.dispose();
		}
	}
}
