/*
 * Wraps a single Text in a Composite with a zero-margin FillLayout and forwards most widget calls
 * and listener registration to that Text. Key presses go to an optional KeyFilter, and gaining
 * focus or a successful setFocus selects all text. An optional preferred width in characters
 * replaces the computed width. It is measured once from the font's average character width and
 * cached until setPreferredWidth is called again.
 */
package com.dalvinia.swt;

import com.dalvinia.swt.text.KeyFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ValidatedText extends Composite implements KeyListener, FocusListener {


    public ValidatedText( Composite composite, int style) {
        super(composite, SWT.NONE);
        FillLayout layout = new FillLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        // The Text gets the caller's style while the composite itself is plain, and this object
        // listens to its own Text for keys and focus.
        _text = new Text(this, style);
        _text.addKeyListener(this);
        _text.addFocusListener(this);
    }


    @Override
    public boolean isDisposed() {
        // Disposal is reported from the inner Text; while _text is still null, before the
        // constructor assigns it, the answer is false.
        if (_text == null) {
            return false;
        }
        return _text.isDisposed();
    }


    @Override
    public boolean setFocus() {
        boolean focused = super.setFocus();
        if (focused) {
            _text.selectAll();
        }
        return focused;
    }


    /**
     * valid only for fixed width fonts
     *
     * @param chars preferred width in characters
     */
    public void setPreferredWidth( int chars) {
        // Resetting _text_width makes getTextWidth measure again for the new count.
        _min_chars = chars;
        _text_width = -1;
    }


    public void setKeyFilter( KeyFilter filter) {
        _key_filter = filter;
    }


    /**
     * Listeners registered through these methods attach to the inner Text, so their events come
     * from the Text, not from this composite.
     */
    public void addModifyListener( ModifyListener listener) {
        _text.addModifyListener(listener);
    }


    public void addVerifyListener( VerifyListener listener) {
        _text.addVerifyListener(listener);
    }


    public void addKeyListener( KeyListener listener) {
        _text.addKeyListener(listener);
    }


    public void addListener( int event, Listener listener) {
        _text.addListener(event, listener);
    }


    public void removeListener( int event, Listener listener) {
        _text.removeListener(event, listener);
    }


    public void removeKeyListener( KeyListener listener) {
        _text.removeKeyListener(listener);
    }


    public void removeModifyListener( ModifyListener listener) {
        _text.removeModifyListener(listener);
    }


    public void removeVerifyListener( VerifyListener listener) {
        _text.removeVerifyListener(listener);
    }


    public Text getTextWidget() {
        return _text;
    }


    public void setText( String text) {
        _text.setText(text);
    }


    public String getText() {
        return _text.getText();
    }


    public Point computeSize( int wHint, int hHint, boolean flushCache) {
        Point size = _text.computeSize(wHint, hHint, flushCache);
        // With a character count set, width comes from it, ignoring wHint; height comes from the
        // Text. For example, 10 chars, an average char width of 7 and a border of 1 give 84 + 14 = 98.
        if (_min_chars > -1) {
            size.x = getTextWidth() + 2 * (_text.getBorderWidth() + 6);
        }
        return size;
    }


    /**
     * Sets both the composite and the Text directly, independent of the layout.
     */
    public void setSize( int width, int height) {
        super.setSize(width, height);
        _text.setSize(width, height);
    }


    public void setSize( Point point) {
        super.setSize(point);
        _text.setSize(point);
    }


    public void setSelection( int start, int end) {
        _text.setSelection(start, end);
    }


    private int getTextWidth() {
        if (_text_width > -1) {
            return _text_width;
        }
        // A temporary GC on this composite reads the font metrics and is disposed right after; the
        // product is truncated, so 8 chars at an average width of 6 give (int) 57.6 = 57.
        GC gc = new GC(this);
        FontMetrics fm = gc.getFontMetrics();
        _text_width = (int) (_min_chars * fm.getAverageCharWidth() * 1.2);
        gc.dispose();
        return _text_width;
    }


    /**
     * Only the Text changes its enabled state; the composite's own state is left alone.
     */
    public void setEnabled( boolean enabled) {
        _text.setEnabled(enabled);
    }


    public void setEditable( boolean editable) {
        _text.setEditable(editable);
    }


    public void setToolTipText( String text) {
        _text.setToolTipText(text);
    }


    public void keyReleased( KeyEvent event) {
    }


    /**
     * Each key press on the Text is handed to the key filter when one is set.
     */
    public void keyPressed( KeyEvent event) {
        if (_key_filter != null) {
            _key_filter.keystroke(event);
        }
    }


    /**
     * Focuses the Text directly, skipping setFocus, though focusGained still selects all.
     */
    public boolean forceFocus() {
        return _text.forceFocus();
    }


    public void focusLost( FocusEvent focusEvent) {
    }


    public void focusGained( FocusEvent focusEvent) {
        _text.selectAll();
    }


    public void selectAll() {
        _text.selectAll();
    }


    private Text _text;
    private int _min_chars = -1;
    private int _text_width = -1;
    private KeyFilter _key_filter = null;
}
