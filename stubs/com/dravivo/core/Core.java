// Stand-in for the host runtime's Core, which is not part of this project: only the metrics calls
// that the agent inserts, each printing one line with what it received.
package com.dravivo.core;

import java.util.Map;
import java.util.TreeMap;

public class Core {
    private static final Metrics METRICS = new Metrics();

    public static Metrics metrics() {
        return METRICS;
    }

    public static class Metrics {
        private final Timers timers = new Timers();

        public Timers timers() {
            return timers;
        }
    }

    public static class Timers {
        public void time(String bucket, long elapsedMillis, double sampleRate, Map<String, Object> tags) {
            System.out.println("timer " + bucket + " " + elapsedMillis + "ms sampleRate=" + sampleRate + " tags=" + new TreeMap<>(tags));
        }

        public void time(String bucket, long elapsedMillis, Map<String, Object> tags) {
            System.out.println("timer " + bucket + " " + elapsedMillis + "ms tags=" + new TreeMap<>(tags));
        }
    }
}
