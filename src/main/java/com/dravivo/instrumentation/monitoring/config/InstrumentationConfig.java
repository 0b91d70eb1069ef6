/*
 * Holds the timing entries and extra fields read from instrumentationConfig.json. The transformer
 * asks it once, at construction, for the flattened list of targets and for the fields to add to
 * each target class.
 */
package com.dravivo.instrumentation.monitoring.config;

import com.dravivo.instrumentation.monitoring.InstrumentationField;
import com.dravivo.instrumentation.monitoring.metrics.MetricInstrumentation;
import com.dravivo.instrumentation.monitoring.metrics.TimingConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstrumentationConfig {
    private final TimingConfig[] timingConfigs;
    private final InstrumentationField[] timingInstrumentationFields;

    public InstrumentationConfig(TimingConfig[] timingConfigs, InstrumentationField[] timingInstrumentationFields) {
        this.timingConfigs = timingConfigs;
        this.timingInstrumentationFields = timingInstrumentationFields;
    }

    /**
     * Concatenates each TimingConfig's expansion in array order: entries naming 2 and 3 classes
     * yield 5 targets, the first two from the first entry.
     */
    public MetricInstrumentation[] toMetricInstrumentations() {
        List<MetricInstrumentation> allTimingMetricInstrumentations = new ArrayList<>();
        for (TimingConfig timingConfig : timingConfigs) {
            allTimingMetricInstrumentations.addAll(Arrays.asList(timingConfig.toMetricInstrumentations()));
        }
        return allTimingMetricInstrumentations.toArray(new MetricInstrumentation[allTimingMetricInstrumentations.size()]);
    }

    public InstrumentationField[] getTimingInstrumentationFields() {
        return timingInstrumentationFields;
    }
}
