/*
 * Rewrites one method of one target class with Javassist so each normal return reports its run
 * time. run adds the configured fields and declares two long locals. It stores the start time at
 * entry and, before return, computes the elapsed time, builds a tags map and lets the supplied
 * function append the metric call, then returns the edited class as bytecode.
 */
package com.dravivo.instrumentation.monitoring.metrics;

import com.dravivo.instrumentation.monitoring.InstrumentationField;
import com.dravivo.instrumentation.monitoring.MxAgent;

import java.io.IOException;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

/**
 * A is the input handed to the function: a single MetricConfig or a MetricConfig array.
 */
public class InstrumentRunner<A> {
	private A metricInput;
	private ClassLoader classLoader;
	private MetricInstrumentation metricInstrumentation;
	private final InstrumentationField[] instrumentationFields;
	private InstrumentationFunction<A, MetricInstrumentation, StringBuilder> instrumentTiming;

	public InstrumentRunner(A metricInput,
							ClassLoader classLoader,
							MetricInstrumentation metricInstrumentation,
							InstrumentationField[] instrumentationFields,
							InstrumentationFunction<A, MetricInstrumentation, StringBuilder> instrumentTiming) {

		this.metricInput = metricInput;
		this.classLoader = classLoader;
		this.metricInstrumentation = metricInstrumentation;
		this.instrumentationFields = instrumentationFields;
		this.instrumentTiming = instrumentTiming;
	}

	public byte[] run() throws CannotCompileException, NotFoundException, IOException {
		try {
			MxAgent.log("Instrumenting: " + metricInstrumentation.getFullClassName() + ".");
			// A pool per run, so no loader piles up and a class loaded again is read afresh; adding the
			// loader lets the target class, field types and classes named in inserted source resolve.
			ClassPool classPool = new ClassPool(true);
			classPool.appendClassPath(new LoaderClassPath(classLoader));

			for (InstrumentationField instrumentationField : instrumentationFields) {
				instrumentationField.set(metricInstrumentation, classPool);
			}

			CtClass ctClass = classPool.get(metricInstrumentation.getFullClassName());
			// For an overloaded name Javassist returns one of the declared methods; inherited
			// methods are not searched.
			CtMethod ctMethod = ctClass.getDeclaredMethod(metricInstrumentation.getMethodName());

			// Declared as method locals so the before and after blocks, compiled separately, can
			// share them.
			ctMethod.addLocalVariable("startTime", CtClass.longType);
			ctMethod.addLocalVariable("elapsedTime", CtClass.longType);

			StringBuilder insertBefore = new StringBuilder("{\n");
			insertBefore.append("startTime = System.currentTimeMillis();\n");
			insertBefore.append("}");

			ctMethod.insertBefore(insertBefore.toString());

			StringBuilder insertAfter = new StringBuilder("{\n");
			insertAfter.append("elapsedTime = System.currentTimeMillis() - startTime;\n");
			insertTagsAfter(insertAfter, metricInstrumentation.getTags());

			instrumentTiming.apply(metricInput, metricInstrumentation, insertAfter);

			insertAfter.append("}");

			// Without asFinally this code runs only on normal return, so a call that throws
			// reports no time.
			ctMethod.insertAfter(insertAfter.toString());

			// The pool hands back the same edited CtClass; toBytecode then freezes it against
			// further edits.
			return classPool.get(metricInstrumentation.getFullClassName()).toBytecode();
		} catch (CannotCompileException | NotFoundException | IOException e) {
			writeError("timingMetric", e.getMessage());
			// Rethrown after printing so the transformer can map the exception type to an exit
			// code.
			throw e;
		}
	}

	private void insertTagsAfter(StringBuilder insertAfter, Map<String, String> tags) {
		insertAfter.append("java.util.Map tags = new java.util.HashMap();\n");

		for (Map.Entry<String, String> tag : tags.entrySet()) {
			// Keys and values are pasted as Java source, so a string literal must carry its own
			// quotes in the configuration.
			insertAfter.append("tags.put(" + tag.getKey() + ", " + tag.getValue() + ");").append("\n");
		}
	}

	private void writeError(String metricType, String message) {
		System.out.println("Part: " + metricType + " Error message:" + message);
	}
}
