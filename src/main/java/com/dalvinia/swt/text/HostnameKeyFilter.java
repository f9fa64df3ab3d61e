/*
 * Rejects a keystroke by clearing its doit flag unless it types a letter, digit, '-' or '.'.
 */
package com.dalvinia.swt.text;

import org.eclipse.swt.events.KeyEvent;

/**
 * Only allows letters, numbers, '-' and '.' to be entered
 * 
 */
public class HostnameKeyFilter implements KeyFilter {
    
    public void keystroke(KeyEvent event) {
        // Control characters such as backspace pass unchecked, so editing keys still work.
        if (Character.isISOControl(event.character)) {
            return;
        }
        if (!Character.isLetterOrDigit(event.character) && (event.character != '-') && (event.character != '.')) {
            event.doit = false;
        }

    }

}
