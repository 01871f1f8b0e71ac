package dev.ua.theroer.magicutils.http;

import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.config.ConfigManager;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A named HTTP client whose base URL and bearer token come from the current instance of config
 * class {@code C}. They are read at each request, so a reload or an in-memory change of the
 * listed sections reaches the client without rebuilding it.
 */
public final class MagicHttpClientProfile<C> implements AutoCloseable {
    private final String name;
    /**
     * Volatile, so a close on one thread is seen by require() on another.
     */
    private volatile MagicHttpClient client;

    private MagicHttpClientProfile(Builder<C> builder) {
        this.name = builder.name;
        ConfigManager configManager = builder.runtime.configManager();
        Class<C> type = builder.configType;
        Function<C, String> baseUrl = builder.baseUrl;
        Function<C, String> bearer = builder.bearerAuth;
        // The suppliers call getConfig at each request, so the current config instance is used. An
        // unset mapping gives no base URL or token.
        MagicHttpClient.Builder clientBuilder = MagicHttpClient.builder(builder.runtime.platform(), configManager)
                .baseUrl(() -> baseUrl != null ? baseUrl.apply(configManager.getConfig(type)) : null)
                .bearerToken(() -> bearer != null ? bearer.apply(configManager.getConfig(type)) : null);
        if (builder.configure != null) {
            // Runs after the base URL and token are set, so it can replace them.
            builder.configure.accept(clientBuilder);
        }
        this.client = clientBuilder.build();
    }

    public static <C> Builder<C> builder(MagicRuntime runtime, String name, Class<C> configType) {
        return new Builder<>(runtime, name, configType);
    }

    /**
     * The client; never null while the profile is open.
     */
    public MagicHttpClient require() {
        MagicHttpClient current = client;
        if (current == null) {
            throw new IllegalStateException("HTTP client profile " + name + " is closed");
        }
        return current;
    }

    /**
     * Nothing is cached: the next request reads the config again.
     */
    public void refresh() {
    }

    @Override
    public void close() {
        MagicHttpClient current = client;
        // Cleared before closing, so require() fails from this point on.
        client = null;
        if (current != null) {
            current.close();
        }
    }

    public static final class Builder<C> {
        private final MagicRuntime runtime;
        private final String name;
        private final Class<C> configType;
        private Consumer<MagicHttpClient.Builder> configure;
        private Function<C, String> baseUrl;
        private Function<C, String> bearerAuth;

        private Builder(MagicRuntime runtime, String name, Class<C> configType) {
            this.runtime = runtime;
            this.name = name;
            this.configType = configType;
        }

        /**
         * The config sections the profile reads. Values are read at each request, so a change of
         * these sections needs no rebuild.
         */
        public Builder<C> sections(String... sections) {
            return this;
        }

        public Builder<C> configure(Consumer<MagicHttpClient.Builder> configure) {
            this.configure = configure;
            return this;
        }

        public Builder<C> baseUrl(Function<C, String> baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder<C> bearerAuth(Function<C, String> bearerAuth) {
            this.bearerAuth = bearerAuth;
            return this;
        }

        public MagicHttpClientProfile<C> build() {
            return new MagicHttpClientProfile<>(this);
        }
    }
}
