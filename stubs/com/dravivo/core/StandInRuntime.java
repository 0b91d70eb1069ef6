// Stand-in for the host runtime's start: runs the microflows named on the command line, then each
// action and request handler once, so that an attached agent has work to time.
package com.dravivo.core;

import com.dravivo.core.actions.CreateObjectAction;
import com.dravivo.core.actions.DeleteObjectAction;
import com.dravivo.core.handlers.ApiRequestHandler;
import com.dravivo.core.handlers.FileRequestHandler;
import com.dravivo.core.microflows.Microflow;

public class StandInRuntime {
    public static void main(String[] args) {
        for (String microflowName : args) {
            new Microflow(microflowName).execute();
        }
        new CreateObjectAction().execute();
        new DeleteObjectAction().execute();
        new ApiRequestHandler().processRequest("/api/");
        new FileRequestHandler().processRequest("/file");
    }
}
