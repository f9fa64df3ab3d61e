package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Major dialog asking the user if they want demo mode or
 * pro mode.  This dialog should only be used when absolutely
 * necessary, but should never be summoned when it is impossible
 * for the user to decide.  During a fresh installation, pro mode
 * is selected by default.  Therefore, only summon this dialog boxed
 * when pro mode fails.
 *
 */
public class ApplicationModeDialog extends Dialog {
    public ApplicationModeDialog(Shell parentShell) {
        super(parentShell);
        init();
    }

    /**
     * Title and close box only, with no resize. APPLICATION_MODAL blocks input to every other
     * window until the user picks a mode or closes this dialog.
     */
    private void init() {
        setShellStyle(SWT.TITLE|SWT.CLOSE|SWT.APPLICATION_MODAL);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // requestNewMode sets _result before calling open(), so a dialog opened through it is
        // titled with the explanatory text for the mode it needs.
        if ( _result != null) {
            getShell().setText(_explanatory_text);
        } else  {
            getShell().setText(TextFactory.getText("ApplicationModeDialog.title"));
        }
        // A fresh composite with zero margins lets the canvas sit flush against the dialog edges.
        parent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth  = 0;
        layout.marginHeight = 0;
        parent.setLayout(layout);
        createImageRegion(parent);
        return parent;
    }

    /** Rectangles the mouse was previously in and is currently in. */
    private Rectangle _mouse_was_in = null, _mouse_is_in = null;

    /** Which mode did the user select? */
    private ApplicationMode.Mode _result = null;

    /**
     * Rectangles the user may not pick. They are grayed out and ignore hover and clicks.
     * requestNewMode adds DEMO_RECT when pro mode is required.
     */
    private Set<Rectangle> _disabled = new HashSet<Rectangle>();
    private static Set<Rectangle> JUST_UNDERLINE;

    private String _explanatory_text;

    private Image _image;
    private Canvas _canvas;
    private Color _blue_color;

    /** Alpha used when graying out or highlighting a region. */
    private static final int ALPHA = 150;

    /** Color to use as a secondary selection */
    private static final RGB BLUE_COLOR = WpiTheme.SELECT_SOLID;

    /** Bounds of the selectors, in image coordinates */
    private static final Rectangle DEMO_RECT, PRO_RECT, MOINFO_RECT;

    /** Array of the highlightable rectangles, convenient for comparisons */
    private static final Rectangle[] ALL_RECTANGLES;

    private void createImageRegion(Composite parent) {
        _image = WPImageCache.getInstance().getImage("edition-splash.png");

        // NO_BACKGROUND means SWT does not clear the canvas before painting, so the paint listener
        // must cover every pixel. Sizing the canvas to the image and drawing the image first does
        // that.
        _canvas = new Canvas(parent, SWT.NO_BACKGROUND);
        _canvas.setBackground(null);
        parent.setBackground(null);
        _canvas.setLayoutData(new GridData(_image.getImageData().width, _image.getImageData().height));
        _canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.setAdvanced(true);
                e.gc.setAntialias(SWT.ON);
                e.gc.drawImage(_image, 0, 0);
                // Overlays are drawn after the image so the highlight and gray-out sit on top of
                // it. Only rectangles in ALL_RECTANGLES are painted.
                for ( Rectangle r : ALL_RECTANGLES ) paintSelectedRectangle(e.gc, r);
                // After a paint, the painted hover state becomes the previous one, so noticeMouse
                // compares against what is on screen.
                _mouse_was_in = _mouse_is_in;
            }
        });
        _canvas.addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) { noticeMouse(e); }
        });
        _canvas.addMouseTrackListener(new MouseTrackListener() {
            public void mouseEnter(MouseEvent e) { noticeMouse(e); }
            public void mouseExit(MouseEvent e)  { forgetMouse();  }
            public void mouseHover(MouseEvent e) {                 }
        });
        _canvas.addMouseListener(new MouseListener() {
            // Nothing interesting to do with:
            public void mouseDoubleClick(MouseEvent e) { }
            public void mouseDown(MouseEvent e) { }

            // But here, we get action.
            public void mouseUp(MouseEvent e) {
                // Disabled rectangles ignore clicks even when the pointer is inside them.
                if (PRO_RECT.contains(e.x, e.y) &&  (! _disabled.contains(PRO_RECT)) ) {
                    clicked(ApplicationMode.Mode.LOADTESTER);
                }
                if (DEMO_RECT.contains(e.x, e.y) &&  (! _disabled.contains(DEMO_RECT)) ) {
                    clicked(ApplicationMode.Mode.DEMO);
                }
                if ( MOINFO_RECT.contains(e.x, e.y) ) {
                    clickedMoreInfo();
                }
            }
        });
    }

    /** Update selection based on mouse coordinates when coming **/
    private void noticeMouse(MouseEvent e) {
        // If regions overlap, the last matching entry in ALL_RECTANGLES wins.
        _mouse_is_in = null;

        for ( Rectangle r : ALL_RECTANGLES ) { 
            if ( r.contains(e.x, e.y) &&  (! _disabled.contains(r)) ) {
                _mouse_is_in = r;
            } 
        }
            
        // Don't do anything if the mouse is still in the same spot.
        if ( _mouse_is_in == _mouse_was_in ) return;
        // The 10-pixel margin on each side also repaints strokes drawn on or past the rectangle's
        // edge, such as the 3-pixel underline at r.y+r.height. For PRO_RECT (388,256,75,12) this
        // repaints (378,246,95,32). Redrawing the old rectangle as well erases its highlight.
        if ( _mouse_is_in  != null ) _canvas.redraw(_mouse_is_in.x-10,  _mouse_is_in.y-10,  _mouse_is_in.width+20,  _mouse_is_in.height+20, false);
        if ( _mouse_was_in != null ) _canvas.redraw(_mouse_was_in.x-10, _mouse_was_in.y-10, _mouse_was_in.width+20, _mouse_was_in.height+20, false);
        _mouse_was_in = _mouse_is_in;
    }

    /** No part of the UI is currently selected (due to the mouse leaving the window) **/
    private void forgetMouse() {
        // Only the region losing its highlight is repainted. Clearing both fields makes the next
        // mouse entry count as a change.
        if ( _mouse_is_in != null ) _canvas.redraw(_mouse_is_in.x-10,  _mouse_is_in.y-10,  _mouse_is_in.width+20,  _mouse_is_in.height+20, false);
        _mouse_is_in = _mouse_was_in = null;
    }

   /**
    * Fill / highlight / border the specified rectangle as appropriate.
    * 
    */
   private void paintSelectedRectangle(GC gc, Rectangle r) {
       // The color is created once, on the first paint. It is registered with ResourceDisposer
       // against the shell instead of being disposed here.
       if ( _blue_color == null ) {
           Shell shell = getShell();
           _blue_color = new Color(shell.getDisplay(), BLUE_COLOR);
           ResourceDisposer.disposeWithWidget(_blue_color, shell);
        }

       // Disabled takes precedence over hover, so a grayed region is never highlighted.
       if (_disabled.contains(r)) {
           // Ad hoc graying of disabled feature, no image file necessary
           gc.setAlpha(ALPHA);
           gc.setBackground(ColorCache.GREY_BG);
           gc.fillRoundRectangle(r.x, r.y, r.width, r.height, 0, 0);
       }
       else if (_mouse_is_in == r) {
           // Regions in JUST_UNDERLINE get a translucent line along their bottom edge. All others
           // get a white-and-black outline.
           if ( JUST_UNDERLINE.contains(r) ) {
               gc.setLineWidth(3);
               gc.setAlpha(ALPHA);
               gc.setForeground(_blue_color);
               gc.drawLine(r.x, r.y+r.height, r.x+r.width, r.y+r.height);
           } else {
               gc.setLineWidth(1);
               gc.setAlpha(ALPHA);
               gc.setForeground(ColorCache.WHITE);
               gc.drawRoundRectangle(r.x+1, r.y+1, r.width-1, r.height-1, 1,1);
               gc.setForeground(ColorCache.BLACK);
               gc.drawRoundRectangle(r.x, r.y, r.width-1, r.height-1, 1,1);
               // The last black border is drawn fully opaque so the outline stays crisp over the
               // translucent strokes.
               gc.setAlpha(255);
               gc.setForeground(ColorCache.BLACK);
               gc.drawRoundRectangle(r.x, r.y, r.width, r.height, 0,0);
           }
       }
   }

   /**
    * Informs user they are entering into demo mode.
    */
   private static boolean proceedWithDemoMode(Shell shell) {
       // True only when the acceptance dialog returns OK_ID.
       int rc = AccountActionDialog.openDemoModeAcceptanceDialog(shell);
       if ( rc == IDialogConstants.OK_ID ) return true;
       return false;
   }

   private static String[] getDescriptions(List<LicenseAcquisitionOption> options) {
       // Descriptions keep list order, so the index MultipleChoiceDialog returns selects the
       // matching entry in options.
       String[] descriptions = new String[options.size()];
       for (ListIterator<LicenseAcquisitionOption> li = options.listIterator(); li.hasNext();) {
           descriptions[li.nextIndex()] = li.next().getDescription();
       }
       return descriptions;
   }

   /**
    *
    * @param shell - Parent window for any dialogs summoned by this method
    * @param mode - Selected mode chosen by the user
    * @return return value is normally true, sometimes informing caller that process could
    *         not be completed.
    */
   public static boolean chooseLicenseFor(Shell shell, ApplicationMode.Mode mode) {
       // Demo mode needs no license and always reports success here.
       if (mode == ApplicationMode.Mode.DEMO) {
           proceedWithDemoMode(shell);
           return true;
       }
       // Need Pro Mode, and Pro mode is already licensed:
       if ( ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.LOADTESTER ) return true;

       // The order here is the order the choices are listed in, and the index the choice dialog
       // returns.
       List<LicenseAcquisitionOption> options = new ArrayList<LicenseAcquisitionOption>(5);
       options.add(new OpenGetUrlOption());
       options.add(new DownloadExistingLicenseOption());
       options.add(new ImportLicenseOption());
       MultipleChoiceDialog dialog = new MultipleChoiceDialog(
                                             shell,
                                             TextFactory.getText("ApplicationModeDialog.SubDialog.title"),
                                             thankYouForInterestText(),
                                             getDescriptions(options));
       int result = dialog.open();
       // A negative result means the choice dialog was cancelled, so the mode dialog stays open.
       // Otherwise the chosen option's own result decides whether licensing succeeded.
       if (result < 0) return false;
       return options.get(result).run(shell);
   }

    private static String thankYouForInterestText() {
        return TextFactory.getText("ApplicationModeDialog.interest.LOADTESTER");
    }

    /** User clicked one of the two icons (Demo or Pro mode). Update application state. */
    protected void clicked(ApplicationMode.Mode mode) {
       // A false result keeps this dialog open so the user can pick again.
       if ( chooseLicenseFor(getShell(), mode) ) {
           _result = mode;
           close();
       }
    }

    /** User would like more information.  Open the purchase URL. */
    protected void clickedMoreInfo() {
        PortalActions.openURL(SystemProperties.getInstance().getBuyProLink());
    }

    /**
     * With no button bar, the dialog ends only by a successful mode click or the shell's close
     * box.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        return null;
    }
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (_result != null) {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }
    }

    /**
     * Main entry point into this class.  This method will block until the
     * user has made a decision.
     *
     * @return the mode the user selected, or the best licensed mode if the
     *  user made no selection.
     */
    public ApplicationMode.Mode requestNewMode(ApplicationMode.Mode m) {
        if (m == ApplicationMode.Mode.DEMO) {
            _explanatory_text = TextFactory.getText("ApplicationModeDialog.needs_demo");
        }

        // If Pro mode is needed, disallow selecting Demo mode:
        if (m == ApplicationMode.Mode.LOADTESTER) {
            _explanatory_text = TextFactory.getText("ApplicationModeDialog.needs_pro");
            _disabled.add(DEMO_RECT);
        }

        // Preloaded so that closing the dialog without a choice returns the best licensed mode.
        _result = ApplicationMode.getInstance().getBestLicensedMode();
        open();
        return _result;
    }

    static {
        JUST_UNDERLINE = new HashSet<Rectangle>();

        // Bounds of Demo mode selector, in image coordinates
        DEMO_RECT    = mkRect(374,  32, 622,152);
        // Bounds of Pro mode selector, in image coordinates
        PRO_RECT     = mkRect(388, 256, 463,268);
        // Bounds of the moreInfo URL link, in image coordinates
        MOINFO_RECT  = mkRect(374, 112, 622,232);
        // Grading / underlining mode:
        JUST_UNDERLINE.add(PRO_RECT);
        ALL_RECTANGLES = new Rectangle[] { PRO_RECT , MOINFO_RECT };
    }

    /**
     * Converts corner coordinates to x, y, width, height. For example, mkRect(388, 256, 463, 268)
     * gives width 75 and height 12.
     */
    private static Rectangle mkRect(int x, int y, int u, int v) {
        return new Rectangle(x,y, u-x, v-y);
    }
}
