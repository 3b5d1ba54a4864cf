// Stand-in for rimulib's ModLog (the maker's library, not available): a logger writing to stdout/stderr,
// filling each {} with the next argument; a Throwable left over after the placeholders has its trace printed.
package cyou.rimuru.rimulib;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public final class ModLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final String name;

    public ModLog(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write(System.out, "INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write(System.err, "WARN", format, args);
    }

    public void error(String format, Object... args) {
        write(System.err, "ERROR", format, args);
    }

    private void write(PrintStream out, String level, String format, Object[] args) {
        if (args == null) {
            args = new Object[0];
        }
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        String pattern = String.valueOf(format);
        for (int at = pattern.indexOf("{}"); at >= 0 && used < args.length; at = pattern.indexOf("{}", from)) {
            text.append(pattern, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(pattern, from, pattern.length());
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable t ? t : null;
        synchronized (out) {
            out.println("[" + LocalTime.now().format(TIME) + "] [" + name + "/" + level + "] " + text);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        }
    }
}
