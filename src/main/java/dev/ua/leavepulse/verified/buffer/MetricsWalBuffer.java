package dev.ua.leavepulse.verified.buffer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Append-only write-ahead log buffer for metrics payloads.
 *
 * <p>Each payload is serialized as JSON and stored as a length-prefixed record:
 * <pre>
 * [int32: payloadLength] [payloadBytes: UTF-8 JSON] [0x0A sentinel]
 * </pre>
 *
 * <p>The buffer manages multiple segment files, rotating to a new segment when a record would make
 * the current one exceed {@link #segmentMaxBytes}. Total disk usage is capped at {@link #maxBytes};
 * oldest segments are evicted when the budget is exceeded.</p>
 *
 * <p>Thread safety: all public methods except {@link #open()} are {@code synchronized} on {@code this}.</p>
 */
public final class MetricsWalBuffer {

    /**
     * Written after every payload and checked on read, so a record whose trailing byte differs is
     * dropped.
     */
    private static final byte SENTINEL = 0x0A;
    /**
     * Upper bound on a stored length; a larger or negative length read back is taken as
     * corruption, which stops huge allocations.
     */
    private static final int MAX_RECORD_BYTES = 16 * 1024 * 1024;
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final Path directory;
    private final long maxBytes;
    private final long segmentMaxBytes;
    private final ObjectMapper mapper;
    private final LoggerCore logger;

    private DataOutputStream currentOutput;
    private Path currentSegmentPath;
    private long currentSegmentSize;
    private long totalBytes;

    public MetricsWalBuffer(
            final Path directory,
            final long maxBytes,
            final long segmentMaxBytes,
            final LoggerCore logger
    ) {
        this.directory = directory;
        this.maxBytes = maxBytes;
        this.segmentMaxBytes = segmentMaxBytes;
        this.mapper = new ObjectMapper();
        this.logger = logger;
    }

    /**
     * Opens the buffer directory and calculates total disk usage.
     *
     * @throws IOException if the directory cannot be created or read
     */
    public void open() throws IOException {
        Files.createDirectories(this.directory);
        // Recomputed from disk because segments from earlier runs count against the budget.
        this.totalBytes = 0L;
        for (Path seg : sortedSegments()) {
            this.totalBytes += Files.size(seg);
        }
        this.logger.info(
                "WAL buffer opened: dir=" + this.directory +
                        " segments=" + sortedSegments().size() +
                        " bytes=" + this.totalBytes +
                        " maxBytes=" + this.maxBytes
        );
    }

    /**
     * Appends a metrics payload to the WAL buffer.
     *
     * @param payload metrics payload
     */
    public synchronized void writePayload(final Map<String, Object> payload) {
        if (payload == null || payload.isEmpty()) {
            return;
        }
        try {
            byte[] json = this.mapper.writeValueAsBytes(payload);
            // Header int, JSON bytes and sentinel; a 100-byte JSON payload takes 105 bytes on
            // disk.
            int recordSize = 4 + json.length + 1;

            // Only completed segments are evicted, so if the open segment alone fills the budget
            // the write still goes ahead and maxBytes is exceeded.
            while (this.totalBytes + recordSize > this.maxBytes && evictOldest()) {
                // evict until we have room or no more segments to evict
            }

            // A record larger than segmentMaxBytes still gets written, alone in a new segment, so
            // segments can exceed that size.
            if (this.currentOutput == null || this.currentSegmentSize + recordSize > this.segmentMaxBytes) {
                rotateSegment();
            }

            this.currentOutput.writeInt(json.length);
            this.currentOutput.write(json);
            this.currentOutput.write(SENTINEL);
            // Flushed after each record so the bytes reach the file before the next write or a
            // crash.
            this.currentOutput.flush();

            this.currentSegmentSize += recordSize;
            this.totalBytes += recordSize;
        } catch (IOException exception) {
            // Failures are logged and the payload is dropped; callers get no signal. The segment is
            // closed, so a partly written record ends it and later payloads go to a new one.
            this.logger.warn("WAL write failed: " + exception.getMessage());
            closeCurrentSegment();
        }
    }

    /**
     * Returns true if there are pending records in previous segments (not the current one).
     *
     * @return true when buffered records are waiting for flush
     */
    public synchronized boolean hasPending() {
        // The open segment is excluded so readers never see a file still being written.
        try {
            List<Path> segments = sortedSegments();
            for (Path seg : segments) {
                if (!seg.equals(this.currentSegmentPath)) {
                    return true;
                }
            }
            return false;
        } catch (IOException exception) {
            // A listing error is reported as no pending data rather than thrown.
            return false;
        }
    }

    /**
     * Reads a batch of payloads from the oldest completed segment.
     *
     * @param maxItems maximum number of payloads to return
     * @return a batch reference and items, or empty if nothing is available
     */
    public synchronized Optional<BufferedBatch> readOldestBatch(final int maxItems) {
        try {
            List<Path> segments = sortedSegments();
            Path oldest = null;
            // Segments are sorted by name, so the first one that is not open is the oldest.
            for (Path seg : segments) {
                if (!seg.equals(this.currentSegmentPath)) {
                    oldest = seg;
                    break;
                }
            }
            if (oldest == null) {
                return Optional.empty();
            }

            // Reads at most maxItems from the start of the file; records past that stay on disk
            // until the segment is deleted, so callers must not delete a segment after reading
            // only part of it.
            List<Map<String, Object>> items = readSegment(oldest, maxItems);
            return Optional.of(new BufferedBatch(oldest, items));
        } catch (IOException exception) {
            this.logger.warn("WAL read failed: " + exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Deletes a segment file.
     *
     * @param path segment file path
     */
    public synchronized void deleteSegment(final Path path) {
        try {
            // Size is read before deleting so totalBytes can be reduced; a missing file counts as
            // zero.
            long size = Files.exists(path) ? Files.size(path) : 0L;
            Files.deleteIfExists(path);
            // Clamped at zero so a mismatch with the on-disk total cannot make it negative.
            this.totalBytes = Math.max(0L, this.totalBytes - size);
        } catch (IOException exception) {
            this.logger.warn("WAL delete failed: " + exception.getMessage());
        }
    }

    /**
     * Closes the current output stream.
     */
    public synchronized void close() {
        closeCurrentSegment();
    }

    public record BufferedBatch(Path segmentPath, List<Map<String, Object>> items) {
    }

    private List<Path> sortedSegments() throws IOException {
        if (!Files.isDirectory(this.directory)) {
            return Collections.emptyList();
        }
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.directory, "buffer-*.wal")) {
            for (Path entry : stream) {
                result.add(entry);
            }
        }
        // Names carry a millisecond timestamp, so lexical order follows creation order while
        // timestamps keep the same digit count.
        result.sort(Path::compareTo);
        return result;
    }

    private void rotateSegment() throws IOException {
        closeCurrentSegment();
        // A name that is taken, e.g. by a rotation in the same millisecond, moves to the next
        // millisecond, so the new stream never truncates a written segment.
        long ts = System.currentTimeMillis();
        while (Files.exists(this.directory.resolve("buffer-" + ts + ".wal"))) {
            ts++;
        }
        this.currentSegmentPath = this.directory.resolve("buffer-" + ts + ".wal");
        this.currentOutput = new DataOutputStream(Files.newOutputStream(this.currentSegmentPath));
        this.currentSegmentSize = 0L;
    }

    private void closeCurrentSegment() {
        if (this.currentOutput != null) {
            try {
                this.currentOutput.close();
            } catch (IOException ignored) {
            }
            this.currentOutput = null;
            // Clearing the path makes the closed segment count as completed for hasPending and
            // readOldestBatch.
            this.currentSegmentPath = null;
            this.currentSegmentSize = 0L;
        }
    }

    /**
     * Removes one completed segment per call and returns false when only the open one is left or
     * an error occurs, which ends the write loop.
     */
    private boolean evictOldest() {
        try {
            List<Path> segments = sortedSegments();
            for (Path seg : segments) {
                if (seg.equals(this.currentSegmentPath)) {
                    continue;
                }
                long size = Files.size(seg);
                Files.delete(seg);
                this.totalBytes = Math.max(0L, this.totalBytes - size);
                this.logger.warn("WAL evicted oldest segment (over budget): " + seg.getFileName() + " freed=" + size + "B");
                return true;
            }
            return false;
        } catch (IOException exception) {
            this.logger.warn("WAL eviction failed: " + exception.getMessage());
            return false;
        }
    }

    private List<Map<String, Object>> readSegment(final Path path, final int maxItems) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            while (items.size() < maxItems) {
                int payloadLen;
                try {
                    payloadLen = in.readInt();
                } catch (EOFException eof) {
                    // A clean end of file between records is the normal end of a segment.
                    break;
                }
                if (payloadLen < 0 || payloadLen > MAX_RECORD_BYTES) {
                    this.logger.warn("WAL corrupt record (absurd length=" + payloadLen + ") in " + path.getFileName() + ", skipping rest");
                    // After a bad length the record boundaries are lost, so the rest of the file
                    // is abandoned.
                    break;
                }
                byte[] payload = new byte[payloadLen];
                try {
                    in.readFully(payload);
                } catch (EOFException eof) {
                    this.logger.warn("WAL truncated record in " + path.getFileName());
                    break;
                }
                int sentinel;
                try {
                    sentinel = in.readUnsignedByte();
                } catch (EOFException eof) {
                    this.logger.warn("WAL missing sentinel in " + path.getFileName());
                    break;
                }
                if (sentinel != SENTINEL) {
                    this.logger.warn("WAL invalid sentinel in " + path.getFileName() + ", skipping record");
                    // The payload bytes have already been consumed, so reading resumes at the next
                    // record header.
                    continue;
                }
                try {
                    Map<String, Object> map = this.mapper.readValue(payload, MAP_TYPE);
                    items.add(map);
                } catch (IOException corrupt) {
                    // A record with undecodable JSON is skipped; the batch keeps the other
                    // records.
                    this.logger.warn("WAL corrupt JSON in " + path.getFileName() + ": " + corrupt.getMessage());
                }
            }
        }
        return items;
    }
}
