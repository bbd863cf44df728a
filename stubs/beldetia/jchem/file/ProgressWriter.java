/*
 * Stand-in for the chemistry library's ProgressWriter: counts the progress of
 * a task and carries its cancel flag.
 */
package beldetia.jchem.file;

public class ProgressWriter {

    private volatile long progress;
    private volatile boolean canceled;

    public ProgressWriter(String message, int minimum, int maximum) {
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
