// Stand-in for an action of the host runtime.
package com.dravivo.core.actions;

public class DeleteObjectAction {
    public void execute() {
        System.out.println("ran action DeleteObject");
    }
}
