/*
 * User settings from the chosen JSON: metric entries per kind and a default sample rate. Lookups
 * match names case-insensitively and take the first hit, with "*" matching any name.
 */
package com.dravivo.instrumentation.monitoring.config;

public class UserConfig {

    private final Double standardSampleRate;
    private final MetricConfig[] requestHandlers;
    private final MetricConfig[] microflows;
    private final MetricConfig[] activities;
    /**
     * Shared empty result, so callers can test the length instead of checking for null.
     */
    private static final MetricConfig[] EMPTY_CONFIGS = new MetricConfig[0];

    public UserConfig(Double standardSampleRate, MetricConfig[] requestHandlers, MetricConfig[] microflows, MetricConfig[] activities) {
        this.standardSampleRate = standardSampleRate;
        this.requestHandlers = requestHandlers;
        this.microflows = microflows;
        this.activities = activities;
    }

    public MetricConfig[] getMicroflowMetricConfigs() {
        if (microflows != null) {
            return microflows;
        }

        return EMPTY_CONFIGS;
    }

    public MetricConfig getRequestHandlerMetricConfig(String requestHandlerName) {
        if(requestHandlers != null) {
            for (MetricConfig requestHandler : requestHandlers) {
                // Order matters: for [Foo, *], "foo" returns Foo and "bar" returns the "*" entry;
                // with "*" first, it wins for every name.
                if (requestHandler.getName().equalsIgnoreCase(requestHandlerName) || requestHandler.getName().equalsIgnoreCase("*")) {
                    return requestHandler;
                }
            }
        }

        return null;
    }

    public MetricConfig getActionMetricConfig(String actionName) {
        if(activities != null) {
            for (MetricConfig action : activities) {
                if (action.getName().equalsIgnoreCase(actionName) || action.getName().equalsIgnoreCase("*")) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * In the transformer only microflow entries fall back to this rate when their own rate is
     * null.
     */
    public Double getStandardSampleRate() {
        return standardSampleRate;
    }
}
