package org.evsatix.utils.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.SimulationConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

    @TempDir Path dir;

    @Test
    void baseConfigAndTableRoundTrip() throws IOException {
        BaseConfig base = new BaseConfig();
        base.simulationType = "Single";
        base.nakamotoCoefficientThreshold = 33.5;
        ConfigManager.saveBaseConfig(dir.resolve("b.json"), base);
        BaseConfig read = ConfigManager.loadBaseConfig(dir.resolve("b.json"));
        assertEquals("Single", read.simulationType);
        assertEquals(33.5, read.nakamotoCoefficientThreshold);

        SimulationConfig row = new SimulationConfig();
        row.configId = 3;
        row.hashrateConcentration = 0.25;
        row.numberOfAttackers = 2;
        ConfigManager.saveSimulationConfigs(dir.resolve("t.csv"), List.of(row, new SimulationConfig()));
        List<SimulationConfig> rows = ConfigManager.loadSimulationConfigs(dir.resolve("t.csv"));
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(0).configId);
        assertEquals(0.25, rows.get(0).hashrateConcentration);
        assertEquals(2, rows.get(0).numberOfAttackers);
    }

    @Test
    void malformedFilesAreIOExceptionsNamingTheProblem() throws IOException {
        Path csv = Files.writeString(dir.resolve("t.csv"), "header\n1,0,0,10,0.5,1,1,8,8,0\n2,0,0\n");
        IOException e = assertThrows(IOException.class, () -> ConfigManager.loadSimulationConfigs(csv));
        assertTrue(e.getMessage().contains("line 3"), e.getMessage());

        Path json = Files.writeString(dir.resolve("b.json"), "{ not json");
        assertThrows(IOException.class, () -> ConfigManager.loadBaseConfig(json));
    }
}
