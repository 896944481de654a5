/*
 * Argument helpers for the launchers: looking up a "key=value" argument and testing a string for
 * blankness.
 */
package ch.abacus.abaclient.launcher;

import javax.annotation.Nullable;

class PreMainUtil {

    @Nullable
    static String getArgValue(@Nullable String[] args, String key) {
        // The first argument starting with "key=" wins, and its value may be empty. For key
        // "mainclass" and args ["x", "mainclass=a.B"], the result is "a.B". Null args or a null
        // key give null.
        if (args != null && key != null) {
            String tag = key + "=";
            for (String arg : args) {
                if (arg != null && arg.startsWith(tag)) {
                    return arg.substring(tag.length());
                }
            }
            return null;
        }
        return null;
    }

    /**
     * True for null, for empty text, or for text made only of characters up to ' ' (spaces and
     * control characters), matching what String.trim strips.
     */
    static boolean isEmpty(@Nullable CharSequence cs) {
        if (cs == null) {
            return true;
        }
        int len = cs.length();
        int st = 0;
        while (st < len) {
            if (cs.charAt(st++) > ' ') {
                return false;
            }
        }
        return true;
    }

}
