/*
 * Unit checks of the two config lookups: DocumentationMapping resolves a class name to its
 * configured short name, and UserConfig picks the sample-rate entry for a given name.
 */
package com.dravivo.instrumentation.monitoring.config;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ConfigLookupTest {

    @Test
    void documentationMappingFindsShortNamesIgnoringCase() {
        // One short name may cover several classes; lookups compare class names ignoring case and
        // return null when nothing matches.
        DocumentationMapping mapping = new DocumentationMapping(
                Map.of("CreateObject", new String[]{"com.a.CreateAction", "com.a.NewAction"}),
                Map.of("api", "com.a.ApiHandler"));

        assertEquals("CreateObject", mapping.getActivityName("com.a.newaction"));
        assertNull(mapping.getActivityName("com.a.OtherAction"));
        assertEquals("api", mapping.getRequestHandlerName("COM.A.APIHANDLER"));
        assertNull(mapping.getRequestHandlerName("com.a.FileHandler"));
    }

    @Test
    void userConfigReturnsTheFirstEntryMatchingTheNameOrStar() {
        MetricConfig named = new MetricConfig("api", 0.1);
        MetricConfig star = new MetricConfig("*", 0.2);
        // As the lookups show, the second array serves request handlers and the last serves
        // actions, while microflows are null. For actions, star comes before named, so star wins
        // for "api" even though named also matches.
        UserConfig userConfig = new UserConfig(1.0, new MetricConfig[]{named, star}, null, new MetricConfig[]{star, named});

        assertSame(named, userConfig.getRequestHandlerMetricConfig("API"));
        assertSame(star, userConfig.getRequestHandlerMetricConfig("file"));
        assertSame(star, userConfig.getActionMetricConfig("api"));
        assertEquals(0, userConfig.getMicroflowMetricConfigs().length);
        // A null array and a JSON document without microflows both yield an empty array, not null.
        assertEquals(0, new Gson().fromJson("{\"standardSampleRate\": 1.0}", UserConfig.class).getMicroflowMetricConfigs().length);
        // Unlike microflows, a null action array makes the lookup return null.
        assertNull(new UserConfig(1.0, new MetricConfig[]{named}, null, null).getActionMetricConfig("api"));
        assertNull(new UserConfig(1.0, new MetricConfig[]{named}, null, null).getRequestHandlerMetricConfig("file"));
    }
}
