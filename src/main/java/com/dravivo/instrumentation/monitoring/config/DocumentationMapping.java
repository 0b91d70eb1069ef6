/*
 * Lookup tables, filled by Gson from documentationMapping.json, that turn an instrumented class
 * name into the short name the user configuration uses.
 */
package com.dravivo.instrumentation.monitoring.config;

import java.util.Map;

public class DocumentationMapping {

    private final Map<String, String[]> activityActionMapping;
    private final Map<String, String> smallWithFullRequestHandlerNames;

    public DocumentationMapping(Map<String, String[]> activityActionMapping, Map<String, String> smallWithFullRequestHandlerNames) {
        this.activityActionMapping = activityActionMapping;
        this.smallWithFullRequestHandlerNames = smallWithFullRequestHandlerNames;
    }

    /**
     * Compares against every action list case-insensitively without stopping at a hit, so an
     * action listed under several activities yields the last one in map iteration order; no hit
     * gives null.
     */
    public String getActivityName(String actionName) {
        String activityName = null;

        for (Map.Entry<String, String[]> entry : activityActionMapping.entrySet()) {
            for (String action : entry.getValue()) {
                if (actionName.equalsIgnoreCase(action)) {
                    activityName = entry.getKey();
                }
            }
        }

        return activityName;
    }

    /**
     * Reverse lookup from a full handler name, stored as a map value, to its short key:
     * case-insensitive, last match wins, null when absent.
     */
    public String getRequestHandlerName(String fullRequestHandlerName) {
        String requestHandlerName = null;

        for (Map.Entry<String, String> entry : smallWithFullRequestHandlerNames.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(fullRequestHandlerName)) {
                requestHandlerName = entry.getKey();
            }
        }

        return requestHandlerName;
    }
}
