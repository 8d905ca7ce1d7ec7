/*
 * String helpers for building page URLs: UTF-8 query encoding and a blank check.
 */
package dallarex;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Utils {
    /**
     * URLEncoder turns spaces into '+', so "a b&c" becomes "a+b%26c"; on an encoding failure the
     * input is logged and returned unencoded.
     */
    public static String EscapeURL(String str) {
        try {
            return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Log.println(Log.ERROR, "C98SDK", "Cannot escape url");
        }
        return str;
    }

    public static boolean IsNullOrEmptyStr(String input) {
        // Whitespace-only input also counts as empty, so "  " skips optional parameters.
        return input == null || input.trim().isEmpty();
    }
}
