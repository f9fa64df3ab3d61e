/*
 * Builds a card-like SWT row with an icon badge drawn as a filled rounded rectangle, a bold
 * primary line and a smaller secondary line, a trailing chevron, and a rounded border painted on
 * the row itself. One hover listener and one click listener are attached to the row and each of
 * its children; they set the _hovering and _pressed flags, and applyStateColors then recolors the
 * backgrounds and triggers a redraw so that paintBorder can choose a border color. The status
 * picks the border, badge and hover colors in updateStatusColors, and ERROR rows never get the
 * selection highlight. Every font and color the row creates is released by a dispose listener, and
 * a mouse-up runs the optional click action.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import com.dalvinia.plugin.wpicore.editors.testcase.modernheader.InterFontLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A clickable, badge-style status row designed to look like a modern card with a solid icon badge,
 * primary and secondary text lines, and a trailing chevron. Encodes status via border/icon/icon-background
 * color treatment.
 */
public class ClickableStatusRow extends Composite {

    /**
     * Only ERROR is styled differently: READY, WARNING and INFO fall into the same neutral branch
     * of updateStatusColors.
     */
    public enum Status {
        READY, WARNING, INFO, ERROR
    }

    /**
     * Ratio of the display's vertical DPI to 96, fixed at construction, so that scale() can
     * convert design pixels (144 DPI gives 1.5).
     */
    private final float _dpiScale;

    private final Composite _iconContainer;
    private final Label _iconLabel;
    private final Label _primaryLabel;
    private final Label _secondaryLabel;
    private final Label _chevronLabel;

    /**
     * May be null, in which case a mouse-up only clears the pressed state.
     */
    private Runnable _clickAction;
    private boolean _hovering = false;
    private boolean _pressed  = false;
    private Status  _status;

    private Font _primaryFont;
    private Font _secondaryFont;
    private Font _chevronFont;

    /**
     * Each color below is created by this row and disposed in disposeResources, even where two of
     * them share an RGB value.
     */
    private Color _primaryColor;
    private Color _secondaryColor;
    private Color _chevronColor;
    private Color _normalBgColor;
    private Color _hoverBgColor;
    private Color _borderColor;
    private Color _iconBgColor;
    /**
     * The four select colors are used only for hover and press feedback on rows whose status is
     * not ERROR.
     */
    private Color _selectSolid;
    private Color _selectBg;
    private Color _selectBorder;
    private Color _selectHover;

    public ClickableStatusRow(Composite parent, Status status) {
        super(parent, SWT.DOUBLE_BUFFERED);
        _status = status;
        _dpiScale = getDpiScale(getDisplay());

        GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = scale(10);
        layout.marginHeight = scale(4);
        layout.horizontalSpacing = scale(10);
        setLayout(layout);

        _normalBgColor = new Color(getDisplay(), ModernPanelColors.ROW_BACKGROUND);
        setBackground(_normalBgColor);

        // Must run before the badge paint listener and _iconLabel.setBackground read _iconBgColor,
        // and before the first paintBorder, or those would receive a null color.
        updateStatusColors();

        _selectSolid = new Color(getDisplay(), ModernPanelColors.SELECT_SOLID);
        _selectBg = new Color(getDisplay(), ModernPanelColors.SELECT_BG);
        _selectBorder = new Color(getDisplay(), ModernPanelColors.SELECT_BORDER);
        _selectHover = new Color(getDisplay(), ModernPanelColors.SELECT_HOVER);

        // The badge is a fixed square; at 1.5 scale, 28 becomes 42 pixels for both width and
        // height hints.
        int iconContainerSize = scale(28);

        _iconContainer = new Composite(this, SWT.DOUBLE_BUFFERED);
        GridData iconContainerData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        iconContainerData.widthHint = iconContainerSize;
        iconContainerData.heightHint = iconContainerSize;
        _iconContainer.setLayoutData(iconContainerData);
        _iconContainer.setBackground(_normalBgColor);

        final int cornerRadius = scale(12);
        // The badge has no layout of its own, so its rounded fill is painted here each time with
        // the current _iconBgColor, which setStatus can swap out.
        _iconContainer.addPaintListener(e -> {
            Rectangle bounds = _iconContainer.getClientArea();
            e.gc.setAntialias(SWT.ON);
            e.gc.setBackground(_iconBgColor);
            e.gc.fillRoundRectangle(0, 0, bounds.width, bounds.height, cornerRadius, cornerRadius);
        });

        int iconInset = scale(8);
        int iconSize = scale(16);
        // Positioned with absolute bounds because _iconContainer has no layout manager.
        _iconLabel = new Label(_iconContainer, SWT.CENTER);
        _iconLabel.setBounds(iconInset, iconInset, iconSize, iconSize);
        _iconLabel.setBackground(_iconBgColor);

        Composite textContainer = new Composite(this, SWT.NONE);
        textContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout textLayout = new GridLayout(1, false);
        textLayout.marginWidth = 0;
        textLayout.marginHeight = 2;
        textLayout.verticalSpacing = 2;
        textContainer.setLayout(textLayout);
        textContainer.setBackground(_normalBgColor);

        _primaryLabel = new Label(textContainer, SWT.NONE);
        _primaryLabel.setText("Status");
        _primaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        _primaryLabel.setBackground(_normalBgColor);
        FontData[] primaryFontData = _primaryLabel.getFont().getFontData();
        // Inter is used only on win32 and only if the loader reports success; otherwise the
        // label's default face name is kept.
        boolean useInter = "win32".equals(SWT.getPlatform()) && InterFontLoader.ensureLoaded();
        for (FontData fd : primaryFontData) {
            // Font heights are in points and are not passed through scale(), unlike the pixel
            // margins and sizes.
            fd.setHeight(13);
            fd.setStyle(SWT.BOLD);
            if (useInter) {
                fd.setName("Inter");
            }
        }
        _primaryFont = new Font(getDisplay(), primaryFontData);
        _primaryLabel.setFont(_primaryFont);
        _primaryColor = new Color(getDisplay(), ModernPanelColors.TEXT_PRIMARY);
        _primaryLabel.setForeground(_primaryColor);

        _secondaryLabel = new Label(textContainer, SWT.NONE);
        _secondaryLabel.setText("Details");
        _secondaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        _secondaryLabel.setBackground(_normalBgColor);
        FontData[] secondaryFontData = _secondaryLabel.getFont().getFontData();
        for (FontData fd : secondaryFontData) {
            fd.setHeight(11);
            if (useInter) {
                fd.setName("Inter");
            }
        }
        _secondaryFont = new Font(getDisplay(), secondaryFontData);
        _secondaryLabel.setFont(_secondaryFont);
        _secondaryColor = new Color(getDisplay(), ModernPanelColors.TEXT_SECONDARY);
        _secondaryLabel.setForeground(_secondaryColor);

        _chevronLabel = new Label(this, SWT.NONE);
        // The chevron is a single right-pointing angle quotation mark rendered as text, not an
        // image.
        _chevronLabel.setText("\u203A");
        _chevronLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        _chevronLabel.setBackground(_normalBgColor);
        FontData[] chevronFontData = _chevronLabel.getFont().getFontData();
        for (FontData fd : chevronFontData) {
            fd.setHeight(18);
            fd.setStyle(SWT.BOLD);
        }
        _chevronFont = new Font(getDisplay(), chevronFontData);
        _chevronLabel.setFont(_chevronFont);
        // Created as a separate Color from _secondaryColor so that applyStateColors can restore it
        // after interaction and each can be disposed on its own.
        _chevronColor = new Color(getDisplay(), ModernPanelColors.TEXT_SECONDARY);
        _chevronLabel.setForeground(_chevronColor);

        addPaintListener(e -> paintBorder(e.gc));

        // SWT delivers mouse events to the control under the pointer, not to its parents, so every
        // child needs the same listeners for the whole row to react as one target.
        MouseTrackAdapter hoverListener = createHoverListener();
        addMouseTrackListener(hoverListener);
        _iconContainer.addMouseTrackListener(hoverListener);
        _iconLabel.addMouseTrackListener(hoverListener);
        textContainer.addMouseTrackListener(hoverListener);
        _primaryLabel.addMouseTrackListener(hoverListener);
        _secondaryLabel.addMouseTrackListener(hoverListener);
        _chevronLabel.addMouseTrackListener(hoverListener);

        MouseAdapter clickListener = createClickListener();
        addMouseListener(clickListener);
        _iconContainer.addMouseListener(clickListener);
        _iconLabel.addMouseListener(clickListener);
        textContainer.addMouseListener(clickListener);
        _primaryLabel.addMouseListener(clickListener);
        _secondaryLabel.addMouseListener(clickListener);
        _chevronLabel.addMouseListener(clickListener);

        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        for (Control child : getChildren()) {
            child.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        }

        // Fonts and colors are not owned by the widgets, so they are freed here when the row is
        // disposed.
        addDisposeListener(e -> disposeResources());
    }

    /**
     * ERROR rows always draw the status border; other rows prefer _selectSolid while pressed, then
     * _selectBorder while hovered, then the neutral border. Width and height are reduced by one so
     * the stroke stays inside the client area.
     */
    private void paintBorder(GC gc) {
        Rectangle bounds = getClientArea();
        gc.setAntialias(SWT.ON);

        Color border;
        if (_status == Status.ERROR) {
            border = _borderColor;
        } else if (_pressed) {
            border = _selectSolid;
        } else if (_hovering) {
            border = _selectBorder;
        } else {
            border = _borderColor;
        }

        gc.setForeground(border);
        int radius = scale(6);
        gc.drawRoundRectangle(0, 0, bounds.width - 1, bounds.height - 1, radius, radius);
    }

    private MouseTrackAdapter createHoverListener() {
        return new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                setHovered(true);
            }

            @Override
            public void mouseExit(MouseEvent e) {
                // An exit also fires when the pointer moves between the row and one of its
                // children, so hover is cleared only when the computed point falls outside the
                // row's bounds.
                Rectangle bounds = getBounds();
                Point displayPt = toDisplay(e.x, e.y);
                if (!bounds.contains(displayPt)) {
                    setHovered(false);
                }
            }
        };
    }

    private MouseAdapter createClickListener() {
        return new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Fires for any mouse button.
                setPressed(true);
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // The action runs on every mouse-up received by the row or a child, after the
                // pressed state is cleared.
                setPressed(false);
                if (_clickAction != null) {
                    _clickAction.run();
                }
            }
        };
    }

    private void setHovered(boolean hovered) {
        // The early return skips recoloring and redrawing when repeated events report the same
        // state, for example when the pointer enters a child while the row is already hovered.
        if (_hovering == hovered) {
            return;
        }
        _hovering = hovered;
        applyStateColors();
    }

    private void setPressed(boolean pressed) {
        if (_pressed == pressed) {
            return;
        }
        _pressed = pressed;
        applyStateColors();
    }

    private void applyStateColors() {
        // Background choice: pressed and not ERROR gives _selectBg, hovered and not ERROR gives
        // _selectHover, hovered ERROR gives _hoverBgColor, and anything else gives _normalBgColor,
        // including an ERROR row that is pressed but not hovered.
        boolean interacting = (_hovering || _pressed) && _status != Status.ERROR;
        Color bgColor;
        if (_pressed && _status != Status.ERROR) {
            bgColor = _selectBg;
        } else if (_hovering && _status != Status.ERROR) {
            bgColor = _selectHover;
        } else if (_hovering) {
            bgColor = _hoverBgColor;
        } else {
            bgColor = _normalBgColor;
        }

        setBackground(bgColor);
        _iconContainer.setBackground(bgColor);
        _primaryLabel.setBackground(bgColor);
        _secondaryLabel.setBackground(bgColor);
        _chevronLabel.setBackground(bgColor);

        // Reaches the text container and its labels; _iconContainer is skipped so that its
        // grandchild _iconLabel keeps the badge color instead of the row color.
        for (Control child : getChildren()) {
            if (child instanceof Composite && child != _iconContainer) {
                child.setBackground(bgColor);
                for (Control grandchild : ((Composite) child).getChildren()) {
                    grandchild.setBackground(bgColor);
                }
            }
        }

        // While interacting, the chevron takes the accent color; otherwise it returns to its own
        // resting color.
        _chevronLabel.setForeground(interacting ? _selectSolid : _chevronColor);
        // A redraw is needed because paintBorder reads _hovering and _pressed only at paint time.
        redraw();
    }

    /**
     * The previous status colors are disposed before new ones are made, so repeated setStatus
     * calls do not pile up native colors; on the first call all three are still null.
     */
    private void updateStatusColors() {
        if (_borderColor != null && !_borderColor.isDisposed()) {
            _borderColor.dispose();
        }
        if (_iconBgColor != null && !_iconBgColor.isDisposed()) {
            _iconBgColor.dispose();
        }
        if (_hoverBgColor != null && !_hoverBgColor.isDisposed()) {
            _hoverBgColor.dispose();
        }

        RGB borderRgb;
        RGB iconBgRgb;
        RGB hoverBgRgb;
        switch (_status) {
            case ERROR:
                borderRgb = ModernPanelColors.STATUS_ERROR;
                iconBgRgb = ModernPanelColors.STATUS_ERROR_ICON_BG;
                hoverBgRgb = ModernPanelColors.ROW_HOVER;
                break;
            case READY:
            case WARNING:
            case INFO:
            // The default branch keeps the locals definitely assigned and sends any non-ERROR
            // value to the neutral colors.
            default:
                borderRgb = ModernPanelColors.STATUS_NEUTRAL_BORDER;
                iconBgRgb = ModernPanelColors.STATUS_NEUTRAL_ICON_BG;
                hoverBgRgb = ModernPanelColors.STATUS_NEUTRAL_HOVER;
                break;
        }

        _borderColor = new Color(getDisplay(), borderRgb);
        _iconBgColor = new Color(getDisplay(), iconBgRgb);
        _hoverBgColor = new Color(getDisplay(), hoverBgRgb);
    }

    /**
     * Only the status colors are rebuilt here; the background is not reapplied until the next
     * hover or press change. The badge container is redrawn separately because its fill comes from
     * its own paint listener.
     */
    public void setStatus(Status status) {
        if (_status == status) {
            return;
        }
        _status = status;
        updateStatusColors();
        _iconLabel.setBackground(_iconBgColor);
        redraw();
        _iconContainer.redraw();
    }

    public Status getStatus() {
        return _status;
    }

    /**
     * The image is only shown, not disposed by this row, so the caller keeps ownership of it.
     */
    public void setIcon(Image icon) {
        if (!_iconLabel.isDisposed()) {
            _iconLabel.setImage(icon);
        }
    }

    public void setPrimaryText(String text) {
        if (!_primaryLabel.isDisposed()) {
            // A null value is shown as an empty line rather than passed to Label.setText.
            _primaryLabel.setText(text != null ? text : "");
        }
    }

    public void setSecondaryText(String text) {
        if (!_secondaryLabel.isDisposed()) {
            _secondaryLabel.setText(text != null ? text : "");
        }
    }

    public void setClickAction(Runnable action) {
        _clickAction = action;
    }

    /**
     * Each resource is checked for null and for prior disposal, so an old status color already
     * freed by updateStatusColors is not disposed twice.
     */
    private void disposeResources() {
        if (_primaryFont != null && !_primaryFont.isDisposed())   _primaryFont.dispose();
        if (_secondaryFont != null && !_secondaryFont.isDisposed()) _secondaryFont.dispose();
        if (_chevronFont != null && !_chevronFont.isDisposed())   _chevronFont.dispose();
        if (_primaryColor != null && !_primaryColor.isDisposed())   _primaryColor.dispose();
        if (_secondaryColor != null && !_secondaryColor.isDisposed()) _secondaryColor.dispose();
        if (_chevronColor != null && !_chevronColor.isDisposed())   _chevronColor.dispose();
        if (_normalBgColor != null && !_normalBgColor.isDisposed()) _normalBgColor.dispose();
        if (_hoverBgColor != null && !_hoverBgColor.isDisposed())   _hoverBgColor.dispose();
        if (_borderColor != null && !_borderColor.isDisposed())    _borderColor.dispose();
        if (_iconBgColor != null && !_iconBgColor.isDisposed())    _iconBgColor.dispose();
        if (_selectSolid != null && !_selectSolid.isDisposed())    _selectSolid.dispose();
        if (_selectBg != null && !_selectBg.isDisposed())        _selectBg.dispose();
        if (_selectBorder != null && !_selectBorder.isDisposed()) _selectBorder.dispose();
        if (_selectHover != null && !_selectHover.isDisposed())  _selectHover.dispose();
    }

    private static float getDpiScale(Display display) {
        Point dpi = display.getDPI();
        return dpi.y / 96.0f;
    }

    /**
     * Rounds to the nearest pixel; 10 at a scale of 1.25 gives 12.5, which becomes 13.
     */
    private int scale(int pixels) {
        return Math.round(pixels * _dpiScale);
    }
}
