/*
 * Base for maintenance mode. It holds the enabled flag, the default message, the current message
 * and its rendered form in atomics, and leaves rendering, listing players and disconnecting to
 * subclasses. enable and disable run on the platform main thread through Tasks.callOnMain and call
 * the hooks in a fixed order: beforeEnable, message update, afterEnable, then disconnecting every
 * online player without bypass. updateDefaultMessage and close run on the caller's thread. Login
 * code can combine shouldBlock and currentKickMessage to reject players under the same state.
 */
package dev.ua.leavepulse.verified.maintenance;

import dev.ua.leavepulse.verified.permissions.VerifiedPermissions;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.Tasks;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractMaintenanceController<P, M> implements MaintenanceController, AutoCloseable {

    protected final Platform platform;

    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private final AtomicReference<String> defaultMessage = new AtomicReference<>(DEFAULT_MESSAGE);
    /**
     * updateCurrentMessage keeps this text and renderedMessage in step. renderedMessage is what
     * disconnect receives.
     */
    private final AtomicReference<String> message = new AtomicReference<>(DEFAULT_MESSAGE);
    private final AtomicReference<M> renderedMessage;

    protected AbstractMaintenanceController(Platform platform, M initialRenderedMessage) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.renderedMessage = new AtomicReference<>(Objects.requireNonNull(initialRenderedMessage, "initialRenderedMessage"));
    }

    @Override
    public final CompletableFuture<Snapshot> status() {
        // The snapshot is built straight from the atomics on the calling thread, with no
        // main-thread hop.
        return CompletableFuture.completedFuture(new Snapshot(enabled.get(), message.get()));
    }

    @Override
    public final CompletableFuture<ChangeResult> enable(String rawMessage) {
        return Tasks.callOnMain(platform, () -> {
            boolean wasEnabled = enabled.get();
            // The hook gets the state from before the flag flips, so a subclass can tell a first
            // enable from a repeat.
            beforeEnable(wasEnabled);
            String normalized = normalizeMessage(rawMessage);
            // getAndSet also turns the flag on. For example, while enabled with "A", enable("A")
            // reports changed false, and enable(" B ") normalizes to "B" and reports true. Players
            // are kicked in both cases.
            boolean changed = !enabled.getAndSet(true) || !normalized.equals(message.get());
            updateCurrentMessage(normalized);
            afterEnable(normalized);
            // Kicking comes after the message update, so players are disconnected with the new
            // rendered message.
            int kicked = kickUnauthorizedPlayers();
            return new ChangeResult(true, normalized, kicked, changed);
        });
    }

    @Override
    public final CompletableFuture<ChangeResult> disable() {
        return Tasks.callOnMain(platform, () -> {
            // changed is true only if maintenance was on. The message always reverts to the
            // default, and the affected count is 0 because nobody is disconnected.
            boolean changed = enabled.getAndSet(false);
            String fallback = defaultMessage.get();
            updateCurrentMessage(fallback);
            afterDisable(fallback);
            return new ChangeResult(false, fallback, 0, changed);
        });
    }

    public final boolean isEnabled() {
        return enabled.get();
    }

    public final String currentMessageText() {
        return message.get();
    }

    /**
     * A null player never has bypass, so it is blocked whenever maintenance is on.
     */
    public final boolean shouldBlock(P player) {
        return enabled.get() && !hasBypass(player);
    }

    public final void updateDefaultMessage(String rawMessage) {
        String normalized = sanitizeDefaultMessage(rawMessage);
        String previousDefault = defaultMessage.getAndSet(normalized);
        // While enabled, only a message that still equals the old default follows the new one.
        boolean followsDefault = Objects.equals(message.get(), previousDefault);
        // If the default is "A", enabled with "A", and then updated to "B", the current message
        // becomes "B" and the hook fires. If enabled with a custom "X", the message stays "X".
        // While disabled, the current message always follows the default.
        if (!enabled.get() || followsDefault) {
            updateCurrentMessage(normalized);
            if (enabled.get() && followsDefault) {
                afterActiveMessageUpdate(normalized);
            }
        }
    }

    public final M currentKickMessage() {
        return renderedMessage.get();
    }

    @Override
    public void close() {
        // This disables directly on the caller's thread without disconnecting anyone, then hands
        // the default message to afterClose.
        enabled.set(false);
        String fallback = defaultMessage.get();
        updateCurrentMessage(fallback);
        afterClose(fallback);
    }

    protected boolean hasBypass(P player) {
        return player != null && VerifiedPermissions.hasMaintenanceBypass(player);
    }

    protected void beforeEnable(boolean wasEnabled) {
    }

    protected void afterEnable(String message) {
    }

    protected void afterDisable(String message) {
    }

    protected void afterActiveMessageUpdate(String message) {
    }

    protected void afterClose(String message) {
    }

    protected abstract M renderMessage(String message);

    protected abstract Iterable<P> onlinePlayers();

    protected abstract void disconnect(P player, M kickMessage);

    /**
     * A null player list yields 0. Null entries and bypass holders are skipped, and each
     * disconnect call counts once. Every player gets the same rendered message, read once before
     * the loop.
     */
    private int kickUnauthorizedPlayers() {
        Iterable<P> players = onlinePlayers();
        if (players == null) {
            return 0;
        }
        int kicked = 0;
        M currentMessage = renderedMessage.get();
        for (P player : players) {
            if (player == null || hasBypass(player)) {
                continue;
            }
            disconnect(player, currentMessage);
            kicked++;
        }
        return kicked;
    }

    private void updateCurrentMessage(String nextMessage) {
        message.set(nextMessage);
        renderedMessage.set(renderMessage(nextMessage));
    }

    /**
     * A blank enable message falls back to the current default, not the constant; after the
     * default is set to "B", enable(null) uses "B".
     */
    private String normalizeMessage(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return defaultMessage.get();
        }
        return rawMessage.trim();
    }

    private String sanitizeDefaultMessage(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return DEFAULT_MESSAGE;
        }
        return rawMessage.trim();
    }
}
