/*
 * Stand-in for the host platform's API (not the platform): raised after a list exported its rows to a file.
 */
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
