package org.evsatix.core.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.evsatix.core.logging.LogBroadcaster;
import org.evsatix.core.logging.LogEvent;
import org.evsatix.core.logging.LogSubscriber;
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

    private final SimulationHandler handler = new SimulationHandler();
    private final List<LogEvent> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    /** Records every event and holds the simulation thread at the start of run 1 until released. */
    private final LogSubscriber gate = e -> {
        events.add(e);
        if (e.message().startsWith("Simulation (ID 1,")) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    };

    @AfterEach
    void tearDown() {
        release.countDown();
        LogBroadcaster.unsubscribe(gate);
        handler.shutdown();
    }

    private static List<SimulationConfig> configs(int... ids) {
        return java.util.Arrays.stream(ids).mapToObj(id -> {
            SimulationConfig c = new SimulationConfig();
            c.configId = id;
            return c;
        }).collect(Collectors.toList());
    }

    private static BaseConfig base() {
        BaseConfig base = new BaseConfig();
        base.numberOfMonteCarloRounds = 3;
        base.maxAllowedBlockchainLength = 5;
        return base;
    }

    private SimulationInfo await(int id) throws InterruptedException {
        SimulationInfo info = handler.getSimulation(id);
        for (int i = 0; i < 200 && (info.status == RunStatus.PENDING || info.status == RunStatus.RUNNING); i++) {
            Thread.sleep(50);
        }
        return info;
    }

    private static List<RunStatus> statuses(SimulationInfo info) {
        return info.runs.stream().map(r -> r.status).collect(Collectors.toList());
    }

    @Test
    void failedRunEndsErrorWithReasonAndTheNextRunGoesOn() throws Exception {
        LogBroadcaster.subscribe(gate);
        release.countDown();
        List<SimulationConfig> configs = configs(1, 99, 2);
        SimulationInfo info = await(handler.submit(configs, base(), null, SimulationMode.NORMAL));

        assertEquals(RunStatus.FINISHED, info.status);
        assertEquals(List.of(RunStatus.FINISHED, RunStatus.ERROR, RunStatus.FINISHED), statuses(info));
        assertEquals(List.of(1, 2, 3), info.runs.stream().map(r -> r.runId).collect(Collectors.toList()));
        assertTrue(info.runs.get(1).errorMessage.contains("threesim-99"), info.runs.get(1).errorMessage);
        assertEquals(List.of(1, 3), info.results.stream().map(r -> r.runId).collect(Collectors.toList()));

        SimulationData.SimulationRun first = info.results.get(0);
        assertEquals(Path.of("data/testmodels/threesim-1/Net.blockchainsystem"),
                Path.of(first.inputParameters.blockchainSystemModelFilePath));
        assertNull(configs.get(0).blockchainSystemModelFilePath, "the table row is not changed");
        assertEquals(3, first.simulationResult.simulationRoundResults.size());
        assertNull(first.attackResult);

        // A start and an end event per run, the failure as ERROR.
        assertEquals(6, events.size());
        assertEquals(List.of("INFO", "INFO", "INFO", "ERROR", "INFO", "INFO"),
                events.stream().map(LogEvent::level).collect(Collectors.toList()));
    }

    @Test
    void givenModelPathIsUsedByEveryRunAndAttackCountsRounds() throws Exception {
        String model = "data/testmodels/threesim-3/Net.blockchainsystem";
        SimulationInfo info = await(handler.submit(configs(99, 98), base(), model, SimulationMode.ATTACK));

        assertEquals(List.of(RunStatus.FINISHED, RunStatus.FINISHED), statuses(info));
        for (SimulationData.SimulationRun run : info.results) {
            assertEquals(model, run.inputParameters.blockchainSystemModelFilePath);
            SimulationData.AttackResult attack = run.attackResult;
            assertEquals(attack.attackerWonRounds + attack.systemWonRounds, attack.unambiguousRounds);
            assertTrue(attack.unambiguousRounds <= 3);
            assertNull(attack.singleOutcome);
        }
    }

    @Test
    void cancelLetsTheCurrentRunEndAndCancelsTheRest() throws Exception {
        LogBroadcaster.subscribe(gate);
        int id = handler.submit(configs(1, 2, 3), base(), null, SimulationMode.NORMAL);
        SimulationInfo info = handler.getSimulation(id);
        while (events.isEmpty()) Thread.sleep(10);
        assertEquals(RunStatus.RUNNING, info.status);
        assertEquals(List.of(RunStatus.RUNNING, RunStatus.PENDING, RunStatus.PENDING), statuses(info));

        handler.cancelSimulation(id);
        release.countDown();
        await(id);

        assertEquals(RunStatus.CANCELLED, info.status);
        assertEquals(List.of(RunStatus.FINISHED, RunStatus.CANCELLED, RunStatus.CANCELLED), statuses(info));
        assertEquals(1, info.results.size());
        handler.shutdown();
        handler.shutdown();
    }

    @Test
    void resultsSurviveTheJsonRoundTrip(@TempDir Path dir) throws Exception {
        SimulationInfo info = await(handler.submit(configs(2), base(), null, SimulationMode.ATTACK));
        Path file = dir.resolve("results.json");
        ConfigManager.saveSimulationResults(file, info.results);

        String json = Files.readString(file);
        assertTrue(json.contains("\"average_simulation_round_result\"") && json.contains("\"throughput_delta\""));
        List<SimulationData.SimulationRun> loaded = ConfigManager.loadSimulationResults(file);
        assertEquals(json, SimulationData.GSON.toJson(loaded));
        SimulationData.AverageMetric faultTolerance = loaded.get(0).simulationResult.averageSimulationRoundResult
                .stream().filter(m -> m.name.equals("FaultTolerance")).findFirst().orElseThrow();
        assertTrue(faultTolerance.getAverageAsFaultTolerance(SimulationData.GSON).throughputDelta.unit != null);
    }
}
