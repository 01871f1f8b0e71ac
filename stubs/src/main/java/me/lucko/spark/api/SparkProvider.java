// Stand-in for the spark mod's SparkProvider (spark is not served here).
package me.lucko.spark.api;

public final class SparkProvider {
    private static Spark instance;

    private SparkProvider() {
    }

    /** Throws until spark has loaded, as the real provider does. */
    public static Spark get() {
        if (instance == null) {
            throw new IllegalStateException("spark has not loaded yet");
        }
        return instance;
    }

    /** Stand-in only: what the spark mod does once it has loaded. */
    public static void register(Spark spark) {
        instance = spark;
    }
}
