// Stand-in for Minecraft's Commands (the game is not served here): the dispatcher and command runs.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    /** Posts CommandEvent first; a cancelled command is not run. */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        if (event.isCanceled()) {
            return;
        }
        try {
            dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException ex) {
            // Sends only the message, while Minecraft also shows the input up to the error cursor.
            parse.getContext().getSource().sendFailure(Component.literal(ex.getMessage()));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            parse.getContext().getSource().sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
