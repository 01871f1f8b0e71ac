package dev.ua.leavepulse.verified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Samples that fail while the backend is down go to the disk buffer and are all replayed
 * once the gateway is back, more than fifty of them from one segment.
 */
class BufferReplayTest {
    @TempDir
    Path root;

    @Test
    void samplesBufferedWhileDownAreReplayedWhole() throws Exception {
        try (ModRun run = new ModRun(root, false, true, Map.of())) {
            // Startup is over once the agent is connected and has sent at least one sample.
            run.await(() -> run.backend.agentConnected() && !run.backend.metrics().isEmpty());
            run.backend.setOffline(true);
            run.await(() -> !run.backend.agentConnected());
            for (int i = 0; i < 60; i++) {
                run.console("leavepulse send");
            }
            // All 60 sends must have failed before the backend returns, or some could go out live
            // instead of from the buffer.
            run.await(() -> run.lines().stream().filter(line -> line.contains("Sending failed")).count() == 60);

            // A changed gateway setting restarts the reporter, which closes the segment it wrote.
            run.writeConfig(Map.of("gateway.event_min_interval_seconds", 9));
            run.console("leavepulse reload");
            run.await(() -> run.saw("Configuration reloaded."));
            // Baseline, so that only samples arriving after reconnect are counted.
            int before = run.backend.metrics().size();
            run.backend.setOffline(false);
            // Requires at least one more sample than the 60 buffered sends.
            run.await(() -> run.backend.metrics().size() >= before + 61);
            run.host.tick();
            // A tick and a short wait let any remaining replay land before counting.
            Thread.sleep(500);
            long replayed = run.backend.metrics().stream().skip(before).filter(sample -> sample.get("server_id") != null).count();
            assertTrue(replayed >= 61, "replayed " + replayed);
            // None of the new samples may carry a type field.
            assertEquals(0, run.backend.metrics().stream().skip(before).filter(sample -> sample.get("type") != null).count());
        }
    }
}
