/*
 * Runs real simulation groups through SimulationHandler and checks the run states, the model path
 * and attack result that each run records, and that the results survive a save and load through
 * ConfigManager. Each test submits a group, polls it with await until it leaves PENDING and
 * RUNNING, and then asserts on the SimulationInfo.
 */
package org.evsatix.core.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.RunStatus;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationInfo;
import org.evsatix.utils.models.SimulationMode;
import org.evsatix.utils.services.ConfigManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationHandlerTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own handler, which
     * tearDown shuts down.
     */
    private final SimulationHandler handler = new SimulationHandler();

    @AfterEach
    void tearDown() {
        handler.shutdown();
    }

    /**
     * Default configs that differ only in configId.
     */
    private static List<SimulationConfig> configs(int... ids) {
        return java.util.Arrays.stream(ids).mapToObj(id -> {
            SimulationConfig c = new SimulationConfig();
            c.configId = id;
            return c;
        }).collect(Collectors.toList());
    }

    /**
     * Three Monte-Carlo rounds and chains of at most 5 blocks, below the defaults of 100 and 30.
     */
    private static BaseConfig base() {
        BaseConfig base = new BaseConfig();
        base.numberOfMonteCarloRounds = 3;
        base.maxAllowedBlockchainLength = 5;
        return base;
    }

    private SimulationInfo await(int id) throws InterruptedException {
        SimulationInfo info = handler.getSimulation(id);
        // Polls at most 200 times at 50 ms, about 10 seconds, and returns the info even if it is
        // still running, so a slow group fails on the status assertions instead of blocking.
        for (int i = 0; i < 200 && (info.status == RunStatus.PENDING || info.status == RunStatus.RUNNING); i++) {
            Thread.sleep(50);
        }
        return info;
    }

    @Test
    void givenModelPathIsUsedByEveryRunWithTheGivenMode() throws Exception {
        String model = "data/testmodels/threesim-3/Net.blockchainsystem";
        SimulationInfo info = await(handler.submit(configs(99, 98), base(), model, SimulationMode.ATTACK));

        assertEquals(List.of(RunStatus.FINISHED, RunStatus.FINISHED),
                info.runs.stream().map(r -> r.status).collect(Collectors.toList()));
        for (SimulationData.SimulationRun run : info.results) {
            assertEquals(model, run.inputParameters.blockchainSystemModelFilePath);
            assertNotNull(run.attackResult);
        }
    }

    @Test
    void resultsSurviveTheJsonRoundTrip(@TempDir Path dir) throws Exception {
        SimulationInfo info = await(handler.submit(configs(2), base(), null, SimulationMode.ATTACK));
        Path file = dir.resolve("results.json");
        ConfigManager.saveSimulationResults(file, info.results);

        String json = Files.readString(file);
        // These keys show the snake_case naming and that the FaultTolerance average was written as
        // an object.
        assertTrue(json.contains("\"average_simulation_round_result\"") && json.contains("\"throughput_delta\""));
        List<SimulationData.SimulationRun> loaded = ConfigManager.loadSimulationResults(file);
        // Serialising the loaded list again must give the same text, so no field is lost or
        // changed in the round trip.
        assertEquals(json, SimulationData.GSON.toJson(loaded));
        SimulationData.AverageMetric faultTolerance = loaded.get(0).simulationResult.averageSimulationRoundResult
                .stream().filter(m -> m.name.equals("FaultTolerance")).findFirst().orElseThrow();
        assertTrue(faultTolerance.getAverageAsFaultTolerance(SimulationData.GSON).throughputDelta.unit != null);
    }
}
