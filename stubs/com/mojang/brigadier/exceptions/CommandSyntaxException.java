// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException: a command error with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final CommandExceptionType STANDIN_TYPE = new CommandExceptionType() { };
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** Stand-in helper: an error with a plain message at the reader's cursor. */
    public static CommandSyntaxException standin(String text, StringReader reader) {
        return reader == null ? new CommandSyntaxException(STANDIN_TYPE, new LiteralMessage(text))
                : new CommandSyntaxException(STANDIN_TYPE, new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /**
     * Gives only the message text, while Brigadier also appends the input near the cursor when
     * input and cursor are set.
     */
    @Override
    public String getMessage() { return message.getString(); }
}
