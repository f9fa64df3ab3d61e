package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A single summary item that is used to display a value and
 * a label for the value.
 * 
 * The SummaryItem displays as:
 *   LABEL (top, smaller, gray)
 *   VALUE (bottom, larger, dark)
 */
public class SummaryItem extends Composite
{
    /**
     * The fonts and colors below are created per instance and released by disposeResources on
     * dispose.
     */
    private final Label _label;
    private final Label _value;
    private final Font _labelFont;
    private final Font _valueFont;
    private final Color _labelColor;
    private final Color _valueColor;
    
    /**
     * Creates a new Summary Item with the given label and a "--" placeholder value.
     * 
     * @param parent The parent composite
     * @param labelText The label text (displayed in uppercase)
     */
    public SummaryItem(Composite parent, String labelText)
    {
        super(parent, SWT.NONE);
        
        // Vertical layout: label on top, value below
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 2;
        setLayout(layout);
        
        // === LABEL ===
        _label = new Label(this, SWT.NONE);
        // labelText must be non-null here. Null throws, unlike setLabelText, which maps null to an
        // empty string.
        _label.setText(labelText.toUpperCase());
        _label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        
        // Label styling - small, gray, uppercase
        Color labelColor = new Color(getDisplay(), ModernPanelColors.LABEL_TEXT);
        _label.setForeground(labelColor);
        _labelColor = labelColor;
        
        // Smaller font for label
        FontData[] labelFontData = _label.getFont().getFontData();
        for (FontData fd : labelFontData)
        {
            // A fixed height of 10 overrides the platform default size, keeping the caption
            // smaller than the 14-point value.
            fd.setHeight(10);  // Smaller than default
        }
        _labelFont = new Font(getDisplay(), labelFontData);
        _label.setFont(_labelFont);
        
        // === VALUE ===
        _value = new Label(this, SWT.NONE);
        // "--" marks a value not yet set, and setValue(null) restores it. getValue therefore
        // returns "--" rather than null or an empty string.
        _value.setText("--");
        _value.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        
        // Value styling - larger, bolder, dark
        Color valueColor = new Color(getDisplay(), ModernPanelColors.VALUE_TEXT);
        _value.setForeground(valueColor);
        _valueColor = valueColor;
        
        // Larger, bold font for value
        FontData[] valueFontData = _value.getFont().getFontData();
        for (FontData fd : valueFontData)
        {
            fd.setHeight(14);
            fd.setStyle(SWT.BOLD);
        }
        _valueFont = new Font(getDisplay(), valueFontData);
        _value.setFont(_valueFont);
        
        // Dispose resources
        addDisposeListener(e -> disposeResources());
    }
    
    /**
     * Sets the summary item value text.
     */
    public void setValue(String text)
    {
        // Skipped once disposed, so late updates on a closed panel do nothing.
        if (!_value.isDisposed())
        {
            _value.setText(text != null ? text : "--");
            _value.requestLayout();
        }
    }
    
    /**
     * Gets the summary item value text.
     */
    public String getValue()
    {
        return _value.getText();
    }
    
    /**
     * Sets the label text.
     */
    public void setLabelText(String text)
    {
        if (!_label.isDisposed())
        {
            _label.setText(text != null ? text.toUpperCase() : "");
            // requestLayout is needed because a Label does not resize itself when its text
            // changes. The new text could otherwise be clipped.
            _label.requestLayout();
        }
    }
    
    /**
     * Sets the background color for both label and value.
     */
    @Override
    public void setBackground(Color color)
    {
        // Child labels do not take the composite's background automatically, so it is copied to
        // both. The disposed checks allow calls during teardown.
        super.setBackground(color);
        if (!_label.isDisposed())
        {
            _label.setBackground(color);
        }
        if (!_value.isDisposed())
        {
            _value.setBackground(color);
        }
    }
    
    /**
     * This disposes only the resources this item created, never the color passed to setBackground,
     * which belongs to the caller. Repeated calls are harmless.
     */
    private void disposeResources()
    {
        if (_labelFont != null && !_labelFont.isDisposed())
        {
            _labelFont.dispose();
        }
        if (_valueFont != null && !_valueFont.isDisposed())
        {
            _valueFont.dispose();
        }
        if (_labelColor != null && !_labelColor.isDisposed())
        {
            _labelColor.dispose();
        }
        if (_valueColor != null && !_valueColor.isDisposed())
        {
            _valueColor.dispose();
        }
    }
}
