/*
 * begin stamps the monotonic nanosecond clock and end turns the difference into milliseconds, so
 * end must follow begin.
 */
package unnamed;

import android.os.SystemClock;

/** Measures one timed part of a frame: elapsedMs is the time from the last begin to its end. */
public class FrameTimer {
    public long startNanos;
    public double elapsedMs;

    public void begin() {
        startNanos = SystemClock.elapsedRealtimeNanos();
    }

    public void end() {
        // For example 2,500,000 ns gives 2.5 ms.
        elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0;
    }
}
