package playerapp.feature.util.common.stats;

/** Counts finished plays in this process. */
public final class PlayCounter {
    public static int count;

    private PlayCounter() {
    }
}
