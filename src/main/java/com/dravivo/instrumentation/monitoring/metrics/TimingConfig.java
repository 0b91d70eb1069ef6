/*
 * One timing entry from instrumentationConfig.json that applies a single method name, tag map,
 * bucket and kind to several classes.
 */
package com.dravivo.instrumentation.monitoring.metrics;

import java.util.Map;

public class TimingConfig {

    private final String type;
    private final String[] fullClassNames;
    private final Map<String, String> tags;
    private final String bucketName;
    private final String methodName;
    private final Boolean filterByName;

    public TimingConfig(String type, String[] fullClassNames, Map<String, String> tags, String bucketName, String methodName, Boolean filterByName) {
        this.type = type;
        this.fullClassNames = fullClassNames;
        this.tags = tags;
        this.bucketName = bucketName;
        this.methodName = methodName;
        this.filterByName = filterByName;
    }

    /**
     * Yields one target per class name in the same order, all sharing this tags map; ["a.B",
     * "a.C"] gives two targets that differ only in class.
     */
    public MetricInstrumentation[] toMetricInstrumentations() {
        MetricInstrumentation[] metricInstrumentations = new MetricInstrumentation[fullClassNames.length];
        for (int i = 0; i < fullClassNames.length; i++) {
            metricInstrumentations[i] = new MetricInstrumentation(bucketName, fullClassNames[i], methodName, tags, type);
        }
        return metricInstrumentations;
    }
}
