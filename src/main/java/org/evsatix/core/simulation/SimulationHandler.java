/*
 * Queues groups of simulation runs and runs them one after another on a single daemon thread.
 * Status and results are recorded in SimulationInfo objects that other threads poll. submit
 * assigns ids and hands runGroup to the executor. runGroup walks the runs in order and checks for
 * cancel requests between them. runOne loads the model folder, runs BlockchainSimulator, measures
 * time and heap growth, and appends the result. Start, finish and failure messages go out through
 * LogBroadcaster.
 */
package org.evsatix.core.simulation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

import org.evsatix.core.logging.LogBroadcaster;
import org.evsatix.core.logging.LogEvent;
import org.evsatix.core.modelcreation.ModelFolderIO;
import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.RunInfo;
import org.evsatix.utils.models.RunStatus;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationInfo;
import org.evsatix.utils.models.SimulationMode;

/**
 * Runs simulation groups on one background thread, one run after another, and keeps their
 * {@link SimulationInfo} for the screens to poll.
 */
public class SimulationHandler implements IEvsaTix {

    private static final String LOGGER = SimulationHandler.class.getName();

    /**
     * With one worker thread, groups run in submission order and never overlap. Daemon status lets
     * the JVM exit while runs are still queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "simulation");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * These maps are read and written by submitters, the worker and pollers at once; this class
     * never removes entries, so finished groups stay readable.
     */
    private final Map<Integer, SimulationInfo> simulations = new ConcurrentHashMap<>();
    /**
     * Ids of groups asked to cancel. The worker checks this set between runs, and this class never
     * clears it.
     */
    private final Set<Integer> cancelRequests = ConcurrentHashMap.newKeySet();
    /**
     * Group ids start at 1 and count up across every submit on this handler.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Queues a group of runs and returns its id at once. Run ids are 1..n in the order of the
     * configs.
     *
     * @param modelPath the model file or folder every run uses, or null to use
     *                  data/testmodels/threesim-&lt;configId&gt; per run
     */
    public int submit(List<SimulationConfig> configs, BaseConfig base, String modelPath, SimulationMode mode) {
        // Each run id is the list size before its add, so three configs give runs 1, 2 and 3.
        List<RunInfo> runs = new ArrayList<>();
        for (SimulationConfig config : configs) {
            runs.add(new RunInfo(runs.size() + 1, config));
        }
        SimulationInfo info = new SimulationInfo(nextId.getAndIncrement(), mode, runs);
        // The group is stored before it is queued, so getSimulation finds it even before the
        // worker picks it up.
        simulations.put(info.simulationId, info);
        executor.execute(() -> runGroup(info, base, modelPath));
        return info.simulationId;
    }

    @Override
    public SimulationInfo getSimulation(int id) {
        return simulations.get(id);
    }

    @Override
    public void cancelSimulation(int id) {
        // Unknown ids are ignored. A known group that already finished keeps its status.
        if (simulations.containsKey(id)) {
            cancelRequests.add(id);
        }
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts the worker and drops queued groups without running them. runGroup
        // itself checks the interrupt flag only between runs.
        executor.shutdownNow();
    }

    private void runGroup(SimulationInfo info, BaseConfig base, String modelPath) {
        info.status = RunStatus.RUNNING;
        for (RunInfo run : info.runs) {
            // A cancel, or a shutdown that interrupts this thread, stops before the next run.
            if (cancelRequests.contains(info.simulationId) || Thread.currentThread().isInterrupted()) {
                run.status = RunStatus.CANCELLED;
                continue;
            }
            runOne(info, run, base, modelPath);
        }
        // The group counts as cancelled if any run was skipped or any cancel arrived, even one
        // that came after the last run started. Otherwise it is FINISHED, even when some runs
        // ended in ERROR.
        boolean cancelled = info.runs.stream().anyMatch(r -> r.status == RunStatus.CANCELLED)
                || cancelRequests.contains(info.simulationId);
        info.status = cancelled ? RunStatus.CANCELLED : RunStatus.FINISHED;
    }

    private void runOne(SimulationInfo info, RunInfo run, BaseConfig base, String modelPath) {
        run.status = RunStatus.RUNNING;
        // The folder is resolved before the try, so the start message names it even when loading
        // then fails.
        Path modelDir = modelDir(run.config, modelPath);
        publish("INFO", "Simulation (ID " + run.runId + ", config_id " + run.config.configId
                + ") started with model folder " + modelDir);
        try {
            Runtime runtime = Runtime.getRuntime();
            long usedBefore = runtime.totalMemory() - runtime.freeMemory();
            long startNanos = System.nanoTime();
            // The wall-clock start is recorded for the result, while the duration comes from the
            // monotonic nanoTime. The stop time is then start plus duration.
            long start = epochNanos();

            // Both calls throw IOException for a missing folder or a folder without model files.
            // The model file is the first by name, while load reads every model file in the
            // folder.
            Path modelFile = ModelFolderIO.findBlockchainSystemFile(modelDir);
            EObject system = blockchainSystem(ModelFolderIO.load(modelDir), modelFile);

            SimulationData.SimulationRun result = new SimulationData.SimulationRun();
            result.runId = run.runId;
            result.configId = run.config.configId;
            result.inputParameters = run.config.copy();
            result.inputParameters.blockchainSystemModelFilePath = modelFile.toString();
            result.baseConfig = base;
            // The Random is unseeded, so repeated runs of one config can give different results.
            new BlockchainSimulator(system, base, new Random())
                    .simulate(info.mode, modelFile.toString(), result);

            result.startSimulationTime = start;
            result.simulationTime = System.nanoTime() - startNanos;
            result.stopSimulationTime = start + result.simulationTime;
            // Heap growth during the run; a garbage collection in between can make it negative.
            long grown = runtime.totalMemory() - runtime.freeMemory() - usedBefore;
            // Heap growth is in whole MiB, rounded down: 5,500,000 bytes gives 5.
            result.memoryUsed = Math.max(0, grown) / (1024 * 1024);

            // The result is in place before the run reads as FINISHED.
            info.results.add(result);
            run.status = RunStatus.FINISHED;
            // Nanoseconds are shown as seconds with three decimals, so 1,234,567,890 ns prints
            // 1.235 s.
            publish("INFO", String.format("Simulation (ID %d) finished in %.3f s",
                    run.runId, result.simulationTime / 1e9));
        } catch (IOException e) {
            // The message is used as is; ModelFolderIO's messages already name the folder or file.
            fail(run, e.getMessage());
        } catch (RuntimeException e) {
            // Any other exception also becomes an ERROR run, so the group goes on with its later
            // runs.
            fail(run, "Simulation of the model in " + modelDir + " failed: " + e.getMessage());
        }
    }

    private static void fail(RunInfo run, String reason) {
        run.errorMessage = reason;
        run.status = RunStatus.ERROR;
        publish("ERROR", "Simulation (ID " + run.runId + ") failed: " + reason);
    }

    /** The folder of the given model path (a file or a folder), else threesim-&lt;configId&gt;. */
    private static Path modelDir(SimulationConfig config, String modelPath) {
        if (modelPath == null) {
            // This relative path resolves against the working directory; config id 7 gives
            // data/testmodels/threesim-7.
            return Path.of("data", "testmodels", "threesim-" + config.configId);
        }
        Path path = Path.of(modelPath);
        // A file path yields its folder, so every model file beside it is loaded. A bare file name
        // has a null parent, which ModelFolderIO rejects with an IOException.
        return Files.isDirectory(path) ? path : path.getParent();
    }

    /** The BlockchainSystem root among the loaded model files, found by class name. */
    private static EObject blockchainSystem(ResourceSet resourceSet, Path modelFile) throws IOException {
        // The first root whose class is named BlockchainSystem wins, in resource order. When a
        // folder holds several files, it can come from a file other than modelFile.
        for (Resource resource : resourceSet.getResources()) {
            for (EObject root : resource.getContents()) {
                if ("BlockchainSystem".equals(root.eClass().getName())) {
                    return root;
                }
            }
        }
        throw new IOException("no BlockchainSystem in " + modelFile);
    }

    private static long epochNanos() {
        Instant now = Instant.now();
        // Seconds times 10^9 plus the nanosecond part, so 1.5 s past the epoch gives
        // 1,500,000,000.
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }

    private static void publish(String level, String message) {
        // Events are logged under this class's name. Subscribers run on the calling thread, which
        // for runOne and fail is the simulation worker.
        LogBroadcaster.publish(new LogEvent(level, LOGGER, message));
    }
}
