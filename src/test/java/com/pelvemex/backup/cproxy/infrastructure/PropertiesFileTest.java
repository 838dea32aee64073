/*
 * Writes a properties file to a temporary folder and loads it through InfrastructureFactory with
 * test mode off. The tests check that unset keys fall back to their defaults (600 and 60) and that
 * a non-numeric value makes the load throw NumberFormatException.
 */
package com.pelvemex.backup.cproxy.infrastructure;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call creates a new file, so tests never share contents, and the path is returned as the
     * argument `initPropertiesMBean` expects.
     */
    private String write(String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void missingKeysTakeTheirDefaults() throws Exception {
        PropertiesMBean properties =
                InfrastructureFactory.initPropertiesMBean(write("maxJobCountPerChannel=7\n"), false);
        assertEquals(7, properties.getMaxJobCountPerChannel());
        assertEquals(600, properties.getStatsReportPeriodSec());
        assertEquals(60, properties.getChannelCheckIntervalSec());
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericValueFailsTheLoad() throws Exception {
        InfrastructureFactory.initPropertiesMBean(write("channelMaxInactiveSec=ten\n"), false);
    }
}
