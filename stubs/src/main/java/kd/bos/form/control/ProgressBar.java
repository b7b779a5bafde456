/*
 * Stand-in for the host platform's API (not the platform): a progress bar. Each tick (the host's tick) asks its listeners for the progress; stop ends the ticks.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean stopped;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    /** The host's tick: the listeners report the progress, which the bar shows. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this, progress);
        listeners.forEach(l -> l.onProgress(event));
        progress = event.getProgress();
        return progress;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
