/*
 * Feeds INI text to IniFile as UTF-8 bytes and checks sections opened by colon lines, key=value
 * pairs and typed reads.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class IniFileTest {
    private static IniFile parse(String text) {
        IniFile ini = new IniFile();
        ini.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return ini;
    }

    @Test
    public void readsSectionsKeysAndNumbers() {
        // Mixed CRLF and LF endings, an '=' inside a value (split at the first) and BEG opened
        // twice, whose keys merge.
        IniFile ini = parse("// vendor timeline\r\n:BEG\r\nT=1\r\nBGCOLOR=ff8000\r\nN=a=b\r\n:CNF\nRMS=store\n:BEG\nD=20");
        assertEquals(1, ini.getInt("BEG", "T"));
        assertEquals(0xff8000, ini.getHex("BEG", "BGCOLOR"));
        assertEquals("a=b", ini.get("BEG", "N"));
        assertEquals("store", ini.get("CNF", "RMS"));
        assertEquals(20, ini.getInt("BEG", "D"));
        // Missing keys read 0; unknown sections, and the comment line, give null.
        assertEquals(0, ini.getInt("BEG", "MISSING"));
        assertNull(ini.get("NONE", "T"));
        assertNull(ini.get("// vendor timeline", "T"));
    }
}
