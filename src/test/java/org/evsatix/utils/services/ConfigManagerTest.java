/*
 * Checks that loadBaseConfig turns malformed or empty JSON files into an IOException whose message
 * names the file.
 */
package org.evsatix.utils.services;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

    @TempDir Path dir;

    @Test
    void malformedFilesAreIOExceptionsNamingTheProblem() throws IOException {
        Path json = Files.writeString(dir.resolve("b.json"), "{ not json");
        IOException e = assertThrows(IOException.class, () -> ConfigManager.loadBaseConfig(json));
        assertTrue(e.getMessage().contains("b.json"), e.getMessage());

        // An empty file must fail the same way instead of yielding a config; the message is also
        // passed as assertion text so a failure shows it.
        Path empty = Files.writeString(dir.resolve("empty.json"), "");
        e = assertThrows(IOException.class, () -> ConfigManager.loadBaseConfig(empty));
        assertTrue(e.getMessage().contains("empty.json"), e.getMessage());
    }
}
