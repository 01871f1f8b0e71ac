// Stand-in for the spark mod's API object (spark is not served here): CPU from the JVM, TPS and MSPT from the server's ticks.
package me.lucko.spark.api;

import com.sun.management.OperatingSystemMXBean;
import me.lucko.spark.api.statistic.types.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.WindowedStatistic;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Spark {
    public enum CpuWindow { SECONDS_10 }

    public enum TickWindow { SECONDS_10, MINUTES_1 }

    /** Start and duration of each recorded tick, newest last; one minute is kept. */
    private final Deque<long[]> ticks = new ArrayDeque<>();
    private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    /** Stand-in only: the host reports each tick it ran. */
    public synchronized void recordTick(long startNanos, long durationNanos) {
        ticks.addLast(new long[]{startNanos, durationNanos});
        while (!ticks.isEmpty() && startNanos - ticks.peekFirst()[0] > 60_000_000_000L) {
            ticks.removeFirst();
        }
    }

    public WindowedStatistic<Double, CpuWindow> cpuProcess() {
        // Ignores the window: each poll is the JVM's current reading, clamped to 0 when the JVM
        // reports a negative (unavailable) load, whereas spark averages its samples over the
        // window; cpuSystem below works the same way.
        return new WindowedStatistic<>(CpuWindow.values(), window -> Math.max(0, os.getProcessCpuLoad()));
    }

    public WindowedStatistic<Double, CpuWindow> cpuSystem() {
        return new WindowedStatistic<>(CpuWindow.values(), window -> Math.max(0, os.getCpuLoad()));
    }

    /** Ticks per second over the window, at most 20. */
    public WindowedStatistic<Double, TickWindow> tps() {
        return new WindowedStatistic<>(TickWindow.values(), window -> {
            List<long[]> recent = recent(window);
            double seconds = seconds(window);
            return Math.min(20.0, recent.size() / seconds);
        });
    }

    public WindowedStatistic<DoubleAverageInfo, TickWindow> mspt() {
        return new WindowedStatistic<>(TickWindow.values(), window -> {
            double[] millis = recent(window).stream().mapToDouble(tick -> tick[1] / 1_000_000.0).sorted().toArray();
            double mean = millis.length == 0 ? 0 : java.util.Arrays.stream(millis).average().orElse(0);
            double max = millis.length == 0 ? 0 : millis[millis.length - 1];
            double min = millis.length == 0 ? 0 : millis[0];
            double p95 = millis.length == 0 ? 0 : millis[(int) Math.ceil(millis.length * 0.95) - 1];
            return new DoubleAverageInfo() {
                public double mean() {
                    return mean;
                }

                public double max() {
                    return max;
                }

                public double min() {
                    return min;
                }

                public double percentile95th() {
                    return p95;
                }
            };
        });
    }

    private static double seconds(TickWindow window) {
        return window == TickWindow.SECONDS_10 ? 10 : 60;
    }

    private synchronized List<long[]> recent(TickWindow window) {
        long cutoff = System.nanoTime() - (long) (seconds(window) * 1_000_000_000L);
        List<long[]> result = new ArrayList<>();
        for (long[] tick : ticks) {
            if (tick[0] >= cutoff) {
                result.add(tick);
            }
        }
        return result;
    }
}
