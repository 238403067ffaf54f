package com.dorverel.app;

public final class SaveData {

    private static String storeName;
    private static SaveData[] instances;
    private static ValueListener store;
    public static boolean dirty;
    private int playCount;

    /*--- Count a play for the current point and write all counts ---*/
    static void saveRecords() {

        if (dirty) {
            int level = PayWrapper.m_currentPayPoint;
            byte[] recordData;

            // Cleared before writing, so a failed write is not retried.
            dirty = false;
            if (PayWrapper.isPaySuccess()) {
                // Marks the current point (1-based) paid and writes the pay record.
                PayWrapper.saveSMS();
            }

            // Notified even when nothing was written.
            SaveData.store.onValue(level);
            PayWrapper.s_isSuccess = false;
        }
    }

    /*--- Start a payment if no overlay is shown and mark for saving ---*/
    static void scheduleSave(int value) {

        if (GameScreen.overlay == null) {
            store = zGlobal.game;
            GameScreen.beginPayment((javax.microedition.canvas.ViewCanvas) store, value);
            dirty = true;
        }
    }
}
