/*
 * Builds a 2-bit bitmap font file from a system font and the characters a game's sources and data
 * use. main collects printable ASCII plus every non-ASCII character found in .ini and .txt files
 * and in Java string and char literals. It then renders each character the font can display, marks
 * pixels as fill or outline, and packs four pixels per byte. Glyph records go into a buffer first,
 * because the header's glyph count is only known after the loop.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Makes the game's bitmap font /jy.png (BitmapFont's format, not a PNG) from a font the machine
 * has, for printable ASCII and every other character used by the game's string literals and data
 * files. Glyphs are 2 bits a pixel: 1 fill, 2 outline, so text reads on any background.
 * Run by hand: java MakeFont.java FONT_FILE HEIGHT OUTPUT SOURCE_DIR...
 * (for example /usr/share/fonts/truetype/wqy/wqy-microhei.ttc from Debian's fonts-wqy-microhei).
 */
public class MakeFont {
    /**
     * Java allows any number of u's in a unicode escape, so the pattern takes u+ and captures only
     * the four hex digits.
     */
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u+([0-9a-fA-F]{4})");
    /**
     * Group 1 is a string literal's body and group 2 a char literal's; escape sequences are kept
     * as typed, which adds only ASCII characters that are already in the set.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"|'((?:[^'\\\\\\n]|\\\\.))'");

    public static void main(String[] args) throws Exception {
        // Takes the first face, so a .ttc collection file also works.
        Font font = Font.createFonts(new File(args[0]))[0];
        int height = Integer.parseInt(args[1]);
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (int i = 3; i < args.length; i++) {
            try (Stream<Path> files = Files.walk(Path.of(args[i]))) {
                // A plain for loop over the stream, rather than forEach, lets the checked
                // IOException from readAllBytes propagate out of main.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String name = file.toString();
                    if (!name.endsWith(".java") && !name.endsWith(".ini") && !name.endsWith(".txt")) {
                        continue;
                    }
                    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    if (name.endsWith(".java")) {
                        // Java reads a unicode escape (backslash, u, four hex digits)
                        // anywhere in a source file as the character it names.
                        Matcher u = UNICODE_ESCAPE.matcher(text);
                        StringBuilder unescaped = new StringBuilder();
                        while (u.find()) {
                            // quoteReplacement stops a decoded '$' or backslash from being read as
                            // a group reference.
                            u.appendReplacement(unescaped, Matcher.quoteReplacement(
                                    String.valueOf((char) Integer.parseInt(u.group(1), 16))));
                        }
                        text = u.appendTail(unescaped).toString();
                        StringBuilder literals = new StringBuilder();
                        Matcher m = LITERAL.matcher(text);
                        while (m.find()) {
                            literals.append(m.group(1) != null ? m.group(1) : m.group(2));
                        }
                        // For .java files, only the literals' contents are scanned; .ini and .txt
                        // files are scanned whole.
                        text = literals.toString();
                    }
                    for (char c : text.toCharArray()) {
                        // Only BMP characters are kept, since each glyph stores a 16-bit code;
                        // surrogate halves are dropped.
                        if (c > 126 && !Character.isISOControl(c) && !Character.isSurrogate(c)) {
                            chars.add(c);
                        }
                    }
                }
            }
        }
        // Rendering 2 px smaller than the cell leaves a 1-pixel margin on each side for the
        // outline.
        font = font.deriveFont(Font.PLAIN, height - 2f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        for (char c : chars) {
            if (!font.canDisplay(c)) {
                continue;
            }
            // The glyph gets 2 extra columns for the outline. The cap of 2 * height keeps the
            // advance within one byte for heights up to 127.
            int advance = Math.min(2 * height, metrics.charWidth(c) + 2);
            BufferedImage image = new BufferedImage(advance, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            // Centres the font's line box in the inner rows. For example, with height 16, ascent
            // 14 and line height 18, the baseline is 1 + 14 - (18 - 14) / 2 = 13.
            g.drawString(String.valueOf(c), 1, 1 + metrics.getAscent() - (metrics.getHeight() - (height - 2)) / 2);
            g.dispose();
            int[] levels = new int[advance * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < advance; x++) {
                    // Text is drawn white on the image's black background, so a blue channel above
                    // 127 counts as fill.
                    if ((image.getRGB(x, y) & 0xff) > 127) {
                        levels[y * advance + x] = 1;
                    }
                }
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < advance; x++) {
                    // touchesFill only looks for level 1, so cells already set to 2 don't spread
                    // the outline further.
                    if (levels[y * advance + x] == 0 && touchesFill(levels, advance, height, x, y)) {
                        levels[y * advance + x] = 2;
                    }
                }
            }
            // Pixel i goes into byte i / 4, at bits 2 * (i % 4), starting from the low bits. A 10
            // x 16 glyph has 160 pixels and takes 41 bytes, one spare.
            byte[] packed = new byte[(advance * height >> 2) + 1];
            for (int i = 0; i < levels.length; i++) {
                packed[i >> 2] |= (byte) (levels[i] << ((i & 3) << 1));
            }
            // Each glyph record is: char code low byte, char code high byte, advance, then the
            // packed pixels.
            glyphs.write(c & 0xff);
            glyphs.write(c >> 8);
            glyphs.write(advance);
            glyphs.write(packed);
            count++;
        }
        out.write(count & 0xff);
        out.write(count >> 8);
        out.write(height);
        // The 2 is the number of bits per pixel.
        out.write(2);
        glyphs.writeTo(out);
        Files.write(Path.of(args[2]), out.toByteArray());
        System.out.println(count + " glyphs, " + out.size() + " bytes");
    }

    /**
     * Checks the 8 neighbouring cells and the cell itself, clipped at the glyph's edges.
     */
    private static boolean touchesFill(int[] levels, int width, int height, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < width && ny < height && levels[ny * width + nx] == 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
