/*
 * Text label that records the latest constructed instance in a static field and holds a static
 * counter, plus a payment switch lookup.
 */
package com.dorverel.app;

class PayGate
extends javax.microedition.canvas.TextLabel {
    private static int counter;
    private static javax.microedition.canvas.Displayable instance = null;

    public PayGate(String string) {
        super(string);
        instance = this;
    }

    /**
     * Enabled only when JYWrapper.config exists and its PAY<n> SWITCH value parses to 1; a
     * non-numeric value throws NumberFormatException.
     */
    public static boolean isPayEnabled(int n2) {
        if (JYWrapper.config != null) {
            String string = JYWrapper.config.get("PAY" + n2, "SWITCH");
            if (string != null) {
                return Integer.parseInt(string) == 1;
            }
            return false;
        }
        return false;
    }

    public static int getCounter() {
        return counter;
    }

    public static void resetCounter() {
        counter = 0;
    }

    static {
        counter = 0;
    }
}
