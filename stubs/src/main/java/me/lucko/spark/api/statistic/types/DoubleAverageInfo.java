// Stand-in for spark's DoubleAverageInfo (spark is not served here).
package me.lucko.spark.api.statistic.types;

public interface DoubleAverageInfo {
    double mean();

    double max();

    double min();

    double percentile95th();
}
