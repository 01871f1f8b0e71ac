// Stand-in for spark's Statistic (spark is not served here).
package me.lucko.spark.api.statistic.types;

public interface Statistic<T, W extends Enum<W>> {
    W[] getWindows();

    T poll(W window);
}
