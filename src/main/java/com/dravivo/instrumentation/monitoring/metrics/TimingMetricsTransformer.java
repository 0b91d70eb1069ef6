/*
 * Decides, for each class the JVM defines, whether to insert timing code and which metric call to
 * generate. transform matches the class's internal name against the configured targets.
 * timingMetric then checks, by kind, that the documentation mapping and user configuration enable
 * it, and gives an InstrumentRunner a function that writes the timer call. Returning null leaves
 * the class unchanged; a compile, lookup or I/O failure ends the JVM.
 */
package com.dravivo.instrumentation.monitoring.metrics;

import com.dravivo.instrumentation.monitoring.ExitCodes;
import com.dravivo.instrumentation.monitoring.InstrumentationField;
import com.dravivo.instrumentation.monitoring.config.DocumentationMapping;
import com.dravivo.instrumentation.monitoring.config.InstrumentationConfig;
import com.dravivo.instrumentation.monitoring.config.MetricConfig;
import com.dravivo.instrumentation.monitoring.config.UserConfig;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.NotFoundException;

public class TimingMetricsTransformer implements ClassFileTransformer {

	private final DocumentationMapping documentationMapping;
	private final MetricInstrumentation[] metricInstrumentations;
	private final InstrumentationField[] instrumentationFields;
	private final UserConfig userConfig;

	public TimingMetricsTransformer(DocumentationMapping documentationMapping, InstrumentationConfig instrumentationConfig, UserConfig userConfig) {
		this.documentationMapping = documentationMapping;
		// Targets and fields are computed once here and reused for every class.
		metricInstrumentations = instrumentationConfig.toMetricInstrumentations();
		instrumentationFields = instrumentationConfig.getTimingInstrumentationFields();
		this.userConfig = userConfig;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// className arrives in internal form with slashes; classfileBuffer is not used, since
		// Javassist reads the class through the loader.
		try {
			MetricInstrumentation metricInstrumentation = null;

			// The loop continues after a hit, so when two targets name the same class the later
			// one is used.
			for (MetricInstrumentation metricInstr : metricInstrumentations) {
				if (metricInstr.getClassName().equals(className))
					metricInstrumentation = metricInstr;
			}

			if (metricInstrumentation == null)
				return null;

			return timingMetric(loader, metricInstrumentation);
		} catch (NoClassDefFoundError ncdfe) {
			ncdfe.printStackTrace();
			// Exiting inside a transformer stops the whole JVM; each exception type gets its own
			// code.
			System.exit(ExitCodes.NO_CLASS_DEF_FOUND_ERROR_EC);
		} catch (IOException ie) {
			ie.printStackTrace();
			System.exit(ExitCodes.IO_EXCEPTION_EC);
		} catch (CannotCompileException cce) {
			cce.printStackTrace();
			System.exit(ExitCodes.CANNOT_COMPILE_EXCEPTION_EC);
		} catch (NotFoundException nfe) {
			nfe.printStackTrace();
			System.exit(ExitCodes.NOT_FOUND_EXCEPTION_EC);
		}

		return null;
	}

	private byte[] timingMetric(ClassLoader loader, MetricInstrumentation metricInstrumentation) throws CannotCompileException, NotFoundException, IOException {

		//Actions
		if (metricInstrumentation.getType().equalsIgnoreCase("action")) {
			String actionName = documentationMapping.getActivityName(metricInstrumentation.getFullClassName());

			if (actionName != null) {

				MetricConfig actionMetricConfig = userConfig.getActionMetricConfig(actionName);

				if (actionMetricConfig != null) {
					// The entry's own sample rate is passed with no fallback to the standard rate,
					// so a null rate emits the call without one.
					InstrumentRunner<MetricConfig> instrumentRunner = new InstrumentRunner<>(actionMetricConfig, loader, metricInstrumentation, instrumentationFields, (metricConfig, metricInstr, insertAfter) -> insertTimingMetric(metricInstr, insertAfter, metricConfig.getSampleRate()));
					return instrumentRunner.run();
				}
			}
		}

		//Request handlers
		if (metricInstrumentation.getType().equalsIgnoreCase("requesthandler")) {
			String requestHandlerName = documentationMapping.getRequestHandlerName(metricInstrumentation.getFullClassName());

			if (requestHandlerName != null) {
				MetricConfig requestHandlerMetricConfig = userConfig.getRequestHandlerMetricConfig(requestHandlerName);

				if (requestHandlerMetricConfig != null) {
					InstrumentRunner<MetricConfig> instrumentRunner = new InstrumentRunner<>(requestHandlerMetricConfig, loader, metricInstrumentation, instrumentationFields, (metricConfig, metricInstr, insertAfter) -> insertTimingMetric(metricInstr, insertAfter, metricConfig.getSampleRate()));
					return instrumentRunner.run();
				}
			}
		}

		//Microflows
		if (metricInstrumentation.getType().equalsIgnoreCase("microflow")) {

			MetricConfig[] microflowsMetricConfigs = userConfig.getMicroflowMetricConfigs();

			// An empty or missing microflow list leaves the class unchanged; otherwise the whole
			// list is passed and the entry is chosen at run time.
			if (microflowsMetricConfigs.length != 0) {
				InstrumentRunner<MetricConfig[]> instrumentRunner = new InstrumentRunner<>(microflowsMetricConfigs, loader, metricInstrumentation, instrumentationFields, (microflowMetricConfigs, metricInstr, insertAfter) -> insertMicroflowTimingMetric(metricInstr, insertAfter, microflowMetricConfigs));
				return instrumentRunner.run();
			}
		}

		return null;
	}

	/**
	 * Emits one guarded call per entry, comparing the entry name with the instance's name field at
	 * run time. For [A at 0.5, B without a rate] and a standard rate of 1.0, it writes if
	 * ("A".equals(this.name)) with a 0.5 call, then the same for B with 1.0. A "*" entry emits an
	 * unguarded call and stops the loop.
	 */
	private void insertMicroflowTimingMetric(MetricInstrumentation metricInstrumentation, StringBuilder insertAfter, MetricConfig[] microflowMetricConfigs) {
		for (MetricConfig microflowMetricConfig : microflowMetricConfigs) {
			Double sampleRate = microflowMetricConfig.getSampleRate();

			if (sampleRate == null) {
				sampleRate = userConfig.getStandardSampleRate();
			}

			if (microflowMetricConfig.getName().equals("*")) {
				insertTimingMetric(metricInstrumentation, insertAfter, sampleRate);
				break;
			}
			insertAfter.append("if (\"" + microflowMetricConfig.getName() + "\".equals(this.name)) {\n");
			insertTimingMetric(metricInstrumentation, insertAfter, sampleRate);
			insertAfter.append("}\n");
		}
	}

	private void insertTimingMetric(MetricInstrumentation metricInstrumentation, StringBuilder insertAfter, Double sampleRate) {

		if(sampleRate != null) {
			// Relies on elapsedTime and tags being declared earlier in the same block by
			// InstrumentRunner; the rate is written with Double.toString, so 0.5 appears as 0.5.
			insertAfter.append("com.dravivo.core.Core.metrics().timers().time(" + metricInstrumentation.getBucketName() + ", elapsedTime," + sampleRate + ", tags);\n");
		}else{
			insertAfter.append("com.dravivo.core.Core.metrics().timers().time(" + metricInstrumentation.getBucketName() + ", elapsedTime, tags);\n");
		}
	}
}
