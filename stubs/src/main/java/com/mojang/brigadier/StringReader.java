// Stand-in for Brigadier's StringReader: the cursor over a typed command line that argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public String getRemaining() {
        String rest = string.substring(cursor);
        // Brigadier's getRemaining leaves the cursor where it is.
        cursor = string.length();
        return rest;
    }

    public String readUnquotedString() {
        int start = cursor;
        // Brigadier stops at any character besides letters, digits and _-.+; here only a space
        // stops the word.
        while (canRead() && string.charAt(cursor) != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || string.charAt(cursor) != '"') {
            return readUnquotedString();
        }
        StringBuilder out = new StringBuilder();
        cursor++;
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '\\' && canRead()) {
                out.append(string.charAt(cursor++));
            } else if (c == '"') {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string", string, cursor);
    }

    public String getString() {
        return string;
    }
}
