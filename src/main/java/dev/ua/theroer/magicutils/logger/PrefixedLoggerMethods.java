/*
 * Supplies every public logging call of the prefixed logger family as thin wrappers over five
 * abstract primitives that a subclass implements. Each of the six levels gets the same grid of
 * overloads: a default destination, a console-only form, an "All" broadcast form, a single-player
 * form and a player-collection form, each in a plain-object and a format-string version. Format
 * versions build the text with String.format before any primitive runs, so primitives receive a
 * finished message. Every instance method has a static twin that takes the logger as its first
 * argument and does nothing when it is null. The class holds no state, so call order does not
 * matter here.
 */
package dev.ua.theroer.magicutils.logger;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

/**
 * Common method contract for {@link PrefixedLogger} and its subclasses.
 *
 * <p>
 * Provides the full set of logging methods (warn, info, error, success, trace,
 * debug)
 * with console/global/per-player variants. Subclasses implement the five
 * {@code send}/{@code sendToPlayers}/{@code sendToConsole} primitives
 * below and inherit the typed convenience methods.
 * </p>
 */
public abstract class PrefixedLoggerMethods {

    /**
     * Destination-free primitive used by the plain level methods such as warn(Object) and
     * info(String, Object...); where the message ends up is decided entirely by the subclass.
     */
    protected abstract void send(LogLevel level, Object msg);

    /**
     * Single-player primitive reached from the overloads whose first parameter is a ServerPlayer;
     * the player reference is forwarded untouched, so a null player from the caller arrives here
     * as null.
     */
    protected abstract void send(LogLevel level, Object msg, ServerPlayer player);

    /**
     * Within this class it is only called by the "All" methods, always with a null player and
     * broadcast set to true, so any other combination comes from code outside this class.
     */
    protected abstract void send(LogLevel level, Object msg, ServerPlayer player, boolean broadcast);

    /**
     * Console-only primitive behind the xxxConsole methods; it gets the same level and message as
     * the other paths but no player.
     */
    protected abstract void sendToConsole(LogLevel level, Object msg);

    /**
     * Collection primitive behind the overloads that take a Collection of players; the collection
     * is handed over as given, with no empty or null check at this level.
     */
    protected abstract void sendToPlayers(LogLevel level, Object msg, Collection<? extends ServerPlayer> players);

    /**
     * Java picks this overload over warn(String, Object...) when one argument is passed, because
     * fixed-arity overloads are resolved before varargs ones; so warn("disk 100% full") is sent
     * as-is and never goes through String.format.
     */
    public void warn(Object msg) {
        send(LogLevel.WARN, msg);
    }

    /**
     * Null-tolerant entry point: calling PrefixedLoggerMethods.warn(logger, msg) while logger is
     * still null does nothing instead of throwing NullPointerException.
     */
    public static void warn(PrefixedLogger self, Object msg) {
        if (self != null)
            self.warn(msg);
    }

    /**
     * Formats eagerly: warn("%d of %d chunks loaded", 3, 8) sends "3 of 8 chunks loaded" at WARN.
     * A mismatched pattern such as "%d" with a String argument throws IllegalFormatException in
     * the caller, and a null fmt throws NullPointerException, before send is reached.
     */
    public void warn(String fmt, Object... args) {
        send(LogLevel.WARN, String.format(fmt, args));
    }

    /**
     * Only the logger is null-checked; args is forwarded as the same array, not wrapped again, and
     * format errors still surface from the instance method.
     */
    public static void warn(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.warn(fmt, args);
    }

    /**
     * Goes through sendToConsole rather than send, so this message takes the console-only path
     * whatever the subclass does for the default send.
     */
    public void warnConsole(Object msg) {
        sendToConsole(LogLevel.WARN, msg);
    }

    public static void warnConsole(PrefixedLogger self, Object msg) {
        if (self != null)
            self.warnConsole(msg);
    }

    /**
     * Once args are present, every % in fmt is a specifier, so a literal percent sign must be
     * written as %%: warnConsole("%d%% done", 50) produces "50% done".
     */
    public void warnConsole(String fmt, Object... args) {
        sendToConsole(LogLevel.WARN, String.format(fmt, args));
    }

    public static void warnConsole(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.warnConsole(fmt, args);
    }

    /**
     * Broadcast form: a null player together with broadcast=true is passed to the four-argument
     * send, leaving the subclass to pick the audience for that flag.
     */
    public void warnAll(Object msg) {
        send(LogLevel.WARN, msg, null, true);
    }

    public static void warnAll(PrefixedLogger self, Object msg) {
        if (self != null)
            self.warnAll(msg);
    }

    /**
     * Formats first, then broadcasts the finished string the same way as warnAll(Object).
     */
    public void warnAll(String fmt, Object... args) {
        send(LogLevel.WARN, String.format(fmt, args), null, true);
    }

    public static void warnAll(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.warnAll(fmt, args);
    }

    /**
     * A bare null as first argument, as in warn(null, msg), does not compile, because the
     * ServerPlayer, Collection and static PrefixedLogger overloads all match; cast the null to
     * pick one.
     */
    public void warn(ServerPlayer p, Object msg) {
        send(LogLevel.WARN, msg, p);
    }

    public static void warn(PrefixedLogger self, ServerPlayer p, Object msg) {
        if (self != null)
            self.warn(p, msg);
    }

    /**
     * Formatting happens before the target is used: warn(player, "Lost %d items", 4) sends "Lost 4
     * items" to that one player.
     */
    public void warn(ServerPlayer p, String fmt, Object... args) {
        send(LogLevel.WARN, String.format(fmt, args), p);
    }

    public static void warn(PrefixedLogger self, ServerPlayer p, String fmt, Object... args) {
        if (self != null)
            self.warn(p, fmt, args);
    }

    /**
     * The message is passed once along with the whole collection; no per-player text is built
     * here.
     */
    public void warn(Collection<? extends ServerPlayer> players, Object msg) {
        sendToPlayers(LogLevel.WARN, msg, players);
    }

    public static void warn(PrefixedLogger self, Collection<? extends ServerPlayer> players, Object msg) {
        if (self != null)
            self.warn(players, msg);
    }

    /**
     * String.format runs once for the whole collection, not once per player, so every recipient
     * gets text built from the same argument values.
     */
    public void warn(Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        sendToPlayers(LogLevel.WARN, String.format(fmt, args), players);
    }

    /**
     * Null-safe twin of the collection format overload; the players collection and args are
     * forwarded unchanged.
     */
    public static void warn(PrefixedLogger self, Collection<? extends ServerPlayer> players, String fmt,
            Object... args) {
        if (self != null)
            self.warn(players, fmt, args);
    }

    /**
     * Apart from the LogLevel constant every info overload mirrors its warn counterpart, so a
     * routing change for one level has to be repeated across all six.
     */
    public void info(Object msg) {
        send(LogLevel.INFO, msg);
    }

    /**
     * With a non-null logger, info(logger, "x") and logger.info("x") reach the same send call;
     * with a null logger the static form returns silently.
     */
    public static void info(PrefixedLogger self, Object msg) {
        if (self != null)
            self.info(msg);
    }

    /**
     * A null argument is printed as the text null: info("%s joined", name) with name null sends
     * "null joined".
     */
    public void info(String fmt, Object... args) {
        send(LogLevel.INFO, String.format(fmt, args));
    }

    public static void info(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.info(fmt, args);
    }

    /**
     * Console-only INFO; uses the Object form, so a non-String message reaches sendToConsole
     * unconverted.
     */
    public void infoConsole(Object msg) {
        sendToConsole(LogLevel.INFO, msg);
    }

    public static void infoConsole(PrefixedLogger self, Object msg) {
        if (self != null)
            self.infoConsole(msg);
    }

    /**
     * Formats at INFO, then hands the resulting String to sendToConsole.
     */
    public void infoConsole(String fmt, Object... args) {
        sendToConsole(LogLevel.INFO, String.format(fmt, args));
    }

    public static void infoConsole(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.infoConsole(fmt, args);
    }

    /**
     * INFO broadcast, same null player plus broadcast=true contract as warnAll.
     */
    public void infoAll(Object msg) {
        send(LogLevel.INFO, msg, null, true);
    }

    public static void infoAll(PrefixedLogger self, Object msg) {
        if (self != null)
            self.infoAll(msg);
    }

    /**
     * The format step runs once before the broadcast, not per recipient.
     */
    public void infoAll(String fmt, Object... args) {
        send(LogLevel.INFO, String.format(fmt, args), null, true);
    }

    public static void infoAll(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.infoAll(fmt, args);
    }

    /**
     * msg stays an Object, so values such as numbers reach send unconverted; only the format
     * overloads turn the message into a String.
     */
    public void info(ServerPlayer p, Object msg) {
        send(LogLevel.INFO, msg, p);
    }

    public static void info(PrefixedLogger self, ServerPlayer p, Object msg) {
        if (self != null)
            self.info(p, msg);
    }

    /**
     * Per-player INFO with formatting; a null p is passed on to send as null.
     */
    public void info(ServerPlayer p, String fmt, Object... args) {
        send(LogLevel.INFO, String.format(fmt, args), p);
    }

    public static void info(PrefixedLogger self, ServerPlayer p, String fmt, Object... args) {
        if (self != null)
            self.info(p, fmt, args);
    }

    /**
     * INFO to a group; the collection itself is not copied or filtered here.
     */
    public void info(Collection<? extends ServerPlayer> players, Object msg) {
        sendToPlayers(LogLevel.INFO, msg, players);
    }

    public static void info(PrefixedLogger self, Collection<? extends ServerPlayer> players, Object msg) {
        if (self != null)
            self.info(players, msg);
    }

    /**
     * Format errors are thrown before sendToPlayers is called, so none of the players receives
     * anything in that case.
     */
    public void info(Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        sendToPlayers(LogLevel.INFO, String.format(fmt, args), players);
    }

    public static void info(PrefixedLogger self, Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        if (self != null)
            self.info(players, fmt, args);
    }

    /**
     * ERROR counterpart of warn(Object); the message object is passed straight to send.
     */
    public void error(Object msg) {
        send(LogLevel.ERROR, msg);
    }

    public static void error(PrefixedLogger self, Object msg) {
        if (self != null)
            self.error(msg);
    }

    /**
     * A Throwable passed in args is formatted with %s into its toString text; the stack trace is
     * not part of the string.
     */
    public void error(String fmt, Object... args) {
        send(LogLevel.ERROR, String.format(fmt, args));
    }

    public static void error(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.error(fmt, args);
    }

    /**
     * Console-only ERROR through sendToConsole.
     */
    public void errorConsole(Object msg) {
        sendToConsole(LogLevel.ERROR, msg);
    }

    public static void errorConsole(PrefixedLogger self, Object msg) {
        if (self != null)
            self.errorConsole(msg);
    }

    /**
     * error("%s", x) and errorConsole(x) differ: the former converts x to a String, the latter
     * passes x as an Object.
     */
    public void errorConsole(String fmt, Object... args) {
        sendToConsole(LogLevel.ERROR, String.format(fmt, args));
    }

    public static void errorConsole(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.errorConsole(fmt, args);
    }

    /**
     * ERROR broadcast with null player and broadcast=true.
     */
    public void errorAll(Object msg) {
        send(LogLevel.ERROR, msg, null, true);
    }

    public static void errorAll(PrefixedLogger self, Object msg) {
        if (self != null)
            self.errorAll(msg);
    }

    /**
     * Formats then broadcasts at ERROR.
     */
    public void errorAll(String fmt, Object... args) {
        send(LogLevel.ERROR, String.format(fmt, args), null, true);
    }

    public static void errorAll(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.errorAll(fmt, args);
    }

    /**
     * Single-player ERROR; the player is forwarded unchanged.
     */
    public void error(ServerPlayer p, Object msg) {
        send(LogLevel.ERROR, msg, p);
    }

    public static void error(PrefixedLogger self, ServerPlayer p, Object msg) {
        if (self != null)
            self.error(p, msg);
    }

    /**
     * Per-player formatted ERROR: error(p, "Code %d", 7) sends "Code 7".
     */
    public void error(ServerPlayer p, String fmt, Object... args) {
        send(LogLevel.ERROR, String.format(fmt, args), p);
    }

    public static void error(PrefixedLogger self, ServerPlayer p, String fmt, Object... args) {
        if (self != null)
            self.error(p, fmt, args);
    }

    /**
     * ERROR to a group of players through sendToPlayers.
     */
    public void error(Collection<? extends ServerPlayer> players, Object msg) {
        sendToPlayers(LogLevel.ERROR, msg, players);
    }

    public static void error(PrefixedLogger self, Collection<? extends ServerPlayer> players, Object msg) {
        if (self != null)
            self.error(players, msg);
    }

    /**
     * The message is formatted once and shared by the whole collection.
     */
    public void error(Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        sendToPlayers(LogLevel.ERROR, String.format(fmt, args), players);
    }

    public static void error(PrefixedLogger self, Collection<? extends ServerPlayer> players, String fmt,
            Object... args) {
        if (self != null)
            self.error(players, fmt, args);
    }

    /**
     * SUCCESS is one of the six levels and is routed exactly like the others.
     */
    public void success(Object msg) {
        send(LogLevel.SUCCESS, msg);
    }

    public static void success(PrefixedLogger self, Object msg) {
        if (self != null)
            self.success(msg);
    }

    /**
     * Formats, then sends at SUCCESS through the default destination.
     */
    public void success(String fmt, Object... args) {
        send(LogLevel.SUCCESS, String.format(fmt, args));
    }

    public static void success(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.success(fmt, args);
    }

    /**
     * Console-only SUCCESS.
     */
    public void successConsole(Object msg) {
        sendToConsole(LogLevel.SUCCESS, msg);
    }

    public static void successConsole(PrefixedLogger self, Object msg) {
        if (self != null)
            self.successConsole(msg);
    }

    public void successConsole(String fmt, Object... args) {
        sendToConsole(LogLevel.SUCCESS, String.format(fmt, args));
    }

    public static void successConsole(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.successConsole(fmt, args);
    }

    /**
     * SUCCESS broadcast with null player and broadcast=true.
     */
    public void successAll(Object msg) {
        send(LogLevel.SUCCESS, msg, null, true);
    }

    public static void successAll(PrefixedLogger self, Object msg) {
        if (self != null)
            self.successAll(msg);
    }

    public void successAll(String fmt, Object... args) {
        send(LogLevel.SUCCESS, String.format(fmt, args), null, true);
    }

    public static void successAll(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.successAll(fmt, args);
    }

    /**
     * Single-player SUCCESS; msg is forwarded unconverted.
     */
    public void success(ServerPlayer p, Object msg) {
        send(LogLevel.SUCCESS, msg, p);
    }

    public static void success(PrefixedLogger self, ServerPlayer p, Object msg) {
        if (self != null)
            self.success(p, msg);
    }

    public void success(ServerPlayer p, String fmt, Object... args) {
        send(LogLevel.SUCCESS, String.format(fmt, args), p);
    }

    public static void success(PrefixedLogger self, ServerPlayer p, String fmt, Object... args) {
        if (self != null)
            self.success(p, fmt, args);
    }

    /**
     * SUCCESS to a group of players.
     */
    public void success(Collection<? extends ServerPlayer> players, Object msg) {
        sendToPlayers(LogLevel.SUCCESS, msg, players);
    }

    public static void success(PrefixedLogger self, Collection<? extends ServerPlayer> players, Object msg) {
        if (self != null)
            self.success(players, msg);
    }

    public void success(Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        sendToPlayers(LogLevel.SUCCESS, String.format(fmt, args), players);
    }

    public static void success(PrefixedLogger self, Collection<? extends ServerPlayer> players, String fmt,
            Object... args) {
        if (self != null)
            self.success(players, fmt, args);
    }

    /**
     * TRACE through the default send; this class does no level filtering of its own.
     */
    public void trace(Object msg) {
        send(LogLevel.TRACE, msg);
    }

    public static void trace(PrefixedLogger self, Object msg) {
        if (self != null)
            self.trace(msg);
    }

    /**
     * The formatting cost is paid on every call, whatever the subclass then does with TRACE
     * messages.
     */
    public void trace(String fmt, Object... args) {
        send(LogLevel.TRACE, String.format(fmt, args));
    }

    public static void trace(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.trace(fmt, args);
    }

    /**
     * Console-only TRACE.
     */
    public void traceConsole(Object msg) {
        sendToConsole(LogLevel.TRACE, msg);
    }

    public static void traceConsole(PrefixedLogger self, Object msg) {
        if (self != null)
            self.traceConsole(msg);
    }

    public void traceConsole(String fmt, Object... args) {
        sendToConsole(LogLevel.TRACE, String.format(fmt, args));
    }

    public static void traceConsole(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.traceConsole(fmt, args);
    }

    /**
     * TRACE broadcast with the same null-player contract as the other "All" methods.
     */
    public void traceAll(Object msg) {
        send(LogLevel.TRACE, msg, null, true);
    }

    public static void traceAll(PrefixedLogger self, Object msg) {
        if (self != null)
            self.traceAll(msg);
    }

    public void traceAll(String fmt, Object... args) {
        send(LogLevel.TRACE, String.format(fmt, args), null, true);
    }

    public static void traceAll(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.traceAll(fmt, args);
    }

    /**
     * Single-player TRACE.
     */
    public void trace(ServerPlayer p, Object msg) {
        send(LogLevel.TRACE, msg, p);
    }

    public static void trace(PrefixedLogger self, ServerPlayer p, Object msg) {
        if (self != null)
            self.trace(p, msg);
    }

    public void trace(ServerPlayer p, String fmt, Object... args) {
        send(LogLevel.TRACE, String.format(fmt, args), p);
    }

    public static void trace(PrefixedLogger self, ServerPlayer p, String fmt, Object... args) {
        if (self != null)
            self.trace(p, fmt, args);
    }

    /**
     * TRACE to a group of players.
     */
    public void trace(Collection<? extends ServerPlayer> players, Object msg) {
        sendToPlayers(LogLevel.TRACE, msg, players);
    }

    public static void trace(PrefixedLogger self, Collection<? extends ServerPlayer> players, Object msg) {
        if (self != null)
            self.trace(players, msg);
    }

    /**
     * Formatted once before sendToPlayers, as for the other levels.
     */
    public void trace(Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        sendToPlayers(LogLevel.TRACE, String.format(fmt, args), players);
    }

    public static void trace(PrefixedLogger self, Collection<? extends ServerPlayer> players, String fmt,
            Object... args) {
        if (self != null)
            self.trace(players, fmt, args);
    }

    /**
     * DEBUG through the default send.
     */
    public void debug(Object msg) {
        send(LogLevel.DEBUG, msg);
    }

    public static void debug(PrefixedLogger self, Object msg) {
        if (self != null)
            self.debug(msg);
    }

    /**
     * As with TRACE, String.format runs before send, even if the subclass then discards DEBUG
     * output.
     */
    public void debug(String fmt, Object... args) {
        send(LogLevel.DEBUG, String.format(fmt, args));
    }

    public static void debug(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.debug(fmt, args);
    }

    /**
     * Console-only DEBUG.
     */
    public void debugConsole(Object msg) {
        sendToConsole(LogLevel.DEBUG, msg);
    }

    public static void debugConsole(PrefixedLogger self, Object msg) {
        if (self != null)
            self.debugConsole(msg);
    }

    public void debugConsole(String fmt, Object... args) {
        sendToConsole(LogLevel.DEBUG, String.format(fmt, args));
    }

    public static void debugConsole(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.debugConsole(fmt, args);
    }

    /**
     * DEBUG broadcast with null player and broadcast=true.
     */
    public void debugAll(Object msg) {
        send(LogLevel.DEBUG, msg, null, true);
    }

    public static void debugAll(PrefixedLogger self, Object msg) {
        if (self != null)
            self.debugAll(msg);
    }

    public void debugAll(String fmt, Object... args) {
        send(LogLevel.DEBUG, String.format(fmt, args), null, true);
    }

    public static void debugAll(PrefixedLogger self, String fmt, Object... args) {
        if (self != null)
            self.debugAll(fmt, args);
    }

    /**
     * Single-player DEBUG.
     */
    public void debug(ServerPlayer p, Object msg) {
        send(LogLevel.DEBUG, msg, p);
    }

    public static void debug(PrefixedLogger self, ServerPlayer p, Object msg) {
        if (self != null)
            self.debug(p, msg);
    }

    public void debug(ServerPlayer p, String fmt, Object... args) {
        send(LogLevel.DEBUG, String.format(fmt, args), p);
    }

    public static void debug(PrefixedLogger self, ServerPlayer p, String fmt, Object... args) {
        if (self != null)
            self.debug(p, fmt, args);
    }

    /**
     * DEBUG to a group of players.
     */
    public void debug(Collection<? extends ServerPlayer> players, Object msg) {
        sendToPlayers(LogLevel.DEBUG, msg, players);
    }

    public static void debug(PrefixedLogger self, Collection<? extends ServerPlayer> players, Object msg) {
        if (self != null)
            self.debug(players, msg);
    }

    /**
     * Formatted DEBUG for a group; the collection is passed on unchanged.
     */
    public void debug(Collection<? extends ServerPlayer> players, String fmt, Object... args) {
        sendToPlayers(LogLevel.DEBUG, String.format(fmt, args), players);
    }

    /**
     * Last null-safe twin; like the rest it returns silently for a null logger and otherwise
     * forwards every argument.
     */
    public static void debug(PrefixedLogger self, Collection<? extends ServerPlayer> players, String fmt,
            Object... args) {
        if (self != null)
            self.debug(players, fmt, args);
    }
}
