package melrinor.seamless.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the hand-built JSON and query strings sent to the backend.
 */
public final class JsonUtil {

    private JsonUtil() {}

    /**
     * Escapes a value for use inside a JSON string literal. null gives "".
     */
    public static String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Undoes JSON string escapes (\" \\ \/ \n \r \t \b \f \\uXXXX). null gives "".
     */
    public static String unescape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    if (i + 4 < s.length()) {
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException ignored) {}
                    }
                    sb.append("\\u");
                }
                default -> sb.append(n); // \" \\ \/
            }
        }
        return sb.toString();
    }

    /**
     * URL-encodes a query value (UTF-8, a space becomes +). null gives "".
     */
    public static String urlEncode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
