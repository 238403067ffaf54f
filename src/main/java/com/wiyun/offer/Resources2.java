package com.wiyun.offer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Images the offer SDK draws itself, read from the class path (com/wiyun/offer/NAME.png);
 * null when the image is not shipped. b is the dialog background.
 */
final class Resources2 {

    static final byte[] b = load("wy_dialog_bg.png");

    private Resources2() {
    }

    private static byte[] load(String name) {
        InputStream in = Resources2.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
