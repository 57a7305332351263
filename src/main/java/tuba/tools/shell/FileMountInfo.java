/*
 * Mutable, serializable record of one mount (device, mount point, read-write flag) with plain
 * getters and setters, plus copy for a separate instance.
 */
package tuba.tools.shell;

import java.io.Serializable;

/**
 * A mount point as `mount` shows it: device, mount point and whether it is read-write.
 */
public class FileMountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String device;
    /**
     * Defaults to an empty string, so getMountPoint on a fresh instance is never null; device has
     * no default and starts null.
     */
    private String mountPoint = "";
    private boolean rw;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public boolean isRw() {
        return rw;
    }

    public void setRw(boolean rw) {
        this.rw = rw;
    }

    /**
     * Copies field by field; the Strings are shared, which is fine because they are immutable, so
     * the copy's setters never change this object.
     */
    public FileMountInfo copy() {
        FileMountInfo info = new FileMountInfo();
        info.device = device;
        info.mountPoint = mountPoint;
        info.rw = rw;
        return info;
    }
}
