/*
 * Java agent entry that reads three JSON configurations and registers the timing transformer.
 * premain builds one Gson instance and loads documentationMapping.json and
 * instrumentationConfig.json from the classpath. It then loads the user configuration chosen by
 * the agent arguments and hands all three to TimingMetricsTransformer. A missing file or a metric
 * entry without a name stops the JVM with its own exit code before any class is transformed.
 */
package com.dravivo.instrumentation.monitoring;

import com.dravivo.instrumentation.monitoring.config.ConfigReader;
import com.dravivo.instrumentation.monitoring.config.DocumentationMapping;
import com.dravivo.instrumentation.monitoring.config.InstrumentationConfig;
import com.dravivo.instrumentation.monitoring.config.MetricConfig;
import com.dravivo.instrumentation.monitoring.config.UserConfig;
import com.dravivo.instrumentation.monitoring.metrics.TimingMetricsTransformer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

public class MxAgent {

	/**
	 * Main entry point for the java agent. Initializes all things. This method's signature is determined by the java agent specification
	 *
	 * @param agentArgs in the form of `key1=value1,key2=value2`
	 * @param inst      the provided instrumentation object
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		try {

			// MetricConfig is built through its constructor, so an entry without a name is rejected.
			Gson gson = new GsonBuilder().registerTypeAdapter(MetricConfig.class, (JsonDeserializer<MetricConfig>) (json, type, context) -> {
				JsonObject metricConfig = json.getAsJsonObject();
				return new MetricConfig(context.deserialize(metricConfig.get("name"), String.class), context.deserialize(metricConfig.get("sampleRate"), Double.class));
			}).create();
			ConfigReader configReader = new ConfigReader();
			// getImplementationVersion comes from the jar manifest and is null when none is set,
			// so the line can read "version: null.".
			log("Started mx-agent version: " + configReader.getClass().getPackage().getImplementationVersion() + ".");

			String rawDocumentationMapping = configReader.readLocale("documentationMapping.json");
			DocumentationMapping documentationMapping = gson.fromJson(rawDocumentationMapping, DocumentationMapping.class);
			log(rawDocumentationMapping);

			String rawInstrumentationConfig = configReader.readLocale("instrumentationConfig.json");
			InstrumentationConfig instrumentationConfig = gson.fromJson(rawInstrumentationConfig, InstrumentationConfig.class);
			log(rawInstrumentationConfig);

			UserConfig userConfig = initializeUserConfig(agentArgs, gson, configReader);

			// The transformer only sees classes defined after this call, since it is added without
			// retransformation.
			inst.addTransformer(new TimingMetricsTransformer(documentationMapping, instrumentationConfig, userConfig));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(ExitCodes.FILE_NOT_FOUND_EXCEPTION_EC);
		} catch (MetricConfig.MetricConfigException e) {
			e.printStackTrace();
			System.exit(ExitCodes.METRIC_CONFIG_EXCEPTION_EC);
		}
	}

	private static UserConfig initializeUserConfig(String agentArgs, Gson gson, ConfigReader configReader) throws FileNotFoundException {
		Map<String,String> argumentMap = new HashMap<>();

		// agentArgs is null when the -javaagent option carries no arguments; the bundled standard
		// configuration is then used.
		if (agentArgs != null) {
			String[] agentArguments = agentArgs.split(",");
			for (String agentArgument : agentArguments) {
				try {
					// A pair without "=" has no index 1 and ends the JVM with exit code 8; for
					// "a=b=c" only "b" is stored, and a later duplicate key overwrites an earlier
					// one.
					String[] keyValue = agentArgument.split("=");
					argumentMap.put(keyValue[0], keyValue[1]);
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
					System.exit(ExitCodes.BAD_FORMATTED_AGENT_ARGUMENT_EC);
				}
			}
		}

		String rawUserConfig;

		// Only the "config" key is read; its value is a file system path handed to read, while
		// without it standardConfig.json comes from the classpath.
		String configPath = argumentMap.get("config");

		if (configPath == null) {
			rawUserConfig = configReader.readLocale("standardConfig.json");
		} else {
			rawUserConfig = configReader.read(configPath);
		}

		log(rawUserConfig);
		return gson.fromJson(rawUserConfig, UserConfig.class);
	}

	public static void log(String message) {
		// The variable is read on every call; Boolean.valueOf is true only for "true" in any case,
		// so an unset variable turns output off.
		Boolean dravivoMonitoringLogging = Boolean.valueOf(System.getenv("MX_MONITORING_LOGGING"));

		if (dravivoMonitoringLogging) {
			System.out.println(message);
		}
	}
}
