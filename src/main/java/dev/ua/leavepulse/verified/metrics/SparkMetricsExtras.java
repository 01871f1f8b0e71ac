/*
 * Adds spark readings to an extras map through reflection, so the spark API is used only when it
 * is present at runtime. The first call looks up the provider and statistic methods once, and
 * later calls reuse them. append gets the spark instance and writes spark_available. It then polls
 * the CPU, TPS and MSPT statistics, writing one key per time window a statistic reports, or a
 * single key when it reports none. Reflective failures are swallowed, and their keys are left out.
 */
package dev.ua.leavepulse.verified.metrics;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class SparkMetricsExtras {
    /**
     * Set after the first lookup attempt whether or not it succeeded, so a missing API is looked
     * up only once per class load.
     */
    private static final AtomicBoolean LOOKED_UP = new AtomicBoolean(false);

    private static volatile Method sparkProviderGet;
    private static volatile Method statisticPollWithWindow;
    private static volatile Method statisticGetWindows;

    private static volatile Method averageInfoMean;
    private static volatile Method averageInfoMax;
    private static volatile Method averageInfoMin;
    private static volatile Method averageInfoP95;

    private SparkMetricsExtras() {
    }

    static void append(Map<String, Object> extras) {
        if (extras == null) {
            return;
        }

        Object spark = getSpark();
        if (spark == null) {
            return;
        }

        extras.put("spark_available", true);

        appendDoubleStatistic(extras, spark, "cpuProcess", "spark_cpu_process");
        appendDoubleStatistic(extras, spark, "cpuSystem", "spark_cpu_system");
        appendDoubleStatistic(extras, spark, "tps", "spark_tps");
        appendMspt(extras, spark);
    }

    private static Object getSpark() {
        // Double-checked so that concurrent first calls run lookup only once; the volatile method
        // fields it sets are read after the flag.
        if (!LOOKED_UP.get()) {
            synchronized (SparkMetricsExtras.class) {
                if (!LOOKED_UP.get()) {
                    lookup();
                    LOOKED_UP.set(true);
                }
            }
        }

        if (sparkProviderGet == null) {
            return null;
        }

        try {
            // A failing provider call is wrapped in InvocationTargetException and gives null for
            // this call only, because the method is kept and tried again next time.
            return sparkProviderGet.invoke(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void lookup() {
        try {
            Class<?> sparkProvider = Class.forName("me.lucko.spark.api.SparkProvider");
            sparkProviderGet = sparkProvider.getMethod("get");

            Class<?> statistic = Class.forName("me.lucko.spark.api.statistic.types.Statistic");
            statisticGetWindows = statistic.getMethod("getWindows");
            // The first public poll method that takes one parameter is taken as the window-based
            // poll.
            for (Method method : statistic.getMethods()) {
                if (method.getName().equals("poll") && method.getParameterCount() == 1) {
                    statisticPollWithWindow = method;
                    break;
                }
            }

            Class<?> avgInfo = Class.forName("me.lucko.spark.api.statistic.types.DoubleAverageInfo");
            averageInfoMean = avgInfo.getMethod("mean");
            averageInfoMax = avgInfo.getMethod("max");
            averageInfoMin = avgInfo.getMethod("min");
            averageInfoP95 = avgInfo.getMethod("percentile95th");
        } catch (ReflectiveOperationException ignored) {
            // One missing class or method clears every field, so a partial API is treated like no
            // API and append writes nothing.
            sparkProviderGet = null;
            statisticPollWithWindow = null;
            statisticGetWindows = null;
            averageInfoMean = null;
            averageInfoMax = null;
            averageInfoMin = null;
            averageInfoP95 = null;
        }
    }

    private static void appendDoubleStatistic(Map<String, Object> extras, Object spark, String methodName, String keyPrefix) {
        Object statistic = invokeNoArgs(spark, methodName);
        if (statistic == null) {
            return;
        }

        Object[] windows = extractWindows(statistic);
        if (windows.length == 0) {
            // Without windows the no-argument poll is used, and the key gets no window suffix.
            Object value = invokeNoArgs(statistic, "poll");
            if (value instanceof Number number) {
                MetricsExtras.putIfValid(extras, keyPrefix, number.doubleValue());
            }
            return;
        }

        for (Object window : windows) {
            Object value = pollByWindow(statistic, window);
            if (value instanceof Number number) {
                // The key is the prefix plus the normalized window, e.g. spark_tps with a window
                // printed as "Last 5 Min" gives spark_tps_last_5_min. Results that are not numeric
                // or not finite are skipped.
                MetricsExtras.putIfValid(extras, keyPrefix + "_" + normalizeWindow(window), number.doubleValue());
            }
        }
    }

    private static void appendMspt(Map<String, Object> extras, Object spark) {
        Object statistic = invokeNoArgs(spark, "mspt");
        if (statistic == null) {
            return;
        }

        Object[] windows = extractWindows(statistic);
        if (windows.length == 0) {
            appendMsptInfo(extras, "spark_mspt", invokeNoArgs(statistic, "poll"));
            return;
        }

        for (Object window : windows) {
            appendMsptInfo(extras, "spark_mspt_" + normalizeWindow(window), pollByWindow(statistic, window));
        }
    }

    private static void appendMsptInfo(Map<String, Object> extras, String keyPrefix, Object value) {
        // Mean, max, min and 95th percentile are each written separately, so some of them can be
        // present without the others.
        if (value == null || averageInfoMean == null) {
            return;
        }

        Number mean = invokeNumber(averageInfoMean, value);
        Number max = invokeNumber(averageInfoMax, value);
        Number min = invokeNumber(averageInfoMin, value);
        Number p95 = invokeNumber(averageInfoP95, value);

        if (mean != null) {
            MetricsExtras.putIfValid(extras, keyPrefix + "_mean", mean.doubleValue());
        }
        if (max != null) {
            MetricsExtras.putIfValid(extras, keyPrefix + "_max", max.doubleValue());
        }
        if (min != null) {
            MetricsExtras.putIfValid(extras, keyPrefix + "_min", min.doubleValue());
        }
        if (p95 != null) {
            MetricsExtras.putIfValid(extras, keyPrefix + "_p95", p95.doubleValue());
        }
    }

    private static Object[] extractWindows(Object statistic) {
        if (statistic == null || statisticGetWindows == null) {
            return new Object[0];
        }
        try {
            Object result = statisticGetWindows.invoke(statistic);
            // A result that is not an array counts as no windows.
            if (result instanceof Object[] arr) {
                return arr;
            }
        } catch (ReflectiveOperationException ignored) {
            // Treated as a statistic without windows.
        }
        return new Object[0];
    }

    private static Object pollByWindow(Object statistic, Object window) {
        if (statistic == null || window == null || statisticPollWithWindow == null) {
            return null;
        }
        try {
            return statisticPollWithWindow.invoke(statistic, window);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object invokeNoArgs(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            // The method is resolved on the runtime class on every call, and a missing method or a
            // failing call yields null.
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Number invokeNumber(Method method, Object target) {
        if (method == null || target == null) {
            return null;
        }
        try {
            Object value = method.invoke(target);
            return value instanceof Number number ? number : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static String normalizeWindow(Object window) {
        String raw = window == null ? "window" : window.toString();
        // Lowercases, turns each run of characters other than letters and digits into one
        // underscore, then trims underscores from both ends: "Last 5 Min!" becomes "last_5_min_"
        // and then "last_5_min".
        String normalized = raw.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_");
        return normalized.replaceAll("^_+|_+$", "");
    }
}
