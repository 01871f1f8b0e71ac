/*
 * Builds the map of JVM, machine and spark figures that is attached to metrics snapshots. base
 * reads heap memory and thread figures on every call, then adds machine, disk and spark figures
 * from a shared cache that is rebuilt at most once per five seconds; EVENT snapshots get an empty
 * map instead. The public helpers add bStats, maintenance and numeric entries to a caller's map,
 * and do nothing when that map is null. Sizes become megabytes or gigabytes rounded to two
 * decimals, and sizes that are zero, negative or unknown are left out.
 */
package dev.ua.leavepulse.verified.metrics;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class MetricsExtras {
    /**
     * Within this window, repeated base calls reuse the same machine, disk and spark figures
     * instead of querying them again.
     */
    private static final long ENVIRONMENT_CACHE_TTL_MS = TimeUnit.SECONDS.toMillis(5);
    private static final Object ENVIRONMENT_CACHE_LOCK = new Object();

    /**
     * Epoch milliseconds after which the cache is stale; the default of 0 makes the first call
     * rebuild it.
     */
    private static volatile long cachedEnvironmentExpiresAt;
    /**
     * Immutable and shared across threads; base copies it into its own map, so callers never
     * modify it.
     */
    private static volatile Map<String, Object> cachedEnvironmentExtras = Map.of();

    private MetricsExtras() {
    }

    public static Map<String, Object> base() {
        return base(MetricsSnapshotKind.FULL);
    }

    /**
     * Other kinds add their keys in a fixed order: runtime memory, MXBean figures, then cached
     * environment figures. LinkedHashMap keeps that order.
     */
    public static Map<String, Object> base(MetricsSnapshotKind kind) {
        if (kind == MetricsSnapshotKind.EVENT) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> extras = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long max = runtime.maxMemory();
        // Used memory is the allocated heap minus its free part, e.g. 512 MB total and 128 MB free
        // give 384.0.
        extras.put("jvm_memory_used_mb", bytesToMb(total - free));
        extras.put("jvm_memory_total_mb", bytesToMb(total));
        extras.put("jvm_memory_max_mb", bytesToMb(max));
        // Thread.activeCount only estimates the calling thread's group and its subgroups, so it
        // can differ from jvm_threads_live.
        extras.put("jvm_threads", Thread.activeCount());
        appendJvm(extras);
        extras.putAll(resolveEnvironmentExtras());
        return extras;
    }

    public static void appendBStats(Map<String, Object> extras, BStatsSnapshot snapshot) {
        if (extras == null) {
            return;
        }

        // A null snapshot is reported as unavailable, and the three boolean keys are always
        // written.
        BStatsSnapshot safe = snapshot != null ? snapshot : BStatsSnapshot.unavailable();
        extras.put("bstats_available", safe.available());
        extras.put("bstats_enabled", safe.enabled());
        extras.put("bstats_server_uuid_present", safe.serverUuidPresent());

        // A blank hash, as unavailable() gives, writes no key. Each Boolean setting is written
        // only when it is known, so a missing key means unknown rather than false.
        if (safe.serverUuidHash() != null && !safe.serverUuidHash().isBlank()) {
            extras.put("bstats_server_uuid_hash", safe.serverUuidHash());
        }
        if (safe.logFailedRequests() != null) {
            extras.put("bstats_log_failed_requests", safe.logFailedRequests());
        }
        if (safe.logSentData() != null) {
            extras.put("bstats_log_sent_data", safe.logSentData());
        }
        if (safe.logResponseStatusText() != null) {
            extras.put("bstats_log_response_status_text", safe.logResponseStatusText());
        }
    }

    public static void appendMaintenance(Map<String, Object> extras,
                                         BooleanSupplier maintenanceEnabled,
                                         Supplier<String> maintenanceMessageSupplier) {
        if (extras == null || maintenanceEnabled == null) {
            return;
        }
        // When maintenance is off nothing is written, not even a false flag, and the message
        // supplier is never called.
        if (maintenanceEnabled.getAsBoolean()) {
            extras.put("maintenance_enabled", true);
            String message = maintenanceMessageSupplier != null ? maintenanceMessageSupplier.get() : null;
            if (message != null && !message.isBlank()) {
                extras.put("maintenance_message", message);
            }
        }
    }

    public static void putIfValid(Map<String, Object> extras, String key, double value) {
        if (extras == null) {
            return;
        }
        // Only NaN and infinities are dropped; negative and zero values are written as given.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return;
        }
        extras.put(key, value);
    }

    private static double bytesToMb(long bytes) {
        // 1,000,000 bytes is about 0.9537 MB; times 100 gives 95.37, which rounds to 95, so the
        // result is 0.95.
        return Math.round((bytes / 1024.0 / 1024.0) * 100.0) / 100.0;
    }

    private static double bytesToGb(long bytes) {
        return Math.round((bytes / 1024.0 / 1024.0 / 1024.0) * 100.0) / 100.0;
    }

    private static void appendJvm(Map<String, Object> extras) {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // Uptime arrives in milliseconds, so 90,500 becomes 90.5 seconds.
        extras.put("jvm_uptime_seconds", runtimeMxBean.getUptime() / 1000.0);
        extras.put("jvm_vm_name", runtimeMxBean.getVmName());
        extras.put("jvm_vm_vendor", runtimeMxBean.getVmVendor());
        extras.put("jvm_vm_version", runtimeMxBean.getVmVersion());

        MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();
        appendMemoryUsage(extras, "jvm_heap", memoryMxBean.getHeapMemoryUsage());
        appendMemoryUsage(extras, "jvm_non_heap", memoryMxBean.getNonHeapMemoryUsage());

        ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
        extras.put("jvm_threads_live", threadMxBean.getThreadCount());
        extras.put("jvm_threads_daemon", threadMxBean.getDaemonThreadCount());
        extras.put("jvm_threads_peak", threadMxBean.getPeakThreadCount());

        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        long gcCount = 0;
        long gcTimeMs = 0;
        for (GarbageCollectorMXBean gcBean : gcBeans) {
            long count = gcBean.getCollectionCount();
            // A collector reports -1 for a count or time it does not support, so only positive
            // values are summed across all collectors.
            if (count > 0) {
                gcCount += count;
            }
            long time = gcBean.getCollectionTime();
            if (time > 0) {
                gcTimeMs += time;
            }
        }
        extras.put("jvm_gc_collections_total", gcCount);
        extras.put("jvm_gc_collection_time_ms_total", gcTimeMs);

    }

    private static void appendMemoryUsage(Map<String, Object> extras, String prefix, MemoryUsage usage) {
        if (usage == null) {
            return;
        }
        // A max of -1, meaning undefined, is left out by putIfPositive rather than written as a
        // negative size.
        putIfPositive(extras, prefix + "_used_mb", usage.getUsed(), true);
        putIfPositive(extras, prefix + "_committed_mb", usage.getCommitted(), true);
        putIfPositive(extras, prefix + "_max_mb", usage.getMax(), true);
    }

    private static void appendSystem(Map<String, Object> extras) {
        extras.put("machine_cpu_cores", Runtime.getRuntime().availableProcessors());

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean != null) {
            extras.put("machine_os_name", osBean.getName());
            extras.put("machine_os_version", osBean.getVersion());
            extras.put("machine_os_arch", osBean.getArch());

            double systemLoadAverage = osBean.getSystemLoadAverage();
            // A negative load average means the platform cannot report one, so that case is
            // skipped.
            if (systemLoadAverage >= 0.0) {
                putIfValid(extras, "machine_load_average_1m", systemLoadAverage);
            }

            // With the extended bean the values are read directly. Otherwise the same figures are
            // tried by method name through reflection, and any that are missing or not numeric are
            // skipped.
            if (osBean instanceof com.sun.management.OperatingSystemMXBean extended) {
                putIfValid(extras, "jvm_cpu_process_load", extended.getProcessCpuLoad());
                putIfValid(extras, "machine_cpu_system_load", extended.getCpuLoad());
                extras.put("jvm_cpu_time_ns", extended.getProcessCpuTime());

                putIfPositive(extras, "machine_memory_total_gb", extended.getTotalMemorySize(), false);
                putIfPositive(extras, "machine_memory_free_gb", extended.getFreeMemorySize(), false);
            } else {
                invokeNumber(osBean, "getProcessCpuLoad")
                        .ifPresent(value -> putIfValid(extras, "jvm_cpu_process_load", value.doubleValue()));
                invokeNumber(osBean, "getSystemCpuLoad")
                        .ifPresent(value -> putIfValid(extras, "machine_cpu_system_load", value.doubleValue()));
                invokeNumber(osBean, "getProcessCpuTime")
                        .ifPresent(value -> extras.put("jvm_cpu_time_ns", value.longValue()));

                invokeNumber(osBean, "getTotalPhysicalMemorySize")
                        .ifPresent(value -> putIfPositive(extras, "machine_memory_total_gb", value.longValue(), false));
                invokeNumber(osBean, "getFreePhysicalMemorySize")
                        .ifPresent(value -> putIfPositive(extras, "machine_memory_free_gb", value.longValue(), false));
            }
        }

        // Disk figures describe the file store that holds the process working directory.
        appendDisk(extras, Path.of("."));
    }

    private static void appendDisk(Map<String, Object> extras, Path path) {
        try {
            FileStore fileStore = Files.getFileStore(path.toAbsolutePath());
            long total = fileStore.getTotalSpace();
            long free = fileStore.getUsableSpace();
            // Used space is total minus usable, clamped at zero, so space that is not usable
            // counts as used: 100 GB total with 40 GB usable reports 60 GB used.
            long used = Math.max(0L, total - free);
            extras.put("machine_disk_total_gb", bytesToGb(total));
            extras.put("machine_disk_used_gb", bytesToGb(used));
            extras.put("machine_disk_free_gb", bytesToGb(free));
        } catch (IOException ignored) {
            // Disk figures are skipped when the file store cannot be read.
        }
    }

    /**
     * Looks up a public no-argument method on the runtime class. Any reflective failure, or a
     * result that is not a Number, gives an empty Optional.
     */
    private static Optional<Number> invokeNumber(Object target, String method) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            if (value instanceof Number number) {
                return Optional.of(number);
            }
        } catch (ReflectiveOperationException ignored) {
            // Method may be absent in the current JVM/runtime combination.
        }
        return Optional.empty();
    }

    private static Map<String, Object> resolveEnvironmentExtras() {
        long now = System.currentTimeMillis();
        // Fast path reads without locking; the expiry is read before the map, the reverse of the
        // writer's order, so a fresh expiry never comes with the old map. The second check under
        // the lock stops several threads rebuilding the cache at once.
        if (now < cachedEnvironmentExpiresAt) {
            return cachedEnvironmentExtras;
        }

        synchronized (ENVIRONMENT_CACHE_LOCK) {
            if (now < cachedEnvironmentExpiresAt) {
                return cachedEnvironmentExtras;
            }

            // Built in a private map and then copied to an immutable one, so threads that share
            // the cached reference never see a map that is half filled or later changed.
            Map<String, Object> extras = new LinkedHashMap<>();
            appendSystem(extras);
            SparkMetricsExtras.append(extras);
            cachedEnvironmentExtras = Map.copyOf(extras);
            // The expiry counts from the time read before the rebuild, so a slow rebuild shortens
            // the reuse window.
            cachedEnvironmentExpiresAt = now + ENVIRONMENT_CACHE_TTL_MS;
            return cachedEnvironmentExtras;
        }
    }

    private static void putIfPositive(Map<String, Object> extras, String key, long bytes, boolean megabytes) {
        if (bytes <= 0L) {
            return;
        }
        // The megabytes flag picks MB for JVM memory pools; otherwise GB is used for machine
        // memory.
        extras.put(key, megabytes ? bytesToMb(bytes) : bytesToGb(bytes));
    }
}
