/*
 * One user metric entry with a required name and an optional sample rate; a null name throws
 * MetricConfigException, which premain maps to exit code 7.
 */
package com.dravivo.instrumentation.monitoring.config;

public class MetricConfig {

    private final String name;
    private final Double sampleRate;

    public MetricConfig(String name, Double sampleRate) {
        if (name == null) {
            throw new MetricConfigException("Name can not be null!");
        }
        this.name = name;
        this.sampleRate = sampleRate;
    }

    public String getName() {
        return name;
    }

    public Double getSampleRate() {
        return sampleRate;
    }

    /**
     * An inner class, so it is created only with an enclosing MetricConfig, as the constructor
     * does.
     */
    public class MetricConfigException extends RuntimeException {
        MetricConfigException(String message) {
            super(message);
        }
    }
}
