// Stand-in for a microflow of the host runtime: a named flow that runs once per execute().
package com.dravivo.core.microflows;

public class Microflow {
    private final String name;

    public Microflow(String name) {
        this.name = name;
    }

    public void execute() {
        System.out.println("ran microflow " + name);
    }
}
