/*
 * Launches StandInRuntime in a child JVM with the agent jar attached, then checks the child's
 * merged console output and exit code. Each test calls run, which stores the output and exit code
 * in fields that the assertions and timerLines read afterwards, so a second run in the same test
 * replaces the first. Timer lines come from Core.Timers, which prints tags through a TreeMap. The
 * regexes therefore expect tag keys in sorted order, such as action or process before
 * requesthandler.
 */
package com.dravivo.instrumentation.monitoring;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in runtime in a child JVM with the built agent jar attached, as a user does.
 */
class MxAgentIT {

    @TempDir
    Path tempDir;

    /**
     * Set by run; every call overwrites both, so assertions always see the most recent child
     * process.
     */
    private int exitCode;
    private String output;

    /**
     * agentArgument is appended directly after the jar path, so a non-empty value must bring its
     * own leading '='; microflows become program arguments, each executed once by StandInRuntime
     * in order.
     */
    private void run(String agentArgument, boolean logging, String... microflows) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-javaagent:" + System.getProperty("agent.jar") + agentArgument,
                "-cp", System.getProperty("runtime.classes"), "com.dravivo.core.StandInRuntime"));
        command.addAll(Arrays.asList(microflows));
        ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removed first so that a value in the test's own environment cannot switch logging on
        // when logging is false.
        processBuilder.environment().remove("MX_MONITORING_LOGGING");
        if (logging) {
            processBuilder.environment().put("MX_MONITORING_LOGGING", "true");
        }
        Process process = processBuilder.start();
        // Output is read to end of stream before waiting, since waiting first could stall once the
        // child fills the pipe buffer.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A timeout fails here instead of reaching exitValue, which throws while the process is
        // still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
    }

    private String config(String json) throws IOException {
        // Files.writeString returns the path it wrote, giving an argument like
        // =config=<tempDir>/config.json; every call reuses the same file name.
        return "=config=" + Files.writeString(tempDir.resolve("config.json"), json);
    }

    private long timerLines() {
        // Only Timers prints lines starting with "timer ", so this counts the timings the agent
        // recorded.
        return output.lines().filter(line -> line.startsWith("timer ")).count();
    }

    @Test
    void bundledConfigTimesEveryMicroflowActionAndRequestHandler() throws Exception {
        // An empty argument uses the bundled config: two microflows, two actions and two handlers
        // each run once, giving 6 timer lines; only microflow timings carry a sample rate.
        run("", false, "Checkout", "Login");

        assertEquals(0, exitCode, output);
        assertEquals(6, timerLines(), output);
        assertTrue(output.matches("(?s).*timer mx\\.microflow\\.time \\d+ms sampleRate=1\\.0 tags=\\{microflow=Checkout, process=.*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.microflow\\.time \\d+ms sampleRate=1\\.0 tags=\\{microflow=Login, process=.*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.activity\\.time \\d+ms tags=\\{action=com\\.dravivo\\.core\\.actions\\.CreateObjectAction, .*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.activity\\.time \\d+ms tags=\\{action=com\\.dravivo\\.core\\.actions\\.DeleteObjectAction, .*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.requesthandler\\.time \\d+ms tags=\\{process=\\S+, requesthandler=com\\.dravivo\\.core\\.handlers\\.ApiRequestHandler}.*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.requesthandler\\.time \\d+ms tags=\\{process=\\S+, requesthandler=com\\.dravivo\\.core\\.handlers\\.FileRequestHandler}.*"), output);
    }

    @Test
    void userConfigTimesOnlyWhatItSelects() throws Exception {
        // Login has no rate and falls back to standardSampleRate 0.5; Other, DeleteObjectAction
        // and ApiRequestHandler are not selected, leaving 4 timers. The lower-case createobject
        // and upper-case FILE are still expected to select their classes.
        run(config("{\"standardSampleRate\": 0.5,"
                + " \"activities\": [{\"name\": \"createobject\", \"sampleRate\": 0.25}],"
                + " \"requestHandlers\": [{\"name\": \"FILE\", \"sampleRate\": 0.1}],"
                + " \"microflows\": [{\"name\": \"Checkout\", \"sampleRate\": 0.75}, {\"name\": \"Login\"}]}"),
                false, "Checkout", "Login", "Other");

        assertEquals(0, exitCode, output);
        assertEquals(4, timerLines(), output);
        assertTrue(output.matches("(?s).*timer mx\\.microflow\\.time \\d+ms sampleRate=0\\.75 tags=\\{microflow=Checkout, .*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.microflow\\.time \\d+ms sampleRate=0\\.5 tags=\\{microflow=Login, .*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.activity\\.time \\d+ms sampleRate=0\\.25 tags=\\{action=com\\.dravivo\\.core\\.actions\\.CreateObjectAction, .*"), output);
        assertTrue(output.matches("(?s).*timer mx\\.requesthandler\\.time \\d+ms sampleRate=0\\.1 tags=\\{process=\\S+, requesthandler=com\\.dravivo\\.core\\.handlers\\.FileRequestHandler}.*"), output);
    }

    @Test
    void loggingFollowsMxMonitoringLogging() throws Exception {
        // No microflows are passed; the actions and handlers that always run are enough to produce
        // the instrumentation messages.
        run("", true);
        assertTrue(output.contains("Started mx-agent version: 1.0.0."), output);
        assertTrue(output.contains("Instrumenting: com.dravivo.core.actions.CreateObjectAction."), output);

        run("", false);
        assertFalse(output.contains("Started mx-agent version"), output);
        assertFalse(output.contains("Instrumenting:"), output);
    }

    @Test
    void configErrorsStopTheJvm() throws Exception {
        // A config path that does not exist in the temp directory.
        run("=config=" + tempDir.resolve("missing.json"), false);
        assertEquals(ExitCodes.FILE_NOT_FOUND_EXCEPTION_EC, exitCode, output);

        // "=config" with nothing after it counts as a malformed argument, not as a missing file.
        run("=config", false);
        assertEquals(ExitCodes.BAD_FORMATTED_AGENT_ARGUMENT_EC, exitCode, output);

        // The JSON decodes to the microflow name Check"out, which contains a double quote; the run
        // must end with the compile-failure code.
        run(config("{\"microflows\": [{\"name\": \"Check\\\"out\"}]}"), false, "Checkout");
        assertEquals(ExitCodes.CANNOT_COMPILE_EXCEPTION_EC, exitCode, output);

        // An activity entry without a name must fail with the config error code and print this
        // message.
        run(config("{\"activities\": [{\"sampleRate\": 0.2}]}"), false);
        assertEquals(ExitCodes.METRIC_CONFIG_EXCEPTION_EC, exitCode, output);
        assertTrue(output.contains("Name can not be null!"), output);
    }
}
