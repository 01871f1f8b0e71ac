/*
 * Runs the update path end to end against the run's backend, offering a copy of the mod's own jar
 * as version 1.0.1. The first check trusts a freshly made key and must be refused and reported as
 * signature_invalid. After switching to the backend's key, the build is staged under the config
 * updates folder while the running jar stays unchanged. Config edits take effect through
 * leavepulse reload, so each edit is followed by a reload and a wait for its message.
 */
package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ua.leavepulse.verified.update.PluginUpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A newer signed build offered by the backend is found, downloaded, verified, staged and
 * put in place of the jar the mod runs from; a manifest signed with another key is refused.
 */
class UpdateIT {
    @TempDir
    Path root;

    @Test
    void aSignedUpdateIsStagedAndABadSignatureRefused() throws Exception {
        // Finds the jar the mod classes were loaded from; when they come from a directory the test
        // stops here.
        Path running = Path.of(PluginUpdateManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertTrue(running.toString().endsWith(".jar"), "the mod must run from its jar: " + running);
        // Kept to show at the end that applying leaves the running jar byte for byte unchanged.
        byte[] original = Files.readAllBytes(running);
        Path offered = root.resolve("offered.jar");
        Files.write(offered, original);

        // The public key of a new Ed25519 pair, X.509-encoded then Base64-written; the backend
        // cannot have signed with it.
        String otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded());
        try (ModRun run = new ModRun(root, false, true, Map.of("auto_update.enabled", true, "auto_update.public_key", otherKey))) {
            // Written only now because the backend's address comes from the running ModRun.
            run.writeConfig(Map.of("auto_update.base_url", run.backend.baseUrl()));
            run.console("leavepulse reload");
            run.await(() -> run.saw("Configuration reloaded."));
            run.backend.offerUpdate("1.0.1", offered);

            run.console("leavepulse update check");
            run.await(() -> run.saw("The update's signature is invalid."));
            assertTrue(run.backend.reports().stream().anyMatch(r -> "signature_invalid".equals(r.get("status"))));

            run.writeConfig(Map.of("auto_update.public_key", run.backend.updatePublicKey()));
            run.console("leavepulse reload");
            // Counts two reload messages because the first reload's line is still present, so
            // saw() alone would pass before this reload finishes.
            run.await(() -> run.lines().stream().filter(line -> line.contains("Configuration reloaded.")).count() == 2);
            run.console("leavepulse update check");
            run.await(() -> run.saw("Target version: 1.0.1") && run.saw("Update staged. Restart the server to apply it."));
            run.console("leavepulse update apply");
            run.await(() -> run.backend.reports().stream().filter(r -> "staged_for_restart".equals(r.get("status"))).count() >= 2);
            assertTrue(Files.exists(root.resolve("config/leavepulse-verified/updates/staged/leavepulse-verified-1.0.1.jar")));
            assertArrayEquals(original, Files.readAllBytes(running));
            run.console("leavepulse update sideways");
            assertTrue(run.saw("Invalid value for action: sideways"));
        }
    }
}
