package com.dorverel.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorverel.app.AssetDecrypter;
import com.dorverel.app.GameTestRunner;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The game's tables: DES-encrypted assets made by the build, decrypted and parsed by parseFile. */
@RunWith(GameTestRunner.class)
public class IniParserTest {
    @Test
    public void encryptedTablesReadBackAsTheBuildWroteThem() throws Exception {
        // MIDlet.onCreate hands the Activity over; the application has the same assets.
        AssetDecrypter.setContext(RuntimeEnvironment.getApplication());
        // Callers pass "/name.ini"; the asset is name.iniencrypt. Every row of the plain table
        // comes back under its int key as int[].
        Hashtable menu = IniParser.parseFile("/menu.ini", 0, 0, "MENU", "UTF-8");
        int rows = 0;
        for (String line : Files.readAllLines(Paths.get("src/main/data/tables/menu.ini"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                continue;
            }
            String[] cells = line.trim().split(",");
            int[] expected = new int[cells.length - 1];
            for (int i = 1; i < cells.length; i++) {
                expected[i - 1] = Integer.parseInt(cells[i]);
            }
            assertArrayEquals(line, expected, (int[]) menu.get(Integer.valueOf(cells[0])));
            rows++;
        }
        assertEquals(rows, menu.size());
        // Stage settings as MainGame names them ("/" + chapter + "-" + stage + ".ini"): String
        // keys, mixed values (numbers as ints, the rest as trimmed strings).
        Hashtable stage = IniParser.parseFile("/0-2.ini", 3, 4, "S", "UTF-8");
        PooledArrays settings = (PooledArrays) stage.get("INT");
        assertEquals(640, settings.getInt(1));
        assertEquals(-1, settings.getInt(7));
        assertNull(settings.getString(1));
        assertEquals("/0-2", ((PooledArrays) stage.get("LAYOUT")).getString(0));
        // String values under key type 2.
        Hashtable suffix = IniParser.parseFile("/suffix.ini", 2, 3, "suffix", "UTF-8");
        assertArrayEquals(new String[] {".sprite"}, (String[]) suffix.get(Integer.valueOf(5)));
        // A missing section or table gives null.
        assertNull(IniParser.parseFile("/menu.ini", 0, 0, "MENUS", "UTF-8"));
        assertNull(IniParser.parseFile("/nosuch.ini", 0, 0, "MENU", "UTF-8"));
    }

    @Test
    public void valuesParseByTypeAndABadTokenThrows() {
        assertArrayEquals(new int[] {1, -2, 70000}, (int[]) IniParser.parseArray("1,-2,70000", ",", 0));
        assertArrayEquals(new short[] {1, 4464}, (short[]) IniParser.parseArray("1,70000", ",", 1));
        assertArrayEquals(new byte[] {5, -56}, (byte[]) IniParser.parseArray("5,200", ",", 2));
        assertArrayEquals(new String[] {"a", "b c", ""}, (String[]) IniParser.parseArray(" a ,b c,", ",", 3));
        assertNull(IniParser.parseArray("", ",", 0));
        // Numbers take no spaces and no empty tokens; the exception ends the table's parse.
        for (String bad : new String[] {"1, 2", "1,,2", "x"}) {
            try {
                IniParser.parseArray(bad, ",", 0);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
