/*
 * Provides log calls for six levels (WARN, INFO, ERROR, SUCCESS, TRACE and DEBUG), and each call
 * reduces to one of five abstract delivery hooks that a subclass implements. Every level offers
 * the same five routes: plain, console only, broadcast, single player and player collection. Each
 * route has an Object message form and a format form that runs String.format before the hook is
 * called. Every instance method has a static twin that takes a Logger first, does nothing when
 * that Logger is null, and otherwise calls the matching method on it. The class holds no state, so
 * all decisions about destinations are made inside the hooks.
 */
package dev.ua.theroer.magicutils;

import dev.ua.theroer.magicutils.logger.LogLevel;

import net.minecraft.server.level.ServerPlayer;

/**
 * A subclass only has to implement the five hooks below, because each public method here makes
 * exactly one hook call with a fixed LogLevel.
 */
public abstract class LoggerMethods {
    /**
     * The plain level methods, such as warn(msg) and info(fmt, args), arrive here with the message
     * either as given or already formatted, and the subclass chooses where it goes.
     */
    protected abstract void send(LogLevel level, Object msg);
    /**
     * The single-player overloads arrive here, and the player argument is passed through
     * unchanged, so a null player from a caller reaches the implementation as null.
     */
    protected abstract void send(LogLevel level, Object msg, ServerPlayer player);
    /**
     * Only the xxxAll methods call this hook, and they always pass a null player with toAll set to
     * true, so an implementation must accept a null player in that case.
     */
    protected abstract void send(LogLevel level, Object msg, ServerPlayer player, boolean toAll);

    /**
     * The xxxConsole methods arrive here, and no player is involved on this path.
     */
    protected abstract void sendToConsole(LogLevel level, Object msg);
    /**
     * The collection overloads arrive here, and the collection reference is handed over as given,
     * with no copying, filtering or empty check on this side.
     */
    protected abstract void sendToPlayers(LogLevel level, Object msg, java.util.Collection<? extends ServerPlayer> players);

    /**
     * A lone String argument binds here instead of to the format overload, because Java tries
     * fixed-arity methods before varargs. So warn("50%") sends the text unchanged, while
     * warn("%d%%", 50) goes through String.format and sends "50%".
     */
    public void warn(Object msg) { send(LogLevel.WARN, msg); }
    /**
     * When self is null the call is dropped silently, before any formatting or hook call happens.
     */
    public static void warn(Logger self, Object msg){ if (self != null) self.warn(msg); }
    /**
     * Formatting runs before the hook does, whatever the hook then does with the result. A
     * mismatched pattern such as warn("%d", "x") throws IllegalFormatConversionException from
     * String.format before anything is sent.
     */
    public void warn(String fmt, Object... args) { send(LogLevel.WARN, String.format(fmt, args)); }
/**
 * The args array is forwarded as the varargs array itself and is not wrapped again, so warn(log,
 * "%s-%s", "a", "b") yields "a-b" on self's side.
 */
public static void warn(Logger self, String fmt, Object... args){ if (self != null) self.warn(fmt, args); }
    /**
     * This method skips the three send hooks entirely and goes straight to the console hook.
     */
    public void warnConsole(Object msg) { sendToConsole(LogLevel.WARN, msg); }
    public static void warnConsole(Logger self, Object msg){ if (self != null) self.warnConsole(msg); }
    /**
     * It formats eagerly, the same way as the plain format overload, then sends the result to the
     * console hook.
     */
    public void warnConsole(String fmt, Object... args) { sendToConsole(LogLevel.WARN, String.format(fmt, args)); }
public static void warnConsole(Logger self, String fmt, Object... args){ if (self != null) self.warnConsole(fmt, args); }
    /**
     * The broadcast route picks no recipient here. The null player together with toAll=true leaves
     * the four-argument hook to decide on the audience.
     */
    public void warnAll(Object msg) { send(LogLevel.WARN, msg, null, true); }
    public static void warnAll(Logger self, Object msg){ if (self != null) self.warnAll(msg); }
    public void warnAll(String fmt, Object... args) { send(LogLevel.WARN, String.format(fmt, args), null, true); }
public static void warnAll(Logger self, String fmt, Object... args){ if (self != null) self.warnAll(fmt, args); }
    /**
     * A call such as warn(player, "text") resolves here rather than to the format overload below,
     * because fixed arity wins again, so the text is never formatted.
     */
    public void warn(ServerPlayer player, Object msg) { send(LogLevel.WARN, msg, player); }
    public static void warn(Logger self, ServerPlayer player, Object msg){ if (self != null) self.warn(player, msg); }
    /**
     * With extra arguments the call lands here instead, for example warn(player, "hp %d", 5),
     * which sends "hp 5" to that player.
     */
    public void warn(ServerPlayer player, String fmt, Object... args) { send(LogLevel.WARN, String.format(fmt, args), player); }
public static void warn(Logger self, ServerPlayer player, String fmt, Object... args){ if (self != null) self.warn(player, fmt, args); }
    /**
     * The collection is passed as given, so the order of delivery and the handling of an empty
     * collection are up to the hook.
     */
    public void warn(java.util.Collection<? extends ServerPlayer> players, Object msg) { sendToPlayers(LogLevel.WARN, msg, players); }
    public static void warn(Logger self, java.util.Collection<? extends ServerPlayer> players, Object msg){ if (self != null) self.warn(players, msg); }
    public void warn(java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args) { sendToPlayers(LogLevel.WARN, String.format(fmt, args), players); }
public static void warn(Logger self, java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args){ if (self != null) self.warn(players, fmt, args); }

    /**
     * The INFO block mirrors the WARN block member for member and changes only the LogLevel
     * constant, so any new route has to be added to all six blocks.
     */
    public void info(Object msg) { send(LogLevel.INFO, msg); }
    public static void info(Logger self, Object msg){ if (self != null) self.info(msg); }
    public void info(String fmt, Object... args) { send(LogLevel.INFO, String.format(fmt, args)); }
public static void info(Logger self, String fmt, Object... args){ if (self != null) self.info(fmt, args); }
    public void infoConsole(Object msg) { sendToConsole(LogLevel.INFO, msg); }
    public static void infoConsole(Logger self, Object msg){ if (self != null) self.infoConsole(msg); }
    public void infoConsole(String fmt, Object... args) { sendToConsole(LogLevel.INFO, String.format(fmt, args)); }
public static void infoConsole(Logger self, String fmt, Object... args){ if (self != null) self.infoConsole(fmt, args); }
    /**
     * The broadcast form takes the same null player and toAll=true path as warnAll.
     */
    public void infoAll(Object msg) { send(LogLevel.INFO, msg, null, true); }
    public static void infoAll(Logger self, Object msg){ if (self != null) self.infoAll(msg); }
    public void infoAll(String fmt, Object... args) { send(LogLevel.INFO, String.format(fmt, args), null, true); }
public static void infoAll(Logger self, String fmt, Object... args){ if (self != null) self.infoAll(fmt, args); }
    public void info(ServerPlayer player, Object msg) { send(LogLevel.INFO, msg, player); }
    public static void info(Logger self, ServerPlayer player, Object msg){ if (self != null) self.info(player, msg); }
    public void info(ServerPlayer player, String fmt, Object... args) { send(LogLevel.INFO, String.format(fmt, args), player); }
public static void info(Logger self, ServerPlayer player, String fmt, Object... args){ if (self != null) self.info(player, fmt, args); }
    /**
     * The collection form for INFO forwards to sendToPlayers unchanged.
     */
    public void info(java.util.Collection<? extends ServerPlayer> players, Object msg) { sendToPlayers(LogLevel.INFO, msg, players); }
    public static void info(Logger self, java.util.Collection<? extends ServerPlayer> players, Object msg){ if (self != null) self.info(players, msg); }
    public void info(java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args) { sendToPlayers(LogLevel.INFO, String.format(fmt, args), players); }
public static void info(Logger self, java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args){ if (self != null) self.info(players, fmt, args); }

    /**
     * ERROR differs from WARN only in its level. A Throwable passed as msg travels as a plain
     * Object, and nothing here extracts a stack trace.
     */
    public void error(Object msg) { send(LogLevel.ERROR, msg); }
    public static void error(Logger self, Object msg){ if (self != null) self.error(msg); }
    public void error(String fmt, Object... args) { send(LogLevel.ERROR, String.format(fmt, args)); }
public static void error(Logger self, String fmt, Object... args){ if (self != null) self.error(fmt, args); }
    public void errorConsole(Object msg) { sendToConsole(LogLevel.ERROR, msg); }
    public static void errorConsole(Logger self, Object msg){ if (self != null) self.errorConsole(msg); }
    public void errorConsole(String fmt, Object... args) { sendToConsole(LogLevel.ERROR, String.format(fmt, args)); }
public static void errorConsole(Logger self, String fmt, Object... args){ if (self != null) self.errorConsole(fmt, args); }
    /**
     * The broadcast for ERROR follows the same null player and toAll=true contract as the other
     * xxxAll methods.
     */
    public void errorAll(Object msg) { send(LogLevel.ERROR, msg, null, true); }
    public static void errorAll(Logger self, Object msg){ if (self != null) self.errorAll(msg); }
    public void errorAll(String fmt, Object... args) { send(LogLevel.ERROR, String.format(fmt, args), null, true); }
public static void errorAll(Logger self, String fmt, Object... args){ if (self != null) self.errorAll(fmt, args); }
    public void error(ServerPlayer player, Object msg) { send(LogLevel.ERROR, msg, player); }
    public static void error(Logger self, ServerPlayer player, Object msg){ if (self != null) self.error(player, msg); }
    public void error(ServerPlayer player, String fmt, Object... args) { send(LogLevel.ERROR, String.format(fmt, args), player); }
public static void error(Logger self, ServerPlayer player, String fmt, Object... args){ if (self != null) self.error(player, fmt, args); }
    /**
     * The collection form for ERROR forwards the reference unchanged to sendToPlayers.
     */
    public void error(java.util.Collection<? extends ServerPlayer> players, Object msg) { sendToPlayers(LogLevel.ERROR, msg, players); }
    public static void error(Logger self, java.util.Collection<? extends ServerPlayer> players, Object msg){ if (self != null) self.error(players, msg); }
    public void error(java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args) { sendToPlayers(LogLevel.ERROR, String.format(fmt, args), players); }
public static void error(Logger self, java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args){ if (self != null) self.error(players, fmt, args); }

    /**
     * SUCCESS repeats the same ten instance routes with LogLevel.SUCCESS, and each route calls
     * only one hook.
     */
    public void success(Object msg) { send(LogLevel.SUCCESS, msg); }
    public static void success(Logger self, Object msg){ if (self != null) self.success(msg); }
    public void success(String fmt, Object... args) { send(LogLevel.SUCCESS, String.format(fmt, args)); }
public static void success(Logger self, String fmt, Object... args){ if (self != null) self.success(fmt, args); }
    public void successConsole(Object msg) { sendToConsole(LogLevel.SUCCESS, msg); }
    public static void successConsole(Logger self, Object msg){ if (self != null) self.successConsole(msg); }
    public void successConsole(String fmt, Object... args) { sendToConsole(LogLevel.SUCCESS, String.format(fmt, args)); }
public static void successConsole(Logger self, String fmt, Object... args){ if (self != null) self.successConsole(fmt, args); }
    /**
     * The SUCCESS broadcast uses the four-argument hook with no player.
     */
    public void successAll(Object msg) { send(LogLevel.SUCCESS, msg, null, true); }
    public static void successAll(Logger self, Object msg){ if (self != null) self.successAll(msg); }
    public void successAll(String fmt, Object... args) { send(LogLevel.SUCCESS, String.format(fmt, args), null, true); }
public static void successAll(Logger self, String fmt, Object... args){ if (self != null) self.successAll(fmt, args); }
    public void success(ServerPlayer player, Object msg) { send(LogLevel.SUCCESS, msg, player); }
    public static void success(Logger self, ServerPlayer player, Object msg){ if (self != null) self.success(player, msg); }
    public void success(ServerPlayer player, String fmt, Object... args) { send(LogLevel.SUCCESS, String.format(fmt, args), player); }
public static void success(Logger self, ServerPlayer player, String fmt, Object... args){ if (self != null) self.success(player, fmt, args); }
    /**
     * The SUCCESS collection route formats nothing on the Object form and forwards the message as
     * it is.
     */
    public void success(java.util.Collection<? extends ServerPlayer> players, Object msg) { sendToPlayers(LogLevel.SUCCESS, msg, players); }
    public static void success(Logger self, java.util.Collection<? extends ServerPlayer> players, Object msg){ if (self != null) self.success(players, msg); }
    public void success(java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args) { sendToPlayers(LogLevel.SUCCESS, String.format(fmt, args), players); }
public static void success(Logger self, java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args){ if (self != null) self.success(players, fmt, args); }

    /**
     * TRACE follows the same routing. Its format variants still call String.format before the
     * hook, whatever the hook later does with TRACE.
     */
    public void trace(Object msg) { send(LogLevel.TRACE, msg); }
    public static void trace(Logger self, Object msg){ if (self != null) self.trace(msg); }
    public void trace(String fmt, Object... args) { send(LogLevel.TRACE, String.format(fmt, args)); }
public static void trace(Logger self, String fmt, Object... args){ if (self != null) self.trace(fmt, args); }
    public void traceConsole(Object msg) { sendToConsole(LogLevel.TRACE, msg); }
    public static void traceConsole(Logger self, Object msg){ if (self != null) self.traceConsole(msg); }
    public void traceConsole(String fmt, Object... args) { sendToConsole(LogLevel.TRACE, String.format(fmt, args)); }
public static void traceConsole(Logger self, String fmt, Object... args){ if (self != null) self.traceConsole(fmt, args); }
    /**
     * The TRACE broadcast takes the shared null player and toAll=true path.
     */
    public void traceAll(Object msg) { send(LogLevel.TRACE, msg, null, true); }
    public static void traceAll(Logger self, Object msg){ if (self != null) self.traceAll(msg); }
    public void traceAll(String fmt, Object... args) { send(LogLevel.TRACE, String.format(fmt, args), null, true); }
public static void traceAll(Logger self, String fmt, Object... args){ if (self != null) self.traceAll(fmt, args); }
    public void trace(ServerPlayer player, Object msg) { send(LogLevel.TRACE, msg, player); }
    public static void trace(Logger self, ServerPlayer player, Object msg){ if (self != null) self.trace(player, msg); }
    public void trace(ServerPlayer player, String fmt, Object... args) { send(LogLevel.TRACE, String.format(fmt, args), player); }
public static void trace(Logger self, ServerPlayer player, String fmt, Object... args){ if (self != null) self.trace(player, fmt, args); }
    /**
     * The TRACE collection route forwards the collection unchanged.
     */
    public void trace(java.util.Collection<? extends ServerPlayer> players, Object msg) { sendToPlayers(LogLevel.TRACE, msg, players); }
    public static void trace(Logger self, java.util.Collection<? extends ServerPlayer> players, Object msg){ if (self != null) self.trace(players, msg); }
    public void trace(java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args) { sendToPlayers(LogLevel.TRACE, String.format(fmt, args), players); }
public static void trace(Logger self, java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args){ if (self != null) self.trace(players, fmt, args); }

    /**
     * DEBUG is the last level block and maps to LogLevel.DEBUG in every member.
     */
    public void debug(Object msg) { send(LogLevel.DEBUG, msg); }
    public static void debug(Logger self, Object msg){ if (self != null) self.debug(msg); }
    public void debug(String fmt, Object... args) { send(LogLevel.DEBUG, String.format(fmt, args)); }
public static void debug(Logger self, String fmt, Object... args){ if (self != null) self.debug(fmt, args); }
    public void debugConsole(Object msg) { sendToConsole(LogLevel.DEBUG, msg); }
    public static void debugConsole(Logger self, Object msg){ if (self != null) self.debugConsole(msg); }
    public void debugConsole(String fmt, Object... args) { sendToConsole(LogLevel.DEBUG, String.format(fmt, args)); }
public static void debugConsole(Logger self, String fmt, Object... args){ if (self != null) self.debugConsole(fmt, args); }
    /**
     * The DEBUG broadcast hands the message to send with no player and toAll set to true.
     */
    public void debugAll(Object msg) { send(LogLevel.DEBUG, msg, null, true); }
    public static void debugAll(Logger self, Object msg){ if (self != null) self.debugAll(msg); }
    public void debugAll(String fmt, Object... args) { send(LogLevel.DEBUG, String.format(fmt, args), null, true); }
public static void debugAll(Logger self, String fmt, Object... args){ if (self != null) self.debugAll(fmt, args); }
    public void debug(ServerPlayer player, Object msg) { send(LogLevel.DEBUG, msg, player); }
    public static void debug(Logger self, ServerPlayer player, Object msg){ if (self != null) self.debug(player, msg); }
    public void debug(ServerPlayer player, String fmt, Object... args) { send(LogLevel.DEBUG, String.format(fmt, args), player); }
public static void debug(Logger self, ServerPlayer player, String fmt, Object... args){ if (self != null) self.debug(player, fmt, args); }
    /**
     * The DEBUG collection route calls sendToPlayers with the message as given.
     */
    public void debug(java.util.Collection<? extends ServerPlayer> players, Object msg) { sendToPlayers(LogLevel.DEBUG, msg, players); }
public static void debug(Logger self, java.util.Collection<? extends ServerPlayer> players, Object msg){ if (self != null) self.debug(players, msg); }
    public void debug(java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args) { sendToPlayers(LogLevel.DEBUG, String.format(fmt, args), players); }
    /**
     * Like every static twin, this one forwards fmt and args to self's matching overload, so
     * String.format runs there and not in this method.
     */
    public static void debug(Logger self, java.util.Collection<? extends ServerPlayer> players, String fmt, Object... args){ if (self != null) self.debug(players, fmt, args); }
}
