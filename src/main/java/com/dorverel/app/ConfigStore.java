/*
 * Reads the point count and record store name from the "CNF" config section, then opens that RMS
 * store and reads its first record as one byte per point. A point's flag is true only where its
 * byte equals 1. If the store is empty, the read fails or the record length differs from the
 * count, every flag stays false.
 */
package com.dorverel.app;

final class ConfigStore extends javax.microedition.canvas.TextLabel {

    private static String rmsName;
    private static boolean[] pointFlags;
    private static int pointCount = 0;
    private static boolean loaded = false;

    public ConfigStore() {
        super("fuck");
    }

    public static void loadConfig() {
        int i;

        pointCount = Integer.parseInt(
                JYWrapper.config.get("CNF", "POINTCOUNT"));
        int count = pointCount;
        pointFlags = new boolean[count];

        rmsName = JYWrapper.config.get("CNF", "RMS");

        byte[] records = null;
        
        javax.microedition.rms.RecordStore recordStore = null;
        try {
            // Passing true creates the store when it does not exist yet.
            recordStore = javax.microedition.rms.RecordStore.openRecordStore(rmsName, true);
            if (recordStore.getNumRecords() > 0) {
                records = recordStore.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A 4-byte record with 5 points is ignored, so all five flags stay false.
        if (records != null && records.length == pointCount) {
            for (i = 0; i < pointCount; ++i) {
                pointFlags[i] = records[i] == 1;
            }
        }
        // Set even when opening or reading the store failed.
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
