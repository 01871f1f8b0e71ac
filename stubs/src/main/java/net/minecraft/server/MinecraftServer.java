// Stand-in for Minecraft's MinecraftServer (the game is not served here): players, MOTD, a task queue.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.players.PlayerList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class MinecraftServer implements Executor {
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final Thread serverThread;
    private final Consumer<String> output;
    private String motd = "A Minecraft Server";

    /** Stand-in constructor: the calling thread becomes the server thread. */
    public MinecraftServer(Commands commands, int maxPlayers, Consumer<String> output) {
        this.commands = commands;
        this.output = output;
        this.playerList = new PlayerList(this, maxPlayers);
        this.serverThread = Thread.currentThread();
    }

    /** Runs at once on the server thread; from any other thread, queues for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** Stand-in only: one tick's worth of queued tasks. */
    public void runPendingTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public String getServerVersion() {
        // Always 1.21.1 here; the game gives the release it runs.
        return "1.21.1";
    }

    public void sendSystemMessage(Component message) {
        // Logs click and hover too; the game logs only the plain text.
        log(shown(message));
    }

    /** Stand-in only: the text as the console shows it, a part's click and hover in braces after it. */
    public static String shown(Component message) {
        StringBuilder text = new StringBuilder(message.getContents());
        message.getSiblings().forEach(sibling -> text.append(shown(sibling)));
        ClickEvent click = message.getStyle().getClickEvent();
        if (click != null) {
            text.append('{').append(click.getAction().name().toLowerCase(Locale.ROOT)).append(' ').append(click.getValue()).append('}');
        }
        HoverEvent hover = message.getStyle().getHoverEvent();
        if (hover != null) {
            text.append("{hover ").append(hover.getValue(HoverEvent.Action.SHOW_TEXT).getString().replace("\n", " / ")).append('}');
        }
        return text.toString();
    }

    /** Stand-in only: a line of the server's console output. */
    public synchronized void log(String line) {
        consoleLines.add(line);
        output.accept(line);
    }

    /** Stand-in only: every console line so far. */
    public synchronized List<String> consoleLines() {
        return new ArrayList<>(consoleLines);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4);
    }
}
