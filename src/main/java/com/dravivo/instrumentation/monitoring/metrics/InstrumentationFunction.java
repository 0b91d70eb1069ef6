/*
 * Three-argument callback with no result, used to append generated timer source.
 */
package com.dravivo.instrumentation.monitoring.metrics;

@FunctionalInterface
interface InstrumentationFunction<One, Two, Three> {
	void apply(One one, Two two, Three three);
}
