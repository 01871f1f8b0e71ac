// Stand-in for spark's windowed statistics (spark is not served here): a value per window from a function.
package me.lucko.spark.api.statistic.types;

import java.util.function.Function;

public final class WindowedStatistic<T, W extends Enum<W>> implements Statistic<T, W> {
    private final W[] windows;
    private final Function<W, T> poll;

    public WindowedStatistic(W[] windows, Function<W, T> poll) {
        this.windows = windows;
        this.poll = poll;
    }

    @Override
    public W[] getWindows() {
        return windows.clone();
    }

    @Override
    public T poll(W window) {
        return poll.apply(window);
    }
}
