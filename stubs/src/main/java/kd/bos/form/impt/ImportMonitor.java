/*
 * Stand-in for the host platform's API (not the platform): the monitor of an import: the steps and plug-in events it went through, each a title and a content, in order.
 */
package kd.bos.form.impt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class ImportMonitor {

    private final List<String[]> logs = new ArrayList<>();

    public void addImportLog(String title, String content) {
        logs.add(new String[]{title, content});
    }

    public void addPluginMonitor(String title, String content) {
        logs.add(new String[]{title, content});
    }

    /** The object as JSON, or as text when it cannot be written so. */
    public String safeToJsonStrng(Object value) {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    public List<String[]> getLogs() {
        return logs;
    }
}
