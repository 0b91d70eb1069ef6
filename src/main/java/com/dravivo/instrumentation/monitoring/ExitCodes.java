/*
 * Exit statuses, one per failure kind, that agent start-up and the class transformer pass to
 * System.exit, so the cause of a stopped JVM shows.
 */
package com.dravivo.instrumentation.monitoring;

public class ExitCodes {
    public static final int NO_CLASS_DEF_FOUND_ERROR_EC = 2;
    public static final int IO_EXCEPTION_EC = 3;
    public static final int CANNOT_COMPILE_EXCEPTION_EC = 4;
    public static final int NOT_FOUND_EXCEPTION_EC = 5;
    public static final int FILE_NOT_FOUND_EXCEPTION_EC = 6;
    public static final int METRIC_CONFIG_EXCEPTION_EC = 7;
    public static final int BAD_FORMATTED_AGENT_ARGUMENT_EC = 8;
}
