/*
 * Converts between files and the model classes: the base configuration and result lists go through
 * the shared snake_case Gson, and the simulation table goes through a hand-written ten-column CSV.
 * Each load reads back what its save writes, and every failure reaches the caller as an
 * IOException that names the file.
 */
package org.evsatix.utils.services;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;

/**
 * Reads and writes the base configuration (JSON), the simulation table (CSV with a header row) and
 * simulation results (JSON).
 */
public final class ConfigManager {

    /** The shipped default base configuration, relative to the working folder. */
    public static final Path DEFAULT_BASE_CONFIG_JSON = Path.of("data", "default_base_config.json");

    /**
     * The save and load methods share this column order, writing and reading values by index 0 to
     * 9, so adding a column means changing all three together.
     */
    private static final String CSV_HEADER = "configId,hnode,hlink,blockCreationInterval,hashrateConcentration,"
            + "validatorCount,maxBlockSize,inboundConnections,outboundConnections,numberOfAttackers";

    private ConfigManager() {}

    public static BaseConfig loadBaseConfig(Path path) throws IOException {
        BaseConfig config = readJson(path, BaseConfig.class);
        // Gson returns null for a file that holds no JSON value, such as an empty one; keys
        // missing from the file keep the BaseConfig field defaults.
        if (config == null) throw new IOException("No base configuration in " + path.getFileName());
        return config;
    }

    public static void saveBaseConfig(Path path, BaseConfig config) throws IOException {
        Files.writeString(path, SimulationData.GSON.toJson(config), StandardCharsets.UTF_8);
    }

    /**
     * The first line is skipped whatever it holds and blank lines are ignored, so a file that is
     * empty or has only a header yields an empty list.
     */
    public static List<SimulationConfig> loadSimulationConfigs(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        List<SimulationConfig> configs = new ArrayList<>();
        // Line 1 is the header.
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) continue;
            // The limit -1 keeps trailing empty fields, so a row ending in commas still passes the
            // count check with its full count and then fails when parsed.
            String[] v = line.split(",", -1);
            try {
                if (v.length != 10) {
                    throw new IllegalArgumentException("expected 10 values, found " + v.length);
                }
                SimulationConfig c = new SimulationConfig();
                c.configId = Integer.parseInt(v[0].trim());
                c.hnode = Double.parseDouble(v[1].trim());
                c.hlink = Double.parseDouble(v[2].trim());
                c.blockCreationInterval = Double.parseDouble(v[3].trim());
                c.hashrateConcentration = Double.parseDouble(v[4].trim());
                c.validatorCount = Integer.parseInt(v[5].trim());
                c.maxBlockSize = Integer.parseInt(v[6].trim());
                c.inboundConnections = Integer.parseInt(v[7].trim());
                c.outboundConnections = Integer.parseInt(v[8].trim());
                c.numberOfAttackers = Integer.parseInt(v[9].trim());
                configs.add(c);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed row in " + path.getFileName() + " at line " + (i + 1)
                        + ": " + e.getMessage(), e);
            }
        }
        return configs;
    }

    public static void saveSimulationConfigs(Path path, List<SimulationConfig> configs) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(CSV_HEADER);
        for (SimulationConfig c : configs) {
            // String.valueOf writes a double such as 10.0 in a form that parseDouble reads back
            // exactly.
            lines.add(String.join(",", Arrays.asList(
                    String.valueOf(c.configId), String.valueOf(c.hnode), String.valueOf(c.hlink),
                    String.valueOf(c.blockCreationInterval), String.valueOf(c.hashrateConcentration),
                    String.valueOf(c.validatorCount), String.valueOf(c.maxBlockSize),
                    String.valueOf(c.inboundConnections), String.valueOf(c.outboundConnections),
                    String.valueOf(c.numberOfAttackers))));
        }
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    public static List<SimulationData.SimulationRun> loadSimulationResults(Path path) throws IOException {
        // Unlike loadBaseConfig, this returns the null from an empty file to the caller.
        return readJson(path, new TypeToken<List<SimulationData.SimulationRun>>() {}.getType());
    }

    public static void saveSimulationResults(Path path, List<SimulationData.SimulationRun> results)
            throws IOException {
        Files.writeString(path, SimulationData.GSON.toJson(results), StandardCharsets.UTF_8);
    }

    /**
     * JsonSyntaxException, thrown for bad syntax or a value of the wrong type, extends
     * JsonParseException and is wrapped here; read errors pass through unchanged, and the reader
     * is closed either way.
     */
    private static <T> T readJson(Path path, java.lang.reflect.Type type) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return SimulationData.GSON.fromJson(reader, type);
        } catch (JsonParseException e) {
            throw new IOException("Invalid JSON in " + path.getFileName() + ": " + e.getMessage(), e);
        }
    }
}
