// Stand-in for utilcode's RegexUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import java.util.regex.Pattern;

public final class RegexUtils {
    private static final Pattern URL = Pattern.compile("[a-zA-Z]+://\\S*");

    public static boolean isURL(CharSequence input) {
        return input != null && URL.matcher(input).matches();
    }
}
