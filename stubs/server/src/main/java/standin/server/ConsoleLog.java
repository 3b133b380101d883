// Stand-in for the host server: routes java.util.logging to one PrintStream as "[LEVEL] [LoggerName] message", at INFO.
package standin.server;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class ConsoleLog extends Handler {
    private final PrintStream out;
    private final Formatter messages = new Formatter() {
        @Override public String format(LogRecord record) { return formatMessage(record); }
    };
    private Handler[] savedHandlers;
    private Level savedLevel;

    ConsoleLog(PrintStream out) {
        this.out = out;
        setLevel(Level.INFO);
    }

    /** Replaces the root logger's handlers with this one (until uninstall). */
    void install() {
        Logger root = Logger.getLogger("");
        savedHandlers = root.getHandlers();
        savedLevel = root.getLevel();
        for (Handler h : savedHandlers) root.removeHandler(h);
        root.addHandler(this);
        root.setLevel(Level.INFO);
    }

    void uninstall() {
        Logger root = Logger.getLogger("");
        root.removeHandler(this);
        if (savedHandlers != null) for (Handler h : savedHandlers) root.addHandler(h);
        if (savedLevel != null) root.setLevel(savedLevel);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        StringBuilder line = new StringBuilder("[").append(record.getLevel().getName()).append("] [").append(name).append("] ")
                .append(messages.formatMessage(record));
        synchronized (out) {
            out.println(line);
            if (record.getThrown() != null) record.getThrown().printStackTrace(out);
        }
        out.flush();
    }

    @Override public void flush() { out.flush(); }
    @Override public void close() { flush(); }
}
