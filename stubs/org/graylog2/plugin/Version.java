package org.graylog2.plugin;

/**
 * Stand-in for the host server's version.
 */
public class Version {
    /**
     * Fixed here; the host reads its version from its classpath properties.
     */
    public static final Version CURRENT_CLASSPATH = new Version(4, 0, 0);

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
