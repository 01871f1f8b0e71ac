// Stand-in for brigadier's CommandSyntaxException (com.mojang:brigadier is not served here).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        // Writes no stack trace, unlike brigadier's default.
        super(message.getString(), null, false, false);
        this.type = type;
    }

    public CommandExceptionType getType() {
        return type;
    }
}
