/*
 * One instrumentation target: class, method, tags, bucket expression and kind, copied from a
 * TimingConfig.
 */
package com.dravivo.instrumentation.monitoring.metrics;

import java.util.Map;

public class MetricInstrumentation {
    private final String fullClassName;
    private final String methodName;
    private final Map<String, String> tags;
    private final String bucketName;
    private final String type;

    public MetricInstrumentation(String bucketName, String fullClassName, String methodName, Map<String, String> tags, String type) {
        this.bucketName = bucketName;
        this.fullClassName = fullClassName;
        this.methodName = methodName;
        this.tags = tags;
        this.type = type;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Pasted verbatim as the first argument of the generated timer call, so it must be valid Java
     * source.
     */
    public String getBucketName() {
        return bucketName;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The transformer receives internal names with slashes, so "a.b.Target" becomes "a/b/Target"
     * for comparison; "$" in nested names stays.
     */
    public String getClassName() {
        return fullClassName.replaceAll("\\.", "/");
    }

    public String getType() {
        return type;
    }
}
