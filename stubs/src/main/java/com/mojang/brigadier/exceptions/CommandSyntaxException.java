// Stand-in for Brigadier's CommandSyntaxException: a readable parse or run error with where it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message followed by the line typed up to the error, as the game shows it. */
    @Override
    public String getMessage() {
        if (input == null) {
            return super.getMessage();
        }
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
