package com.dalvinia.plugin.wpicore.editors.testcase.modernheader;

import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Card-style toggle: optional icon, main text (bold when selected) and an optional smaller meta
 * line. A click can select it but never deselect it.
 */
public class MetaToggleButton extends Composite {

    private Label iconLabel;
    private Label mainLabel;
    private Label metaLabel;

    private boolean isSelected;
    private boolean isHovering;
    private boolean isReplaying;
    private Font boldFont;
    private Font mainFont;
    private Font smallFont;
    private Image unselectedIcon;
    private Image selectedIcon;

    private List<SelectionListener> selectionListeners = new ArrayList<>();

    // Font sizes
    private static final int MAIN_LABEL_POINT_SIZE = 13;
    private static final int META_LABEL_POINT_SIZE = 11;

    public MetaToggleButton(Composite parent, int style) {
        super(parent, style);

        // Order matters: labels take mainFont and smallFont, and the listeners attach to the
        // labels, so fonts and content must exist first.
        initFonts();
        createContent();
        setupListeners();

        // These fonts are created by initFonts and owned by this widget. A dispose listener frees
        // them whether the button is disposed itself or through its parent.
        addDisposeListener(e -> {
            if (boldFont != null && !boldFont.isDisposed()) {
                boldFont.dispose();
            }
            if (mainFont != null && !mainFont.isDisposed()) {
                mainFont.dispose();
            }
            if (smallFont != null && !smallFont.isDisposed()) {
                smallFont.dispose();
            }
        });

        // On Windows, draw a rounded outline around the whole card.
        if (ToggleButtonGroup.IS_WIN) {
            addPaintListener(e -> {
                Rectangle b = getClientArea();
                e.gc.setAntialias(SWT.ON);
                e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
                e.gc.setLineWidth(1);
                // Width and height minus 1 keep the 1-pixel outline inside the client area.
                e.gc.drawRoundRectangle(0, 0, b.width - 1, b.height - 1, 6, 6);
            });
        }
    }

    private void initFonts() {
        // Inter (bundled) on Windows, with the system UI font as a fallback
        // elsewhere or when loading fails.
        String fontName;
        if (ToggleButtonGroup.IS_WIN && InterFontLoader.ensureLoaded()) {
            fontName = InterFontLoader.FONT_FAMILY;
        } else {
            FontData[] baseFontData = getDisplay().getSystemFont().getFontData();
            // Only the first entry's name is used; size and style come from the constants.
            fontName = baseFontData[0].getName();
        }

        // Main label font - bold when selected
        FontData boldFd = new FontData(fontName, MAIN_LABEL_POINT_SIZE, SWT.BOLD);
        boldFont = new Font(getDisplay(), boldFd);

        // Main label font - regular when not selected
        FontData mainFd = new FontData(fontName, MAIN_LABEL_POINT_SIZE, SWT.NONE);
        mainFont = new Font(getDisplay(), mainFd);

        // Meta label font
        FontData smallFd = new FontData(fontName, META_LABEL_POINT_SIZE, SWT.NONE);
        smallFont = new Font(getDisplay(), smallFd);
    }

    private void createContent() {
        GridLayout layout = new GridLayout(2, false); // icon + text column
        layout.marginWidth = ToggleButtonGroup.IS_WIN ? 12 : 8;
        layout.marginHeight = ToggleButtonGroup.IS_WIN ? 4 : 0;
        layout.horizontalSpacing = 6;
        layout.verticalSpacing = 0;
        setLayout(layout);

        // Icon label - fixed size to prevent flickering when icon appears/disappears
        iconLabel = new Label(this, SWT.NONE);
        // Spanning two rows keeps the icon beside both the main and the meta line.
        GridData iconGd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 2);
        iconGd.widthHint = 24;   // Fixed width
        iconGd.heightHint = 24;  // Fixed height
        iconLabel.setLayoutData(iconGd);
        // Stays hidden until setImage or setIcons supplies an image.
        iconLabel.setVisible(false);  // Hidden by default

        // Main text label
        mainLabel = new Label(this, SWT.NONE);
        mainLabel.setFont(mainFont);
        mainLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Meta text label
        metaLabel = new Label(this, SWT.NONE);
        metaLabel.setFont(smallFont);
        metaLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        updateColors();
    }

    private void setupListeners() {
        // Mouse adapter for clicks
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // A click on an already selected button does nothing, so it never deselects or
                // notifies twice. setSelection itself never notifies.
                if (!isSelected) {
                    setSelection(true);
                    notifySelectionListeners();
                }
            }
        };

        // Mouse track adapter for hover
        MouseTrackAdapter trackAdapter = new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                isHovering = true;
                updateColors();
                // Explicitly redraw the parent
                if (getParent() != null && !getParent().isDisposed()) {
                    getParent().redraw();
                }
                // Change cursor to hand
                setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }

            @Override
            public void mouseExit(MouseEvent e) {
                isHovering = false;
                updateColors();
                // Explicitly redraw the parent
                if (getParent() != null && !getParent().isDisposed()) {
                    getParent().redraw();
                }
                // Reset cursor
                setCursor(null);
            }
        };

        // Add listeners to composite
        addMouseListener(mouseAdapter);
        addMouseTrackListener(trackAdapter);

        // Add listeners to child labels so clicks work everywhere
        iconLabel.addMouseListener(mouseAdapter);
        iconLabel.addMouseTrackListener(trackAdapter);

        mainLabel.addMouseListener(mouseAdapter);
        mainLabel.addMouseTrackListener(trackAdapter);

        metaLabel.addMouseListener(mouseAdapter);
        metaLabel.addMouseTrackListener(trackAdapter);
    }

    private void updateColors() {
        Color bgColor;
        Color fgColor;
        Color metaFgColor;

        // Selection takes priority over hover; replaying overrides only the main text color, not
        // the background or meta color.
        if (isSelected) {
            // Selected state - entire button uses select background from theme
            bgColor = new Color(getDisplay(), WpiTheme.SELECT_BG);
            fgColor = new Color(getDisplay(), 0x33, 0x33, 0x33);       // Dark text
            metaFgColor = new Color(getDisplay(), 0x88, 0x88, 0x88);   // Medium gray
        } else if (isHovering) {
            // Hover state
            bgColor = new Color(getDisplay(), WpiTheme.SELECT_HOVER);
            fgColor = new Color(getDisplay(), 0x33, 0x33, 0x33);       // Dark text
            metaFgColor = new Color(getDisplay(), 0x88, 0x88, 0x88);   // Medium gray
        } else {
            // Unselected/default state - white button background
            bgColor = new Color(getDisplay(), 0xFF, 0xFF, 0xFF);
            fgColor = new Color(getDisplay(), 0x33, 0x33, 0x33);       // Dark text
            metaFgColor = new Color(getDisplay(), 0x88, 0x88, 0x88);   // Medium gray
        }

        // Override with green when replaying
        if (isReplaying) {
            fgColor = new Color(getDisplay(), 0x5c, 0xb8, 0x8a);  // Green
        }

        // Apply colors and fonts
        mainLabel.setForeground(fgColor);
        metaLabel.setForeground(metaFgColor);
        mainLabel.setFont(isSelected ? boldFont : mainFont);

        // On Windows, paint the card and its labels with the state background.
        if (ToggleButtonGroup.IS_WIN) {
            setBackground(bgColor);
            iconLabel.setBackground(bgColor);
            mainLabel.setBackground(bgColor);
            metaLabel.setBackground(bgColor);
        }
    }

    /**
     * Set the main text.
     */
    public void setMainText(String text) {
        mainLabel.setText(text);
        layout(true, true);
        redraw();
    }

    /**
     * Set meta text.
     * Automatically hides the meta label if text is empty or null.
     */
    public void setMetaText(String text) {
        // Whitespace-only text counts as empty and hides the label, though the text is still
        // stored on it.
        boolean isEmpty = (text == null || text.trim().isEmpty());
        metaLabel.setText(text != null ? text : "");  //$NON-NLS-1$
        metaLabel.setVisible(!isEmpty);

        // Update layout data to exclude/include from layout
        Object layoutData = metaLabel.getLayoutData();
        // Exclude removes the hidden label from the grid so it takes no space; hiding it alone
        // would leave a gap.
        if (layoutData instanceof GridData) {
            ((GridData) layoutData).exclude = isEmpty;
        }

        layout(true, true);
        redraw();
    }

    /**
     * Set both texts at once.
     */
    public void setText(String mainText, String metaText) {
        mainLabel.setText(mainText);

        boolean isEmpty = (metaText == null || metaText.trim().isEmpty());
        metaLabel.setText(metaText != null ? metaText : "");  //$NON-NLS-1$
        metaLabel.setVisible(!isEmpty);

        // Update layout data
        Object layoutData = metaLabel.getLayoutData();
        if (layoutData instanceof GridData) {
            ((GridData) layoutData).exclude = isEmpty;
        }

        layout(true, true);
        redraw();
    }

    /**
     * Set icon image.
     */
    public void setImage(Image icon) {
        // Leaves the stored icon pair untouched, so a later setSelection with both icons set
        // replaces this image.
        iconLabel.setImage(icon);
        iconLabel.setVisible(icon != null);
        layout(true, true);
    }

    /**
     * Set both unselected and selected icons.
     * The appropriate icon will be shown based on selection state.
     */
    public void setIcons(Image unselected, Image selected) {
        this.unselectedIcon = unselected;
        this.selectedIcon = selected;

        // Set initial icon based on current selection state
        if (unselected != null && selected != null) {
            iconLabel.setImage(isSelected ? selected : unselected);
            iconLabel.setVisible(true);
        }
        layout(true, true);
        redraw();
    }

    /**
     * Set selection state.
     */
    public void setSelection(boolean selected) {
        // Updates the look only; selection listeners are not notified.
        this.isSelected = selected;

        // Swap to appropriate icon
        if (selectedIcon != null && unselectedIcon != null) {
            iconLabel.setImage(selected ? selectedIcon : unselectedIcon);
            iconLabel.setVisible(true);
        }

        updateColors();
        redraw();
    }

    /**
     * Set replaying state (changes text to green).
     */
    public void setReplaying(boolean replaying) {
        this.isReplaying = replaying;
        updateColors();
        redraw();
    }

    public boolean getSelection() {
        return isSelected;
    }

    public boolean isHovering() {
        return isHovering;
    }

    public void addSelectionListener(SelectionListener listener) {
        // Duplicates are ignored, so each listener is called once per selection.
        if (!selectionListeners.contains(listener)) {
            selectionListeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    private void notifySelectionListeners() {
        Event event = new Event();
        event.widget = this;
        SelectionEvent selEvent = new SelectionEvent(event);
        // Iterating a copy lets a listener add or remove listeners during notification without a
        // ConcurrentModificationException.
        for (SelectionListener listener : new ArrayList<>(selectionListeners)) {
            listener.widgetSelected(selEvent);
        }
    }
}
