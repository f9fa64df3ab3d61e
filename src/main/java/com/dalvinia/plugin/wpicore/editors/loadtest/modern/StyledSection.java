package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import com.dalvinia.plugin.wpicore.editors.testcase.modernheader.InterFontLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A modern styled section.
 * 
 * Characteristics:
 * - "Card" appearance with solid backgrounds and rounded corners
 * - Clean bold uppercase headers with a thin bottom divider
 */
public class StyledSection extends Composite
{
    /**
     * The Font and Color fields below are created by this section and owned by it.
     * disposeResources frees them when the widget is disposed.
     */
    private final Composite _headerArea;
    private final Composite _contentArea;
    private final Label _titleLabel;
    private Font _titleFont;
    private Color _titleColor;
    private Color _headerBgColor;
    private Color _contentBgColor;
    private Color _bgColor;
    private Color _headerBorderColor;
    
    /**
     * Creates a new styled section with the given title.
     * 
     * @param parent The parent composite
     * @param title The section title (displayed in header)
     */
    public StyledSection(Composite parent, String title)
    {
        // Double buffering keeps the custom round-rect painting from flickering on resize and
        // repaint.
        super(parent, SWT.DOUBLE_BUFFERED);
        
        // Main layout - vertical stack of header and content
        GridLayout mainLayout = new GridLayout(1, false);
        mainLayout.marginWidth = 0;
        mainLayout.marginHeight = 0;
        // Zero margins and spacing make the header and content touch. Their half-rounded fills
        // then join into a single card outline.
        mainLayout.verticalSpacing = 0;
        setLayout(mainLayout);
        
        // === HEADER AREA ===
        _headerArea = new Composite(this, SWT.DOUBLE_BUFFERED);
        GridData headerData = new GridData(SWT.FILL, SWT.TOP, true, false);
        _headerArea.setLayoutData(headerData);
        GridLayout headerLayout = new GridLayout(1, false);
        headerLayout.marginWidth = 12;
        headerLayout.marginHeight = 4;
        _headerArea.setLayout(headerLayout);
        
        // Title label - uppercase
        _titleLabel = new Label(_headerArea, SWT.NONE);
        _titleLabel.setText(title != null ? title.toUpperCase() : "");
        _titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Create bold title font (Inter on Windows when available)
        FontData[] titleFontData = _titleLabel.getFont().getFontData();
        // Inter is requested only on win32, and only when the loader reports success. Otherwise
        // the platform font name is kept, with just the size and weight changed.
        boolean useInter = "win32".equals(org.eclipse.swt.SWT.getPlatform()) && InterFontLoader.ensureLoaded();
        for (FontData fd : titleFontData)
        {
            // The height is set on every FontData entry, because a font can have more than one.
            fd.setHeight(11);  // Small header font
            fd.setStyle(SWT.BOLD);
            if (useInter) {
                fd.setName("Inter");
            }
        }
        // The Font and Colors created from here on are OS resources that the garbage collector
        // does not release. Each one must also be disposed in disposeResources.
        _titleFont = new Font(getDisplay(), titleFontData);
        _titleLabel.setFont(_titleFont);
        _titleColor = new Color(getDisplay(), WpiTheme.TEXT_TITLE);
        _titleLabel.setForeground(_titleColor);
        
        // Panel background behind the rounded header and content
        _bgColor = new Color(getDisplay(), WpiTheme.PANEL_BG);
        setBackground(_bgColor);
        _headerBgColor = new Color(getDisplay(), WpiTheme.HEADER_BG);
        // The composite gets the panel color so the corners outside the rounded fill show the page
        // behind. The label gets the header color so it blends into the painted fill.
        _headerArea.setBackground(_bgColor);  // Header draws its own rounded BG
        _titleLabel.setBackground(_headerBgColor);
        
        // === CONTENT AREA ===
        // White card content area
        _contentArea = new Composite(this, SWT.DOUBLE_BUFFERED);
        GridData contentData = new GridData(SWT.FILL, SWT.FILL, true, true);
        _contentArea.setLayoutData(contentData);
        GridLayout contentLayout = new GridLayout(1, false);
        contentLayout.marginWidth = 10;
        contentLayout.marginHeight = 5;
        _contentArea.setLayout(contentLayout);
        _contentBgColor = new Color(getDisplay(), WpiTheme.CARD_BG);
        // Same scheme as the header: the composite background shows only at the rounded corners.
        // The paint listener supplies the white card fill.
        _contentArea.setBackground(_bgColor);  // Content draws its own rounded BG
        
        _headerBorderColor = new Color(getDisplay(), WpiTheme.HEADER_BORDER);
        
        // Paint handlers for rounded backgrounds
        _headerArea.addPaintListener(e -> paintHeader(e.gc));
        _contentArea.addPaintListener(e -> paintContent(e.gc));
        
        // Without this listener the title font and the six colors would leak each time a section
        // is disposed.
        addDisposeListener(e -> disposeResources());
    }
    
    /**
     * Paint the header with rounded top corners.
     */
    private void paintHeader(GC gc)
    {
        Rectangle bounds = _headerArea.getClientArea();
        int radius = WpiTheme.CARD_RADIUS;
        gc.setAntialias(SWT.ON);
        
        // Draw rounded top rectangle for header
        gc.setBackground(_headerBgColor);
        // Extend below the visible area so only the top corners appear rounded
        gc.fillRoundRectangle(0, 0, bounds.width, bounds.height + radius, radius, radius);
        
        // Bottom border
        gc.setForeground(_headerBorderColor);
        // Drawn after the fill so it stays visible. For a header 30 px high, the fill covers rows
        // 0–37 with the bottom rounding clipped away, and this line lands on row 29.
        gc.drawLine(0, bounds.height - 1, bounds.width - 1, bounds.height - 1);
    }
    
    /**
     * Paint the content with rounded bottom corners.
     */
    private void paintContent(GC gc)
    {
        Rectangle bounds = _contentArea.getClientArea();
        // The fill spans y = -radius to bounds.height. For a content area 100 px high that is -8
        // to 100, so the top rounding is clipped and only the bottom corners show.
        int radius = WpiTheme.CARD_RADIUS;
        gc.setAntialias(SWT.ON);
        
        // Draw rounded bottom rectangle for content
        gc.setBackground(_contentBgColor);
        // Start above the visible area so only the bottom corners appear rounded
        gc.fillRoundRectangle(0, -radius, bounds.width, bounds.height + radius, radius, radius);
    }
    
    /**
     * Gets the content area where child widgets should be placed.
     */
    public Composite getContentArea()
    {
        return _contentArea;
    }
    
    /**
     * Sets the section title (displayed in uppercase).
     */
    public void setTitle(String title)
    {
        // The title may be set after disposal, such as from a late update. The guard avoids SWT's
        // widget-disposed error.
        if (!_titleLabel.isDisposed())
        {
            _titleLabel.setText(title != null ? title.toUpperCase() : "");
            _titleLabel.requestLayout();
        }
    }
    
    /**
     * Gets the section title.
     */
    public String getTitle()
    {
        // This returns the uppercased text, so it may differ from what was passed to setTitle.
        return _titleLabel.getText();
    }
    
    /**
     * Sets custom layout for content area children.
     */
    public void setContentLayout(GridLayout layout)
    {
        // Replacing the layout drops the default 10/5 margins unless the new layout sets its own.
        _contentArea.setLayout(layout);
    }
    
    /**
     * The null and disposed checks let this run more than once without error.
     */
    private void disposeResources()
    {
        if (_titleFont != null && !_titleFont.isDisposed())
        {
            _titleFont.dispose();
        }
        if (_titleColor != null && !_titleColor.isDisposed())
        {
            _titleColor.dispose();
        }
        if (_headerBgColor != null && !_headerBgColor.isDisposed())
        {
            _headerBgColor.dispose();
        }
        if (_contentBgColor != null && !_contentBgColor.isDisposed())
        {
            _contentBgColor.dispose();
        }
        if (_bgColor != null && !_bgColor.isDisposed())
        {
            _bgColor.dispose();
        }
        if (_headerBorderColor != null && !_headerBorderColor.isDisposed())
        {
            _headerBorderColor.dispose();
        }
    }
}
