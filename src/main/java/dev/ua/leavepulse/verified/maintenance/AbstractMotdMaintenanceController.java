/*
 * Extends the maintenance base to mirror maintenance onto the server MOTD. The hooks are final, so
 * subclasses only read and apply the MOTD. On the first enable, the live MOTD is captured as the
 * base and replaced by the maintenance message. Disable and close restore the stored base, and
 * while enabled, a change to the default message is shown at once.
 */
package dev.ua.leavepulse.verified.maintenance;

import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.Tasks;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractMotdMaintenanceController<P, M> extends AbstractMaintenanceController<P, M> {

    /**
     * The base starts empty, and it is only replaced by non-blank captured values. If it is never
     * captured or set, disable applies "".
     */
    private final AtomicReference<String> baseMotd = new AtomicReference<>("");

    protected AbstractMotdMaintenanceController(Platform platform, M initialRenderedMessage) {
        super(platform, initialRenderedMessage);
    }

    public final CompletableFuture<Boolean> setBaseMotd(String rawMotd) {
        return Tasks.callOnMain(platform, () -> {
            String normalized = sanitizeBaseMotd(rawMotd);
            baseMotd.set(normalized);
            // While enabled, the new base is only stored and true is returned. The live MOTD keeps
            // the maintenance message until disable restores the base.
            if (isEnabled()) {
                return true;
            }
            return applyServerMotd(normalized);
        });
    }

    public final CompletableFuture<Void> captureCurrentMotd() {
        return Tasks.callOnMain(platform, () -> {
            captureCurrentMotdValue();
            return null;
        });
    }

    @Override
    protected final void beforeEnable(boolean wasEnabled) {
        // Capturing only on the switch from disabled keeps a repeat enable from storing the
        // maintenance MOTD as the base.
        if (!wasEnabled) {
            captureCurrentMotdValue();
        }
    }

    @Override
    protected final void afterEnable(String message) {
        applyServerMotd(message);
    }

    @Override
    protected final void afterDisable(String message) {
        applyServerMotd(baseMotd.get());
    }

    @Override
    protected final void afterActiveMessageUpdate(String message) {
        applyServerMotd(message);
    }

    @Override
    protected final void afterClose(String message) {
        applyServerMotd(baseMotd.get());
    }

    protected abstract String readServerMotd();

    protected abstract boolean applyServerMotd(String message);

    private void captureCurrentMotdValue() {
        String current = readServerMotd();
        if (current != null && !current.isBlank()) {
            baseMotd.set(current.trim());
        }
    }

    /**
     * This serves blank input to setBaseMotd. A stored non-blank base is kept; otherwise the
     * trimmed server MOTD is used, or DEFAULT_MESSAGE if that is blank too. compareAndSet stores
     * the server value only if the base has not changed since it was read.
     */
    private String resolveBaseMotdValue() {
        String current = baseMotd.get();
        if (current != null && !current.isBlank()) {
            return current;
        }
        String serverMotd = readServerMotd();
        if (serverMotd != null && !serverMotd.isBlank()) {
            String normalized = serverMotd.trim();
            baseMotd.compareAndSet(current, normalized);
            return normalized;
        }
        return DEFAULT_MESSAGE;
    }

    private String sanitizeBaseMotd(String rawMotd) {
        if (rawMotd == null || rawMotd.isBlank()) {
            return resolveBaseMotdValue();
        }
        return rawMotd.trim();
    }
}
