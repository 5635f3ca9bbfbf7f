package org.evsatix.core.simulation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationMode;

/**
 * STAND-IN for the blockchain simulator that this project drives but does not contain.
 *
 * <p>It computes a run's results from a loaded blockchain system model (read reflectively by
 * feature name) and the base configuration with random draws: {@code numberOfMonteCarloRounds}
 * rounds ("Single": one round), each a race of {@code maxAllowedBlockchainLength} main-chain blocks
 * whose producers are drawn by hash power and whose intervals are exponential around the model's
 * block creation interval. A block found by another node before the previous block has reached it
 * (shortest path over the links: latency plus transfer of a full block) forks the chain, and one of
 * the two blocks ends stale. Every round is raced a second time without the strongest node for the
 * fault tolerance.</p>
 */
public final class BlockchainSimulator {

    /** Average transaction size in bytes, for the transactions that fit into a block. */
    private static final double TRANSACTION_BYTES = 250.0;

    private final BaseConfig base;
    private final Random random;
    private final double interval;
    private final double transactionsPerBlock;
    private final double[] hashPower;
    private final boolean[] attacker;
    private final String[] region;
    /** Per node: mean time in s until its block reaches the other reachable nodes. */
    private final double[] delay;

    /** One race: main-chain blocks per producer, stale blocks, main-chain intervals, duration. */
    private record Race(int[] blocks, int stale, List<Double> intervals, double time) {}

    public BlockchainSimulator(EObject system, BaseConfig base, Random random) {
        this.base = base;
        this.random = random;
        this.interval = number(system, "blockCreationInterval");
        this.transactionsPerBlock = number(system, "maxBlockSize") * 1e6 / TRANSACTION_BYTES;

        List<?> nodes = (List<?>) get(system, "nodes");
        int n = nodes.size();
        hashPower = new double[n];
        attacker = new boolean[n];
        region = new String[n];
        Map<EObject, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < n; i++) {
            EObject node = (EObject) nodes.get(i);
            index.put(node, i);
            hashPower[i] = number(node, "hashPower");
            attacker[i] = Boolean.TRUE.equals(get(node, "attacker"));
            Object r = get(node, "region");
            region[i] = r instanceof Enumerator e ? e.getName() : String.valueOf(r);
        }
        if (Arrays.stream(hashPower).sum() <= 0) {
            throw new IllegalArgumentException("the model has no node with hash power");
        }

        // Link times in s, both ways: latency plus the transfer of a full block.
        double[][] link = new double[n][n];
        for (double[] row : link) Arrays.fill(row, Double.POSITIVE_INFINITY);
        for (Object o : (List<?>) get(system, "links")) {
            EObject l = (EObject) o;
            Integer s = index.get((EObject) get(l, "source"));
            Integer t = index.get((EObject) get(l, "target"));
            if (s == null || t == null) continue;
            double time = number(l, "latency") / 1000.0
                    + number(system, "maxBlockSize") * 8.0 / number(l, "bandwidth");
            link[s][t] = Math.min(link[s][t], time);
            link[t][s] = Math.min(link[t][s], time);
        }
        delay = new double[n];
        for (int i = 0; i < n; i++) {
            delay[i] = meanReachTime(link, i);
        }
    }

    /**
     * Simulates the rounds and sets the simulation result (and, in ATTACK mode, the attack result)
     * of the given run.
     */
    public void simulate(SimulationMode mode, String modelFile, SimulationData.SimulationRun run) {
        boolean single = "Single".equalsIgnoreCase(base.simulationType);
        int rounds = single ? 1 : base.numberOfMonteCarloRounds;
        double[] withoutStrongest = hashPower.clone();
        int strongest = 0;
        for (int i = 1; i < hashPower.length; i++) {
            if (hashPower[i] > hashPower[strongest]) strongest = i;
        }
        withoutStrongest[strongest] = 0;

        List<List<SimulationData.RoundMetric>> perRound = new ArrayList<>();
        int attackerWon = 0;
        int systemWon = 0;
        for (int r = 0; r < rounds; r++) {
            Race race = race(hashPower);
            Race failed = Arrays.stream(withoutStrongest).sum() > 0 ? race(withoutStrongest) : null;
            perRound.add(roundMetrics(race, failed));
            int attackerBlocks = 0;
            for (int i = 0; i < attacker.length; i++) {
                if (attacker[i]) attackerBlocks += race.blocks[i];
            }
            int honestBlocks = base.maxAllowedBlockchainLength - attackerBlocks;
            if (attackerBlocks > honestBlocks) attackerWon++;
            else if (honestBlocks > attackerBlocks) systemWon++;
        }

        SimulationData.SimulationResult result = new SimulationData.SimulationResult();
        SimulationData.SimulationParameters parameters = new SimulationData.SimulationParameters();
        parameters.maxAllowedBlockchainLength = base.maxAllowedBlockchainLength;
        parameters.numberOfMonteCarloRounds = rounds;
        for (boolean a : attacker) {
            if (a) parameters.numberOfAttacker++;
        }
        parameters.blockchainSystemModelFilePath = modelFile;
        result.simulationParameters = parameters;

        SimulationData.ThreesimSimulationParameters settings = new SimulationData.ThreesimSimulationParameters();
        settings.failureThroughputThreshold = base.failureThroughputThreshold;
        settings.shannonEntropyK = base.shannonEntropyK;
        settings.nakamotoCoefficientThreshold = base.nakamotoCoefficientThreshold;
        settings.reliabilityObservationTimespan = base.reliabilityObservationTimespan;
        result.threesimSimulationParameters = settings;

        Set<String> regions = new TreeSet<>(Arrays.asList(region));
        result.generalResults = List.of(
                general("NakamotoCoefficient", nakamoto(hashPower), "nodes"),
                general("GeographicalDiversity", regions.size(), "regions"));
        result.averageSimulationRoundResult = averages(perRound);
        if (single) {
            result.simulationRoundResult = perRound.get(0);
        } else {
            result.simulationRoundResults = perRound;
        }
        run.simulationResult = result;

        if (mode == SimulationMode.ATTACK) {
            SimulationData.AttackResult attack = new SimulationData.AttackResult();
            if (single) {
                attack.singleOutcome = attackerWon > 0 ? "Attacker won" : systemWon > 0 ? "System won" : "Tie";
            } else {
                attack.attackerWonRounds = attackerWon;
                attack.systemWonRounds = systemWon;
                attack.unambiguousRounds = attackerWon + systemWon;
            }
            run.attackResult = attack;
        }
    }

    /** Races until the main chain holds maxAllowedBlockchainLength blocks. */
    private Race race(double[] power) {
        double total = Arrays.stream(power).sum();
        // With less hash power the blocks come more slowly.
        double meanGap = interval * Arrays.stream(hashPower).sum() / total;
        int[] blocks = new int[power.length];
        List<Double> intervals = new ArrayList<>();
        int stale = 0;
        double time = 0;
        int last = -1;
        while (intervals.size() < base.maxAllowedBlockchainLength) {
            double gap = -meanGap * Math.log(1 - random.nextDouble());
            int producer = draw(power, total);
            time += gap;
            if (last >= 0 && producer != last && gap < delay[last]) {
                // Fork: one of the two competing blocks ends stale.
                stale++;
                intervals.set(intervals.size() - 1, intervals.get(intervals.size() - 1) + gap);
                if (random.nextBoolean()) {
                    blocks[last]--;
                    blocks[producer]++;
                    last = producer;
                }
            } else {
                blocks[producer]++;
                intervals.add(gap);
                last = producer;
            }
        }
        return new Race(blocks, stale, intervals, time);
    }

    private List<SimulationData.RoundMetric> roundMetrics(Race race, Race failed) {
        int length = race.intervals.size();
        double entropy = 0;
        for (int b : race.blocks) {
            if (b > 0) {
                double p = (double) b / length;
                entropy -= p * Math.log(p) / Math.log(2);
            }
        }
        double available = 0;
        int failures = 0;
        for (double gap : race.intervals) {
            if (transactionsPerBlock / gap >= base.failureThroughputThreshold) available += gap;
            else failures++;
        }
        double throughput = throughput(race);
        double latency = latency(race);

        List<SimulationData.RoundMetric> metrics = new ArrayList<>();
        metrics.add(round("ShannonEntropy", base.shannonEntropyK * entropy, "bits"));
        double[] produced = Arrays.stream(race.blocks).asDoubleStream().toArray();
        metrics.add(round("NakamotoCoefficient", nakamoto(produced), "nodes"));
        metrics.add(round("Security", 1 - (double) race.stale / (length + race.stale), "ratio"));
        metrics.add(round("AvailabilitySecurity", available / race.time, "ratio"));
        metrics.add(round("Reliability",
                Math.exp(-failures / race.time * base.reliabilityObservationTimespan * 3600), "probability"));
        metrics.add(round("Throughput", throughput, "tx/s"));
        metrics.add(round("ConfirmationLatency", latency, "s"));
        JsonObject delta = new JsonObject();
        // Without another miner the system stops when the strongest node fails.
        delta.add("throughput_delta", new JsonPrimitive(
                (failed == null ? 0 : throughput(failed)) - throughput));
        delta.add("confirmation_latency_delta", new JsonPrimitive(
                (failed == null ? Double.POSITIVE_INFINITY : latency(failed)) - latency));
        SimulationData.RoundMetric faultTolerance = new SimulationData.RoundMetric();
        faultTolerance.name = "FaultTolerance";
        faultTolerance.value = delta;
        metrics.add(faultTolerance);
        return metrics;
    }

    private double throughput(Race race) {
        return race.intervals.size() * transactionsPerBlock / race.time;
    }

    /** Mean main-chain interval plus the mean time a main-chain block takes to spread. */
    private double latency(Race race) {
        double spread = 0;
        for (int i = 0; i < race.blocks.length; i++) {
            spread += race.blocks[i] * delay[i];
        }
        return (race.time + spread) / race.intervals.size();
    }

    /** Fewest holders of at least the threshold share of the given amounts. */
    private int nakamoto(double[] amounts) {
        double[] sorted = amounts.clone();
        Arrays.sort(sorted);
        double total = Arrays.stream(sorted).sum();
        double held = 0;
        int count = 0;
        for (int i = sorted.length - 1; i >= 0 && held < total * base.nakamotoCoefficientThreshold / 100.0; i--) {
            held += sorted[i];
            count++;
        }
        return count;
    }

    /** Averages, standard deviations and coefficients of variation of every round metric. */
    private static List<SimulationData.AverageMetric> averages(List<List<SimulationData.RoundMetric>> rounds) {
        List<SimulationData.AverageMetric> averages = new ArrayList<>();
        for (int m = 0; m < rounds.get(0).size(); m++) {
            SimulationData.RoundMetric first = rounds.get(0).get(m);
            SimulationData.AverageMetric average = new SimulationData.AverageMetric();
            average.name = first.name;
            average.unit = first.unit;
            if (first.value.isJsonObject()) {
                SimulationData.FaultTolerance ft = new SimulationData.FaultTolerance();
                ft.throughputDelta = delta(rounds, m, "throughput_delta", "tx/s");
                ft.confirmationLatencyDelta = delta(rounds, m, "confirmation_latency_delta", "s");
                average.average = SimulationData.GSON.toJsonTree(ft);
            } else {
                double[] stats = stats(values(rounds, m, null));
                average.average = new JsonPrimitive(stats[0]);
                average.standardDeviation = stats[1];
                average.coefficientOfVariation = stats[0] == 0 ? null : stats[1] / Math.abs(stats[0]);
            }
            averages.add(average);
        }
        return averages;
    }

    private static SimulationData.AverageMetricDelta delta(List<List<SimulationData.RoundMetric>> rounds,
                                                           int m, String field, String unit) {
        double[] stats = stats(values(rounds, m, field));
        SimulationData.AverageMetricDelta delta = new SimulationData.AverageMetricDelta();
        delta.average = stats[0];
        delta.unit = unit;
        delta.standardDeviation = stats[1];
        delta.coefficientOfVariation = stats[0] == 0 ? null : stats[1] / Math.abs(stats[0]);
        return delta;
    }

    private static double[] values(List<List<SimulationData.RoundMetric>> rounds, int m, String field) {
        return rounds.stream().mapToDouble(r -> field == null
                ? r.get(m).value.getAsDouble()
                : r.get(m).value.getAsJsonObject().get(field).getAsDouble()).toArray();
    }

    /** Mean and sample standard deviation (0 for a single value). */
    private static double[] stats(double[] values) {
        double mean = Arrays.stream(values).average().orElse(0);
        double squares = 0;
        for (double v : values) squares += (v - mean) * (v - mean);
        return new double[] {mean, values.length > 1 ? Math.sqrt(squares / (values.length - 1)) : 0};
    }

    private int draw(double[] power, double total) {
        double x = random.nextDouble() * total;
        for (int i = 0; i < power.length; i++) {
            x -= power[i];
            if (x < 0 && power[i] > 0) return i;
        }
        int i = power.length - 1;
        while (power[i] <= 0) i--;
        return i;
    }

    /** Mean shortest-path time from the node to every other node it reaches (Dijkstra). */
    private static double meanReachTime(double[][] link, int from) {
        int n = link.length;
        double[] dist = new double[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        dist[from] = 0;
        for (int k = 0; k < n; k++) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i] && (u < 0 || dist[i] < dist[u])) u = i;
            }
            if (dist[u] == Double.POSITIVE_INFINITY) break;
            done[u] = true;
            for (int v = 0; v < n; v++) {
                dist[v] = Math.min(dist[v], dist[u] + link[u][v]);
            }
        }
        double sum = 0;
        int reached = 0;
        for (int i = 0; i < n; i++) {
            if (i != from && dist[i] < Double.POSITIVE_INFINITY) {
                sum += dist[i];
                reached++;
            }
        }
        return reached == 0 ? 0 : sum / reached;
    }

    private static SimulationData.RoundMetric round(String name, double value, String unit) {
        SimulationData.RoundMetric metric = new SimulationData.RoundMetric();
        metric.name = name;
        metric.unit = unit;
        metric.value = new JsonPrimitive(value);
        return metric;
    }

    private static SimulationData.GeneralResult general(String name, double value, String unit) {
        SimulationData.GeneralResult result = new SimulationData.GeneralResult();
        result.name = name;
        result.value = value;
        result.unit = unit;
        return result;
    }

    private static Object get(EObject object, String feature) {
        EStructuralFeature f = object.eClass().getEStructuralFeature(feature);
        if (f == null) {
            throw new IllegalArgumentException(object.eClass().getName() + " has no feature " + feature);
        }
        return object.eGet(f);
    }

    private static double number(EObject object, String feature) {
        return ((Number) get(object, feature)).doubleValue();
    }
}
