package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {

    @Test
    void normalStartAnswersInfoAndVillage(@TempDir Path dir) {
        try (Server s = new Server(dir, false)) {
            String info = s.console("lanridor info");
            assertTrue(info.contains("Version: 1.0.0"), info);
            assertTrue(s.console("village").contains("No villages have been recorded yet."));
            assertTrue(Files.exists(s.dataFolder().resolve("config.yml")));
        }
    }
}
