/*
 * Describes one field to add to an instrumented class: its name, the class name of its type, and
 * the Java source of its initializer. InstrumentRunner calls set with its own pool before fetching
 * the target method, so the field already exists when the inserted timing code compiles.
 */
package com.dravivo.instrumentation.monitoring;

import com.dravivo.instrumentation.monitoring.metrics.MetricInstrumentation;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;

public class InstrumentationField {
    private final String variableName;
    private final String type;
    private final String assignment;

    public InstrumentationField(String variableName, String type, String assignment) {
        this.variableName = variableName;
        this.type = type;
        this.assignment = assignment;
    }

    /**
     * The target class and the field type both come from the given pool; a name the pool cannot
     * resolve raises NotFoundException.
     */
    public void set(MetricInstrumentation metricInstrumentation, ClassPool classPool) throws CannotCompileException, NotFoundException {
        CtClass ctClass = classPool.get(metricInstrumentation.getFullClassName());
        addField(ctClass, variableName, classPool.get(type), assignment);
    }

    private void addField(CtClass ctClass, String variableName, CtClass type, String assignment) throws CannotCompileException {
        CtField ctField = new CtField(type, variableName, ctClass);
        ctClass.addField(ctField, assignment);
    }
}
