/*
 * Stand-in for the host platform's API (not the platform): the log of an import: messages per row
 * (by the row's index in the file), how many rows failed and how many were imported.
 */
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private int failed;
    private int succeeded;

    public ImportLogger log(int rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Counts one more failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** Counts one more imported row. */
    public ImportLogger success() {
        succeeded++;
        return this;
    }

    /** The exception with its stack trace, as text. */
    public static String formatException(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }

    public int getSucceeded() {
        return succeeded;
    }
}
