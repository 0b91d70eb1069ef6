// Stand-in for an action of the host runtime.
package com.dravivo.core.actions;

public class CreateObjectAction {
    public void execute() {
        System.out.println("ran action CreateObject");
    }
}
