// Stand-in for the host server: the command line; ticks every 50 ms and runs console lines from standard input between ticks.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;

    private Main() { }

    /** java -jar standin-server.jar [--settings <file>] <plugin.jar> */
    public static void main(String[] args) throws IOException, InterruptedException {
        File settingsFile = null;
        File pluginJar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--settings") && i + 1 < args.length) settingsFile = new File(args[++i]);
            else if (pluginJar == null && !args[i].startsWith("--")) pluginJar = new File(args[i]);
            else usage();
        }
        if (pluginJar == null) usage();
        if (!pluginJar.isFile()) {
            System.out.println("No such plugin jar: " + pluginJar);
            System.exit(2);
        }
        if (settingsFile == null && new File("standin-server.properties").isFile()) settingsFile = new File("standin-server.properties");
        Properties settings = new Properties();
        if (settingsFile != null) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
        }

        StandinServer server;
        try {
            server = StandinServer.start(settings, pluginJar, System.out);
        } catch (RuntimeException e) {
            System.out.println("The server did not start: " + e.getMessage());
            System.exit(1);
            return;
        }

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                System.out.println("Could not read the console: " + e);
            }
            lines.add(Optional.empty());
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (!server.isStopped()) {
            try {
                server.tick(1);
            } catch (RuntimeException | LinkageError e) {
                System.out.println("[SEVERE] [Server] Exception while ticking: " + e);
                e.printStackTrace(System.out);
            }
            for (Optional<String> line; !server.isStopped() && (line = lines.poll()) != null; ) {
                if (line.isEmpty()) server.stop(); else server.console(line.get());
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.out.flush();
        System.exit(0);
    }

    private static void usage() {
        System.out.println("Usage: java -jar standin-server.jar [--settings <file>] <plugin.jar>");
        System.exit(2);
    }
}
