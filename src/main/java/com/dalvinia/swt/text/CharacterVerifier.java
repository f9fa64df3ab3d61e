package com.dalvinia.swt.text;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Attempts to ensure that every character in the text control has passed
 * validation.
 * <p>
 * Governs whether a change to the Text's contents should be accepted or not.
 * Changes that completely eliminate the text box contents are always approved.
 * 
 */
public abstract class CharacterVerifier implements VerifyListener {
    
    /**
     * Decides one character at a time; the listener never sees the surrounding text.
     */
    protected abstract boolean isValid(char c);

    /**
     * Checks the entire string for validation failures. Trying to do a
     * paste of an invalid string in one action circumvents the normally
     * one-character-at-a-time checking the controller does.
     * 
     * @param s
     *            string to check
     * @return true if the entire string will pass validation
     */
    public boolean revalidate(final CharSequence s) {
        // An empty sequence passes, because no character is checked.
        for(int idx = s.length() - 1; idx >= 0; --idx) {
            if (!isValid(s.charAt(idx))) {
                return false;
            }
        }
        return true;
    }

    public void verifyText(VerifyEvent evt) {
        // Deleting text brings empty text, which leaves doit unchanged. The loop stops at the
        // first rejected character, and a false set earlier stays false.
        for(int i = evt.text.length() - 1; (i >= 0) && evt.doit; --i) {
            evt.doit &= isValid(evt.text.charAt(i));
        }
    }

    public static final CharacterVerifier HOST_NAME_VERIFIER = new CharacterVerifier() {
        @Override
        protected boolean isValid(char c) {
            return ((c == '.') || (c == '-') || Character.isLetterOrDigit(c));
        }
    };

    public static final CharacterVerifier POSITIVE_INTEGER_VERIFIER = new CharacterVerifier() {
        @Override
        protected boolean isValid(char c) {
            // Character.isDigit also accepts digits outside ASCII, and no sign character is
            // allowed.
            return Character.isDigit(c);
        }
    };

    public static final CharacterVerifier POSITIVE_NUMBER_VERIFIER = new CharacterVerifier() {
        @Override
        protected boolean isValid(char c) {
            // Checks characters only, so several separators, as in "1.2,3", still pass.
            return Character.isDigit(c) || (c == '.') || (c == ',');
        }
    };

    public static final CharacterVerifier ALPHA_VERIFIER = new CharacterVerifier() {
        @Override
        protected boolean isValid(char c) {
            return Character.isLetter(c) || (c == ' ');
        }
    };
}
