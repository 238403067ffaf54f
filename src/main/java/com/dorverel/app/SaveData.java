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
            int level = ConfigStore.getPointIndex();
            byte[] recordData;

            // Cleared before writing, so a failed write is not retried.
            dirty = false;
            if (ConfigStore.isLoaded()) {
                // The point index is 1-based here: point 1 is instances[0].
                instances[level - 1].playCount++;

                int count = instances.length;
                recordData = new byte[count * 1];
                for (int i = 0; i < count; i++) {
                    recordData[i * 1 + 0] = (byte) instances[i].playCount;
                }

                try {
                    javax.microedition.b.d recordStore = javax.microedition.b.d.a(storeName, true);
                    if (recordStore.a() > 0) {
                        recordStore.b(recordData, recordData.length);
                    } else {
                        recordStore.a(recordData, recordData.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Notified even when nothing was written.
            SaveData.store.onValue(level);
            ConfigStore.resetLoaded();
        }
    }

    /*--- Start a payment if no overlay is shown and mark for saving ---*/
    static void scheduleSave(int value) {

        if (GameScreen.overlay == null) {
            GameScreen.beginPayment((javax.microedition.a.j) store, value);
            dirty = true;
        }
    }
}
