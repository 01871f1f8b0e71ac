/*
 * Fetches a remote image into a file so that the target path never holds a half-written or non-PNG
 * file. The work runs asynchronously. The URL scheme is checked first. The body is then written to
 * a sibling file, its status and leading bytes are checked, and only then is it moved over the
 * target. Any failure deletes the sibling and fails the returned future.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Helpers for gateway commands.
 */
public final class GatewayCommandUtils {
    /**
     * The downloaded file's first bytes must equal this table; a file shorter than the table also
     * fails the check.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private GatewayCommandUtils() {
    }

    /**
     * Downloads a PNG from an absolute http(s) URL to a temporary file beside the target, then
     * moves it over the target. Runs off the caller's thread; on failure the target is left as it
     * was.
     */
    public static CompletableFuture<Path> downloadToFile(MagicHttpClient httpClient, String url, Path target) {
        return CompletableFuture.supplyAsync(() -> {
            // A null URL yields a null scheme and is rejected below; a malformed URL makes
            // URI.create throw inside the task, so it fails the future rather than the call.
            String scheme = url != null ? URI.create(url.trim()).getScheme() : null;
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException("Only http and https URLs can be downloaded");
            }
            Path absolute = target.toAbsolutePath();
            // Example: target data/logo.png downloads into data/logo.png.download in the same
            // directory.
            Path temp = absolute.resolveSibling(absolute.getFileName() + ".download");
            try {
                HttpResponse<Path> response = httpClient.downloadToFile(url.trim(), temp);
                // Any status outside 200 to 299, such as 304 or 404, fails here after the body was
                // already written; the catch deletes it.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IllegalStateException("HTTP " + response.statusCode());
                }
                byte[] head = new byte[PNG_SIGNATURE.length];
                try (var in = Files.newInputStream(temp)) {
                    if (in.readNBytes(head, 0, head.length) != head.length || !Arrays.equals(head, PNG_SIGNATURE)) {
                        throw new IllegalStateException("Downloaded file is not a PNG image");
                    }
                }
                // The existing target is replaced only once every check has passed.
                Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING);
                return target;
            } catch (Exception error) {
                try {
                    Files.deleteIfExists(temp);
                } catch (Exception ignored) {
                    // Nothing more to clean up.
                }
                // Checked exceptions such as IOException are wrapped so the lambda may throw them.
                throw error instanceof RuntimeException runtime ? runtime : new CompletionException(error);
            }
        });
    }
}
