/*
 * Stand-in for the APEXlang compiler library: the limits on an application archive being read
 * (entry count and inflated size), or none.
 */
package oracle.apexlang.core;

public class ZipSafetyLimits {
    public enum Mode {
        DISABLED, ENABLED
    }

    private final Mode mode;

    public ZipSafetyLimits(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }
}
