/*
 * Picks which field of a dataset to preselect, from the field the user last chose and an optional
 * name hint, both set by the owning selector. suggestField tries four matches in order. These are
 * the exact user field, the exact hint, the hint ignoring case, and the hint with both sides
 * reduced to lowercase letters and digits. It returns index 0 when nothing matches.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.util.StringUtils;

final class FieldSelectionAssistant {

    private String _field_name_hint;
    private String _user_selected_field;

    /**
     * For example, hint 'Last Name' with fields ['id','last_name'] fails the exact and
     * case-insensitive tests. Both reduce to 'lastname', so 1 is returned. For an empty array 0 is
     * returned, which selects nothing.
     */
    public int suggestField(String[] fields) {
        
        int match;
        if (_user_selected_field != null) {
            match = ArrayUtils.indexOf(fields, _user_selected_field);
            if (match >= 0) {
                return match;
            }
        }
        
        if (_field_name_hint != null && _field_name_hint.length() > 0) {
            match = ArrayUtils.indexOf(fields, _field_name_hint);
            if (match >= 0) {
                return match;
            }
            
            match = indexOfIgnoreCase(fields, _field_name_hint);
            if (match >= 0) {
                return match;
            }
            
            // A hint made only of punctuation filters to empty, so this step is skipped rather
            // than matching any field that also reduces to empty.
            CharSequence filtered = filterToAlnum(_field_name_hint);
            if (filtered.length() > 0) {
                match = indexOfAlnumMatch(fields, filtered);
                if (match >= 0) {
                    return match;
                }
            }
        }
        
        return 0;
    }

    private static int indexOfIgnoreCase(String[] fields, String match) {
        for (int index = 0; index < fields.length; index++) {
            if (match.equalsIgnoreCase(fields[index])) {
                return index;
            }
        }
        return -1;
    }

    private static CharSequence filterToAlnum(String str) {
        int len = str.length();
        StringBuilder buf = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                buf.append(Character.toLowerCase(c));
            }
        }
        return buf;
    }

    private static int indexOfAlnumMatch(String[] fields, CharSequence match) {
        for (int index = 0; index < fields.length; index++) {
            String field = fields[index];
            // Filtering only removes characters, so a field shorter than the filtered hint can
            // never reduce to an equal sequence and is skipped.
            if (match.length() <= field.length()) {
                if (StringUtils.sequenceEquals(match, filterToAlnum(field))) {
                    return index;
                }
            }
        }
        return -1;
    }

    public void setFieldNameHint(String hint) {
        _field_name_hint = hint;
    }
    
    public void setUserSelectedField(String field) {
        _user_selected_field = field;
    }
}
