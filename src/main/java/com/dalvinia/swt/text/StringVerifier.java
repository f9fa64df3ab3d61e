package com.dalvinia.swt.text;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Judges an edit by the whole text it would produce, not by the inserted characters alone.
 */
public abstract class StringVerifier implements VerifyListener {
    
    public void verifyText(VerifyEvent e) {
        // The widget must be a Text, or the cast throws. For example, "abc" with start 1, end 2
        // and text "X" gives "aXc".
        StringBuilder builder = new StringBuilder(((Text) e.widget).getText());
        builder.replace(e.start, e.end, e.text);
        e.doit = approveChangeTo(builder);
    }

    /**
     * Subclasses should check if this string result is okay.
     * 
     * @return true if this would be acceptable.
     */
    protected abstract boolean approveChangeTo(CharSequence candidate);
}
