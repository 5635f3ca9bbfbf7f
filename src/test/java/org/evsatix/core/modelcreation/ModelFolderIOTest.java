package org.evsatix.core.modelcreation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelFolderIOTest {

    @Test
    void folderWithoutModelIsAClearError(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("notes.txt"), "no model");
        IOException e = assertThrows(IOException.class, () -> ModelFolderIO.load(dir));
        assertTrue(e.getMessage().contains("No blockchain system model"), e.getMessage());
        assertThrows(IOException.class, () -> ModelFolderIO.findBlockchainSystemFile(dir.resolve("missing")));
    }
}
