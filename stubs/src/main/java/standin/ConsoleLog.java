// Stand-in for Paper's console logging (no registry serves Paper): prints java.util.logging records as console lines.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The root java.util.logging handler while a server runs: one line per record,
 * {@code [HH:mm:ss LEVEL] [logger name] message}, then the stack trace of an attached throwable,
 * line by line. slf4j (slf4j-jdk14) and so Adventure's ComponentLogger end up here too.
 */
final class ConsoleLog extends Handler {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Consumer<String> out;
    private final Formatter messages = new SimpleFormatter();
    private Handler[] previousHandlers = new Handler[0];
    private Level previousLevel = Level.INFO;

    ConsoleLog(Consumer<String> out) {
        this.out = out;
        setLevel(Level.ALL);
    }

    /** Replaces the root logger's handlers with this one, at level INFO (or -Dstandin.log.level). */
    void install() {
        Logger root = Logger.getLogger("");
        previousHandlers = root.getHandlers();
        previousLevel = root.getLevel();
        for (Handler h : previousHandlers) {
            root.removeHandler(h);
        }
        root.addHandler(this);
        Level level = Level.INFO;
        try {
            level = Level.parse(System.getProperty("standin.log.level", "INFO"));
        } catch (IllegalArgumentException e) {
            // keep INFO
        }
        root.setLevel(level);
    }

    /** Puts the root logger's previous handlers back. */
    void uninstall() {
        Logger root = Logger.getLogger("");
        root.removeHandler(this);
        for (Handler h : previousHandlers) {
            root.addHandler(h);
        }
        root.setLevel(previousLevel);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String name = record.getLoggerName() == null || record.getLoggerName().isEmpty()
                ? "Server" : record.getLoggerName();
        String prefix = "[" + LocalTime.now().format(TIME) + " " + record.getLevel().getName() + "] [" + name + "] ";
        String message = messages.formatMessage(record);
        for (String line : (message == null ? "null" : message).split("\\R", -1)) {
            out.accept(prefix + line);
        }
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            for (String line : List.of(trace.toString().split("\\R"))) {
                out.accept(line);
            }
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
