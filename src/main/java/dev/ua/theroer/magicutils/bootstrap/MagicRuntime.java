package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Owns what the mod builds: components looked up by type, and managed parts, resources and close
 * actions that {@link #close()} ends in reverse order of registration, then the framework's own.
 */
public final class MagicRuntime implements AutoCloseable {
    private final Platform platform;
    private final ConfigManager configManager;
    private final Logger log;
    /**
     * Keyed by exact class, so a component is found only under the type it was registered with.
     * Registering a type again replaces the earlier component.
     */
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    /**
     * Guarded by this. Registration order here is the reverse of close order.
     */
    private final List<Named> closeList = new ArrayList<>();
    private final List<AutoCloseable> frameworkParts = new ArrayList<>();
    private boolean closed;

    MagicRuntime(Platform platform, ConfigManager configManager, Logger log) {
        this.platform = platform;
        this.configManager = configManager;
        this.log = log;
    }

    public Platform platform() {
        return platform;
    }

    public ConfigManager configManager() {
        return configManager;
    }

    <T> void registerComponent(Class<T> type, T component) {
        // A null component is ignored, so requireComponent still fails for that type.
        if (component != null) {
            components.put(type, component);
        }
    }

    /**
     * Closed after everything the mod registered, in reverse order.
     */
    synchronized void addFrameworkPart(AutoCloseable part) {
        if (part != null) {
            frameworkParts.add(part);
        }
    }

    public <T> T requireComponent(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            throw new IllegalStateException("No " + type.getSimpleName() + " in the runtime");
        }
        return type.cast(component);
    }

    /**
     * Closes the component with the runtime; returns the same instance.
     */
    public synchronized <T extends AutoCloseable> T manage(String name, T component) {
        closeList.add(new Named(name, component));
        return component;
    }

    public synchronized <T> Resource<T> resource(String name, T value) {
        // Values that are not AutoCloseable are only held and never closed.
        if (value instanceof AutoCloseable closeable) {
            closeList.add(new Named(name, closeable));
        }
        return new Resource<>(name, value);
    }

    public synchronized void onClose(String name, Runnable action) {
        // Runtime exceptions from the action reach closeQuietly and are logged like close
        // failures.
        closeList.add(new Named(name, action::run));
    }

    /**
     * Each failure is logged and the rest still close. A second call does nothing.
     */
    @Override
    public void close() {
        List<Named> parts;
        List<AutoCloseable> framework;
        // The lists are copied under the lock and closed outside it, so other threads calling into
        // the runtime during close do not wait on it. Anything added after this point is not
        // closed.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            parts = new ArrayList<>(closeList);
            framework = new ArrayList<>(frameworkParts);
        }
        // Latest first, so a part closes before the ones it was built on.
        for (int i = parts.size() - 1; i >= 0; i--) {
            closeQuietly(parts.get(i).name(), parts.get(i).closeable());
        }
        for (int i = framework.size() - 1; i >= 0; i--) {
            // Framework parts carry no name, so their class name labels any failure.
            closeQuietly(framework.get(i).getClass().getSimpleName(), framework.get(i));
        }
    }

    private void closeQuietly(String name, AutoCloseable closeable) {
        // Only Exception is caught; an Error stops the remaining closes.
        try {
            closeable.close();
        } catch (Exception error) {
            log.warn("Failed to close " + name + ": " + error);
        }
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private record Named(String name, AutoCloseable closeable) {
    }

    /**
     * A named value held by the runtime.
     */
    public final class Resource<T> {
        private final String name;
        private final T value;

        private Resource(String name, T value) {
            this.name = name;
            this.value = value;
        }

        /**
         * The value; fails when it is missing or the runtime is closed.
         */
        public T require() {
            // Fails after close even though the value itself is still held.
            if (value == null || isClosed()) {
                throw new IllegalStateException("Resource " + name + " is not available");
            }
            return value;
        }
    }
}
