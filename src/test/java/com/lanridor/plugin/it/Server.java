package com.lanridor.plugin.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import standin.server.StandinServer;

/**
 * Starts the stand-in server with the built plugin jar (normal or lite) in a plugins folder of the
 * test's own, and collects what it prints.
 */
public final class Server implements AutoCloseable {
    public final StandinServer server;
    public final Path pluginsFolder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int read;

    public Server(Path pluginsFolder, boolean lite) {
        this.pluginsFolder = pluginsFolder;
        Properties settings = new Properties();
        settings.setProperty("world-name", "world");
        settings.setProperty("seed", "12345");
        settings.setProperty("generator", "Lanridor");
        settings.setProperty("plugins-folder", pluginsFolder.toString());
        File jar = new File(System.getProperty(lite ? "lanridor.lite.jar" : "lanridor.jar"));
        this.server = StandinServer.start(settings, jar, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** The plugin's data folder. */
    public Path dataFolder() {
        return pluginsFolder.resolve("Lanridor");
    }

    /** Runs one console line and returns what it printed. */
    public String console(String line) {
        server.console(line);
        return newOutput();
    }

    /** Everything printed since the last call (log lines included). */
    public String newOutput() {
        String all = output.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Everything printed since the start. */
    public String allOutput() {
        return output.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        if (!server.isStopped()) server.stop();
    }
}
