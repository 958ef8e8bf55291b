/*
 * An immutable value holding three readings: wall-clock epoch milliseconds, elapsed realtime and
 * uptime. equals compares all three with any StartupTimeBase through its getters, not only with
 * this class. hashCode combines the three fields with the multiplier 1000003.
 */
package startup;

final class StartupTime extends StartupTimeBase {
    private final long epochMillis;
    private final long elapsedRealtime;
    private final long uptimeMillis;

    StartupTime(long epochMillis, long elapsedRealtime, long uptimeMillis) {
        this.epochMillis = epochMillis;
        this.elapsedRealtime = elapsedRealtime;
        this.uptimeMillis = uptimeMillis;
    }

    @Override
    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    @Override
    public long getEpochMillis() {
        return epochMillis;
    }

    @Override
    public long getUptimeMillis() {
        return uptimeMillis;
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof StartupTimeBase) {
            StartupTimeBase that = (StartupTimeBase) o;
            return this.epochMillis == that.getEpochMillis()
                    && this.elapsedRealtime == that.getElapsedRealtime()
                    && this.uptimeMillis == that.getUptimeMillis();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        // Each long is folded by XORing its high 32 bits into its low ones, so a value of 5
        // contributes 5 and a value of 2^32 contributes 1.
        h$ ^= (int) ((epochMillis >>> 32) ^ epochMillis);
        h$ *= 1000003;
        h$ ^= (int) ((elapsedRealtime >>> 32) ^ elapsedRealtime);
        h$ *= 1000003;
        h$ ^= (int) ((uptimeMillis >>> 32) ^ uptimeMillis);
        return h$;
    }

    @Override
    public String toString() {
        return "StartupTime{"
                + "epochMillis=" + epochMillis + ", "
                + "elapsedRealtime=" + elapsedRealtime + ", "
                + "uptimeMillis=" + uptimeMillis
                + "}";
    }
}
