// Stand-in for a request handler of the host runtime.
package com.dravivo.core.handlers;

public class ApiRequestHandler {
    public void processRequest(String path) {
        System.out.println("handled " + path + " in ApiRequestHandler");
    }
}
