/*
 * Static helpers turn numbers or numeric strings into display text by appending a unit label
 * looked up through TextFactory by key. Numeric inputs are first grouped by a NumberFormat for the
 * default locale, while string inputs are used as given. Most helpers put a space before the
 * label, and some return the label alone for empty input.
 */
package com.dalvinia.swt.text;

import com.webperfcenter.util.TextFactory;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers. Short names are for in-line use in controls while the long names are for display in tool tips.
 * 
 */
public class NumberFormatter {

    public static String formatAsBytesString(int bytes) {
        return formatAsBytesString(Long.valueOf(bytes));
    }

    public static String formatAsBytesString(Long bytes) {
        // A new formatter is fetched on each call, so 1234 renders with the default locale's
        // grouping, for example "1,234" in US English.
        NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        String str = fmt.format(bytes);
        str = str + " " + TextFactory.getText("bytes");
        return str;
    }

    public static String formatAsBytesString(String bytes) {
        // An empty string yields only the label, with no leading space.
        if (bytes.equals("")) {
            return TextFactory.getText("bytes");
        }
        return bytes + " " + TextFactory.getText("bytes");
    }

    public static String formatAsShortSecondsString(CharSequence sec) {
        // A StringBuffer or StringBuilder passed here is changed in place by withSuffix.
        return withSuffix(sec, "sec");
    }

    public static String formatAsLongSecondsString(String sec) {
        return sec + " " + TextFactory.getText("seconds");
    }

    public static String formatAsPercentage(float f) {
        // Float.toString renders 0.5f as "0.5" before the percent label is appended.
        return formatAsPercentage(Float.toString(f));
    }

    public static String formatAsPercentage(String perc) {
        // Unlike the unit helpers, no space is put between the value and the label.
        return perc + TextFactory.getText("NumberFormatter.perc");
    }

    public static String formatLong(long l) {
        NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        return fmt.format(l);
    }

    public static String formatAsMeg(int megs) {
        NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        String str = fmt.format(megs);
        str = str + TextFactory.getText("NumberFormatter.meg");
        return str;
    }

    public static String formatAsShortMinutesString(String min) {
        if (min.equals("")) {
            return TextFactory.getText("min");
        }
        return min + " " + TextFactory.getText("min");
    }

    public static String formatAsLongMinutesString(String min) {
        return min + " " + TextFactory.getText("minutes");
    }

    /**
     * The key is looked up first, so an empty value returns just the label. Buffer and builder
     * arguments are appended to directly; any other sequence is copied into a builder sized
     * exactly for value, space and label, so "30" becomes "30", a space, then the label.
     */
    private static String withSuffix(CharSequence value, String key) {
        key = TextFactory.getText(key);
        if (value.length() == 0) {
            return key;
        }
        if (value instanceof StringBuffer) {
            ((StringBuffer) value).append(' ').append(key);
        } else {
            StringBuilder builder;
            if (value instanceof StringBuilder) {
                builder = (StringBuilder) value;
            } else {
                builder = new StringBuilder(value.length() + 1 + key.length()).append(value);
                value = builder;
            }
            builder.append(' ').append(key);
        }
        return value.toString();
    }

}
