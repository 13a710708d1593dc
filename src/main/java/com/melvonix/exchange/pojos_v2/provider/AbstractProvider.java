/*
 * Base for the IQ parsers, offering lenient text converters that never throw: a value that does
 * not parse yields the given default, or -1 in the one-argument forms.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.provider.IQProvider;

public abstract class AbstractProvider implements IQProvider {

    protected final static String RESULT = "result";

    /**
     * Turns each <br> in server text into a newline; empty input is returned unchanged.
     */
    public String parseString(String s) {
        if (!Utils.isEmpty(s))
            s = s.replace("<br>", "\n");
        return s;
    }

    public int parseInt(String s, int def) {
        int result = def;
        try {
            result = Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int parseInt(String s) {
        return parseInt(s, -1);
    }

    public double parseDouble(String s, int def) {
        double result = def;
        try {
            result = Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public double parseDouble(String s) {
        return parseDouble(s, -1);
    }

    public static long parseLong(String s, long def) {
        long result = def;
        try {
            // Only text that Utils.IsNumeric accepts is parsed; anything else returns def without
            // raising an exception.
            if (Utils.IsNumeric(s)) {
                result = Long.parseLong(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long parseLong(String s) {
        return parseLong(s, -1);
    }
}
