package com.interactivemesh.j3d;

/**
 * OptionState class defines three states.
 */
public enum OptionState {
    /** handling is ignored */
    IGNORE,
    /** handling is off */
    OFF,
    /** handling is on */
    ON;

    /** check ON of OptionState */
    public static boolean isON(OptionState state) {
        // Comparison with == never throws, so a null state is neither ON, OFF nor IGNORE and each
        // of these checks returns false for it.
        if (state == ON) {
            return true;
        } else {
            return false;
        }
    }

    /** check OFF of OptionState */
    public static boolean isOFF(OptionState state) {
        if (state == OFF) {
            return true;
        } else {
            return false;
        }
    }

    /** check IGNORE of OptionState */
    public static boolean isIGNORE(OptionState state) {
        if (state == IGNORE) {
            return true;
        } else {
            return false;
        }
    }
}
