/*
 * Checks that the villager name generator skips first and last name pairs already stored in the
 * database, and returns a fallback once every pair is taken. The plugin runs over a temporary data
 * folder with a class loader that serves two name files, so the pool holds exactly two pairs. The
 * private generator is reached through reflection.
 */
package com.lanridor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.lanridor.plugin.data.VillagerData;
import com.lanridor.plugin.storage.DatabaseManager;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerManagerTest {

    /** One first and two last names: a stored pair (in any letter case) is never handed out again, and when all are taken the fallback is used. */
    @Test
    void namesTakenInTheDatabaseAreSkippedUntilNoneIsLeft(@TempDir Path dir) throws Exception {
        Path res = Files.createDirectories(dir.resolve("res"));
        Files.writeString(res.resolve("villager_first_names.txt"), "Ada\n");
        Files.writeString(res.resolve("villager_last_names.txt"), "Stone\nReed\n");
        // The null parent means the test class path's own resources are not searched, so the names
        // come from the files written above.
        try (URLClassLoader jar = new URLClassLoader(new URL[] {res.toUri().toURL()}, null)) {
            LanridorPlugin plugin = new LanridorPlugin();
            plugin.init(null, new PluginDescriptionFile("Lanridor", "1.0.0", List.of(), null), dir.resolve("data").toFile(), null, jar);
            DatabaseManager db = new DatabaseManager(plugin);
            VillagerManager manager = new VillagerManager(plugin, db);
            Method generate = VillagerManager.class.getDeclaredMethod("generateUniqueName");
            generate.setAccessible(true);

            // With Ada Stone stored, Ada Reed is the only pair of the two that is left.
            db.addVillager(new VillagerData(UUID.randomUUID(), "Ada", "Stone", "NONE", 1L, "world", 0, 0, 0, 0f, null, null));
            assertEquals("Ada Reed", generate.invoke(manager));
            // This record matches Ada Reed only when case is ignored, and it still leaves no free
            // pair.
            db.addVillager(new VillagerData(UUID.randomUUID(), "ADA", "reed", "NONE", 1L, "world", 0, 0, 0, 0f, null, null));
            assertEquals("Nameless Villager", generate.invoke(manager));
            db.closeConnection();
        }
    }
}
