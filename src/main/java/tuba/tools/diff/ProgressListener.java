/*
 * Callback through which a long write reports how far it has got, in percent.
 */
package tuba.tools.diff;

public interface ProgressListener {
    public void onProgress(int percents);
}
