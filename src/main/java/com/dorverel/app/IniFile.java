/*
 * Parses a line-based text format of named sections holding key=value pairs into nested hash
 * tables and answers typed lookups on them. load reads the whole stream as UTF-8, splits it into
 * lines and feeds each one to parseLine. parseLine tracks the current section across calls, so
 * lines must be parsed in file order. get, getInt and getHex then read from the sections map.
 */
package com.dorverel.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class IniFile {
    /**
     * Maps each section name to its own Hashtable of String keys to String values.
     */
    public Hashtable sections = new Hashtable();
    /**
     * The section named by the latest ':' line; key lines after it are stored in currentTable.
     */
    private String currentSection;
    private Hashtable currentTable;

    /**
     * Parses the text from start up to, but not including, contentEnd. Lines shorter than two
     * characters, and lines starting with "//", are ignored.
     */
    private void parseLine(String line, int start, int contentEnd) {
        if (contentEnd - start >= 2 && (line.charAt(start) != '/' || line.charAt(start + 1) != '/')) {
            switch (line.charAt(start)) {
                case ':':
                    String section = line.substring(start + 1, contentEnd);
                    // A section name seen again reuses its existing table, so keys from both
                    // blocks merge. A repeated key overwrites the earlier value.
                    if (!section.equals(currentSection)) {
                        currentSection = section;
                        currentTable = (Hashtable) sections.get(currentSection);
                        if (currentTable == null) {
                            currentTable = new Hashtable();
                            sections.put(currentSection, currentTable);
                        }
                    }
                    break;

                default:
                    // indexOf searches the rest of the whole text, so an '=' found past contentEnd
                    // belongs to a later line and is rejected. Example: "w=240" gives key "w" and
                    // value "240", with no trimming.
                    int equalPos = line.indexOf("=", start);
                    if (equalPos >= 0 && equalPos < contentEnd) {
                        String key = line.substring(start, equalPos);
                        equalPos++;
                        String value = line.substring(equalPos, contentEnd);
                        currentTable.put(key, value);
                    }
                    break;
            }
        }
    }

    /**
     * Reads single bytes until end of stream, then decodes all of them at once, so a multi-byte
     * character is never split. Any exception leaves the result null.
     */
    private static String readUtf8(InputStream stream) {
        String result = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while (true) {
                int value = stream.read();
                if (value == -1) {
                    byte[] bytes = buffer.toByteArray();
                    result = new String(bytes, "UTF-8");
                    break;
                }
                buffer.write(value);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns null when either the section or the key is absent.
     */
    public final String get(String section, String key) {
        String result = null;
        Hashtable table = (Hashtable) sections.get(section);
        if (table != null) {
            result = (String) table.get(key);
        }
        return result;
    }

    /**
     * Each of "\n", "\r" and "\r\n" ends a line. After a break, one following '\n' is skipped, so
     * "\r\n" counts as a single break.
     */
    public final void load(InputStream stream) {
        String line = readUtf8(stream);
        int startIndex = 0;
        int length = line.length();

        int idx = 0;
        while (idx < length) {
            switch (line.charAt(idx)) {
                case '\n':
                case '\r':
                    parseLine(line, startIndex, idx);
                    startIndex = idx + 1;
                    if (startIndex < length && line.charAt(startIndex) == '\n') {
                        startIndex++;
                    }
                    idx = startIndex;
                    break;

                default:
                    idx++;
                    break;
            }
        }

        // A final unterminated line is parsed only if it has at least two characters, which
        // matches parseLine's minimum.
        if (startIndex < length - 1) {
            parseLine(line, startIndex, length);
        }
    }

    /**
     * A missing entry gives 0. Text that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public final int getInt(String section, String key) {
        int result = 0;

        String value = get(section, key);
        if (value != null) {
            result = Integer.valueOf(value).intValue();
        }
        return result;
    }

    /**
     * Parses base 16, so "ff" gives 255. A "0x" prefix is not accepted by Integer.valueOf.
     */
    public final int getHex(String section, String key) {
        int result = 0;

        String value = get(section, key);
        if (value != null) {
            result = Integer.valueOf(value, 16).intValue();
        }
        return result;
    }
}
