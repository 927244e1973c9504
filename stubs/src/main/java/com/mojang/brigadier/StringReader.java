// Stand-in for brigadier's StringReader: a cursor over the command input.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    /**
     * Stops only at a space; brigadier also stops at characters other than letters, digits and
     * _-.+.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** One word, or a "quoted string" with \" and \\ escapes. */
    public String readString() {
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '"') return out.toString();
            if (c == '\\' && canRead()) c = string.charAt(cursor++);
            out.append(c);
        }
        return out.toString();
    }
}
