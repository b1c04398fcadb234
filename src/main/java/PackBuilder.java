/*
 * Builds the game's data from pack/pack.txt (its format is described at the top of that file):
 * ts2s.zip with the seven banks of entry 290 in AssetBanks.initialize's order, through
 * PackWriter, and a short silent au/NAME for every sound line, into the code base folder (first
 * argument); and the loader's class-path images cslogo.gif and jp.gif into the folder given second.
 * Images are flat placeholders; font sheets are drawn with a standard AWT font.
 * Usage: java PackBuilder target/codebase target/classes/res
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class PackBuilder {

    /** One widget line of a tile, with its children. */
    static class Node {
        /**
         * flags starts at 3, and hidden or nohit clear its 1 or 2 bit. item -1 means none. rect
         * and text stay -1 when unset and are written as they are. node sets argb to opaque black.
         */
        int id, kind, x, y, w, h, flags = 3, item = -1, image, rect = -1, flags3, argb, font, text = -1, align;
        /**
         * rep copies of the node are written, each shifted by dx, dy more than the one before.
         */
        int rep = 1, dx, dy;
        List<Node> children = new ArrayList<>();
    }

    /**
     * A kind's position in this list is the kind code written for it.
     */
    static final List<String> KINDS = List.of("Widget", "Sprite", "Tint", "Label", "Button", "Dialog");
    /**
     * Every write helper appends here; banks swaps in a second stream while the fonts are written.
     */
    static ByteArrayOutputStream out = new ByteArrayOutputStream();
    static TreeMap<Integer, String> strings = new TreeMap<>();
    static TreeMap<Integer, BufferedImage> images = new TreeMap<>();
    static TreeMap<Integer, String[]> copies = new TreeMap<>();
    static TreeMap<Integer, int[]> rects = new TreeMap<>();
    static TreeMap<Integer, String[]> fonts = new TreeMap<>();
    static TreeMap<Integer, Node> tiles = new TreeMap<>();
    static TreeMap<Integer, List<String>> maps = new TreeMap<>();
    static TreeMap<Integer, List<int[]>> models = new TreeMap<>();
    static List<String> sounds = new ArrayList<>();
    /**
     * Ids given to quoted texts in tile lines, counting up from 163 in the order those lines
     * appear.
     */
    static int nextString = 163;

    public static void main(String[] args) throws IOException {
        List<String[]> rectLines = new ArrayList<>();
        List<Node> open = new ArrayList<>();
        List<String> track = null;
        for (String line : Files.readAllLines(new File("pack/pack.txt").toPath())) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] t = line.trim().split(" +");
            // Each level of indent is two spaces. An indented line belongs to the open map if
            // there is one, and otherwise to the open tile.
            int depth = (line.length() - line.stripLeading().length()) / 2;
            if (depth > 0 && track != null) {
                track.add(line.trim());
                continue;
            } else if (depth > 0) {
                // The node goes under the last open node one level up, and deeper open nodes are
                // dropped. Indent can therefore go back any number of levels, but forward only
                // one.
                Node node = node(line.trim());
                open.get(depth - 1).children.add(node);
                open.subList(depth, open.size()).clear();
                open.add(node);
            } else if (t[0].equals("sound")) {
                // Everything after "sound " is the file name written under au.
                sounds.add(line.substring(6));
            } else if (t[0].equals("string")) {
                // The text starts after the space that follows the id; a literal \n becomes a
                // newline.
                strings.put(Integer.parseInt(t[1]), line.substring(line.indexOf(' ', 7) + 1).replace("\\n", "\n"));
            } else if (t[0].equals("font")) {
                fonts.put(Integer.parseInt(t[1]), t);
            } else if (t[0].equals("image") && t[2].startsWith("copy=")) {
                copies.put(Integer.parseInt(t[1]), t);
            } else if (t[0].equals("image")) {
                // A glyphs image gets a 1 by 1 picture, which font replaces with its drawn sheet
                // when that font's image is this id.
                String[] size = t[2].equals("glyphs") ? new String[] {"1", "1"} : t[2].split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB);
                fill(image, t.length > 3 ? color(t[3]) : 0, 0, 0, image.getWidth(), image.getHeight());
                images.put(Integer.parseInt(t[1]), image);
            } else if (t[0].equals("rect")) {
                rects.put(Integer.parseInt(t[1]), new int[] {num(t[2]), num(t[3]), num(t[4]), num(t[5])});
                rectLines.add(t);
            } else if (t[0].equals("tile")) {
                open.clear();
                // The kind, plus the rest of the line after the third token, becomes a root node
                // with id 0: "tile 4 Dialog 0 0 640 480" parses as "Dialog - 0 0 640 480".
                open.add(node(t[2] + " - " + line.trim().split(" +", 4)[3]));
                tiles.put(Integer.parseInt(t[1]), open.get(0));
            } else if (t[0].equals("map")) {
                // A map line opens a track list. continue skips the reset at the end of the loop,
                // so the indented lines that follow are added to this list.
                maps.put(Integer.parseInt(t[1]), track = new ArrayList<>());
                continue;
            } else if (t[0].equals("model")) {
                // Items start after the space that follows the id.
                models.put(Integer.parseInt(t[1]), items(line.substring(line.indexOf(' ', 6) + 1)));
            } else if (t[0].equals("models")) {
                // Ids or inclusive ranges, separated by commas. Each id gets one command item with
                // that same id: "5-7,9" gives ids 5, 6, 7 and 9.
                for (String range : t[1].split(",")) {
                    String[] ends = range.split("-");
                    for (int k = num(ends[0]); k <= num(ends[ends.length - 1]); k++) {
                        models.put(k, items("command " + k));
                    }
                }
            } else {
                throw new IOException("pack.txt: " + line);
            }
            // Any line other than a map line or a track line closes the open track.
            track = null;
        }
        // Rect fills are drawn only after every line is read, so the image they name may be
        // declared later. t[6] is a one-character prefix followed by an image id, and t[7] is the
        // fill colour.
        for (String[] t : rectLines) {
            if (t.length > 7 && images.containsKey(num(t[6].substring(1)))) {
                fill(images.get(num(t[6].substring(1))), color(t[7]), num(t[2]), num(t[3]), num(t[4]), num(t[5]));
            }
        }

        File base = new File(args[0]);
        new File(base, "au").mkdirs();
        File res = new File(args[1]);
        res.mkdirs();
        // The whole data set is the single pack entry with id 290.
        Files.write(new File(base, "ts2s.zip").toPath(), PackWriter.write(new int[] {290}, new byte[][] {banks()}));
        for (String name : sounds) {
            // 1600 zero bytes are 800 frames of 16-bit mono, a tenth of a second of silence at
            // 8000 Hz.
            AudioFormat format = new AudioFormat(8000f, 16, 1, true, true);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800),
                    AudioFileFormat.Type.AU, new File(base, "au/" + name));
        }
        writeGif(new File(res, "cslogo.gif"), 192, 64, 0xff406080);
        writeGif(new File(res, "jp.gif"), 32, 20, 0xffffffff);
    }

    /** The seven banks, each holding ids 0 to the highest one written, placeholders for the rest. */
    static byte[] banks() throws IOException {
        // strings
        writeShort(strings.lastKey() + 1);
        // Each string is a length short followed by its ISO-8859-1 bytes; ids with no string line
        // are written as empty strings.
        for (int i = 0; i <= strings.lastKey(); i++) {
            byte[] bytes = strings.getOrDefault(i, "").getBytes("ISO-8859-1");
            writeShort(bytes.length);
            out.write(bytes);
        }
        // fonts draw their sheets before the images are written
        ByteArrayOutputStream fontBank = new ByteArrayOutputStream();
        // font adds each sheet to images, so the font bank is built first, in a separate stream.
        // It is appended only after the rects, which keeps the bank order.
        ByteArrayOutputStream banks = out;
        out = fontBank;
        writeShort(fonts.lastKey() + 1);
        for (int i = 0; i <= fonts.lastKey(); i++) {
            font(fonts.get(i));
        }
        out = banks;
        // images
        int last = Math.max(images.lastKey(), copies.lastKey());
        writeShort(last + 1);
        for (int i = 0; i <= last; i++) {
            String[] copy = copies.get(i);
            if (copy != null) {
                // A copy record is the source image id from copy=N, then the floats listed after
                // the two-character prefix of the fourth token.
                writeShort(num(copy[2].substring(5)));
                for (String value : copy[3].substring(2).split(",")) {
                    writeInt(Float.floatToIntBits(Float.parseFloat(value)));
                }
            } else {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(images.getOrDefault(i, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), "png", png);
                // -1 marks an embedded PNG, followed by its byte length; ids with no image get a 1
                // by 1 transparent PNG.
                writeShort(-1);
                writeInt(png.size());
                png.writeTo(out);
            }
        }
        // rects
        writeShort(rects.lastKey() + 1);
        for (int i = 0; i <= rects.lastKey(); i++) {
            for (int v : rects.getOrDefault(i, new int[] {0, 0, 1, 1})) {
                writeShort(v);
            }
        }
        fontBank.writeTo(out);
        // tiles
        writeShort(tiles.lastKey() + 1);
        for (int i = 0; i <= tiles.lastKey(); i++) {
            Node node = tiles.get(i);
            // A missing tile is written as an empty 1 by 1 Widget.
            if (node == null) {
                node = new Node();
                node.w = node.h = 1;
            }
            tile(node, 0, 0);
        }
        // maps: TILE[@ANCHOR] FRAME:X,Y,ALPHA[/eE][/sS][/vM][/drop] ...
        writeShort(maps.lastKey() + 1);
        for (int i = 0; i <= maps.lastKey(); i++) {
            List<String> tracks = maps.getOrDefault(i, new ArrayList<>());
            writeShort(tracks.size());
            for (String line : tracks) {
                String[] t = line.split(" +");
                // Appending @0 supplies the default anchor: "5" becomes "5@0", giving anchor 0,
                // while "5@2" becomes "5@2@0" and the anchor is 2.
                String[] tile = (t[0] + "@0").split("@");
                writeShort(num(tile[0]));
                out.write(num(tile[1]));
                writeShort(t.length - 1);
                for (int k = 1; k < t.length; k++) {
                    String[] parts = t[k].split("/");
                    // FRAME:X,Y,ALPHA splits into four values, each written as a short.
                    String[] key = parts[0].split("[:,]");
                    int easing = 1, visibility = 1, event = -1;
                    float scale = Float.NaN;
                    for (int p = 1; p < parts.length; p++) {
                        char c = parts[p].charAt(0);
                        // Only the whole word drop is allowed; any other part starting with d is
                        // rejected like an unknown one.
                        if (parts[p].equals("drop")) visibility = 0;
                        else if (c == 'e') easing = num(parts[p].substring(1));
                        else if (c == 'v') event = num(parts[p].substring(1));
                        else if (c == 's') scale = Float.parseFloat(parts[p].substring(1));
                        else throw new IOException("map " + i + ": " + t[k]);
                    }
                    for (String v : key) {
                        writeShort(num(v));
                    }
                    out.write(easing);
                    // Flag byte: bit 0 is visibility, 128 means an event byte follows and 64 means
                    // a scale float follows. scale == scale is false only for NaN, the unset
                    // value. "/e2/v7" writes easing 2, then 129 and 7.
                    out.write(visibility | (event >= 0 ? 128 : 0) | (scale == scale ? 64 : 0));
                    if (event >= 0) out.write(event);
                    if (scale == scale) writeInt(Float.floatToIntBits(scale));
                }
            }
        }
        // models: type 1 PlayAction (short map id), type 4096 CommandAction (short command)
        writeShort(models.lastKey() + 1);
        for (int i = 0; i <= models.lastKey(); i++) {
            List<int[]> list = models.getOrDefault(i, new ArrayList<>());
            writeShort(list.size());
            for (int[] item : list) {
                // Each item is its type, 1 or 4096, followed by its map or command id.
                writeShort(item[0]);
                writeShort(item[1]);
            }
        }
        return out.toByteArray();
    }

    /** Parses KIND CID X Y W H [attrs]; a quoted text becomes a new string. */
    static Node node(String line) {
        Node node = new Node();
        // The text between the first and last quote is taken out before splitting, so it may hold
        // spaces; empty quotes leave text at -1.
        if (line.indexOf('"') >= 0) {
            String text = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).replace("\\n", "\n");
            if (!text.isEmpty()) {
                strings.put(node.text = nextString++, text);
            }
            line = line.substring(0, line.indexOf('"')).trim();
        }
        String[] t = line.split(" +");
        // Kind, id (- for 0), x, y, w and h are required positional tokens; the rest are
        // attributes.
        if ((node.kind = KINDS.indexOf(t[0])) < 0) throw new IllegalArgumentException("tile kind: " + line);
        node.id = t[1].equals("-") ? 0 : num(t[1]);
        node.x = num(t[2]);
        node.y = num(t[3]);
        node.w = num(t[4]);
        node.h = num(t[5]);
        node.argb = 0xff000000;
        for (int i = 6; i < t.length; i++) {
            String[] a = t[i].split("=");
            switch (a[0]) {
                case "i": node.image = num(a[1]); break;
                case "r": node.rect = num(a[1]); break;
                case "tile": node.flags3 |= 1; break;
                case "fx": node.flags3 |= 2; break;
                case "fy": node.flags3 |= 4; break;
                // a=N replaces only the alpha byte and #RRGGBB only the colour bits, so the two
                // can come in either order.
                case "a": node.argb = node.argb & 0xffffff | num(a[1]) << 24; break;
                case "f": node.font = num(a[1]); break;
                case "al": node.align = num(a[1]); break;
                case "str": node.text = num(a[1]); break;
                case "item": node.item = num(a[1]); break;
                case "hidden": node.flags &= ~1; break;
                case "nohit": node.flags &= ~2; break;
                case "rep":
                    String[] r = a[1].split(",");
                    node.rep = num(r[0]);
                    node.dx = num(r[1]);
                    node.dy = num(r[2]);
                    break;
                default:
                    // Any other token is accepted only as a colour starting with #.
                    if (!a[0].startsWith("#")) throw new IllegalArgumentException("tile attribute: " + t[i]);
                    node.argb = node.argb & 0xff000000 | color(a[0]) & 0xffffff;
            }
        }
        return node;
    }

    /** Writes the node (TileBank's layout), moved by dx, dy, with its children and their copies. */
    static void tile(Node node, int dx, int dy) {
        writeShort(node.id);
        out.write(node.kind);
        writeShort(node.x + dx);
        writeShort(node.y + dy);
        writeShort(node.w);
        writeShort(node.h);
        writeShort(node.flags);
        writeShort(node.item);
        // A flag short follows the item: 1 when an item is set, otherwise 0.
        writeShort(node.item >= 0 ? 1 : 0);
        if (node.kind == 1) {
            writeShort(node.image);
            writeShort(node.rect);
            out.write(node.flags3);
            // Every Sprite carries two floats of 1.0 after its flags byte.
            writeInt(Float.floatToIntBits(1f));
            writeInt(Float.floatToIntBits(1f));
        } else if (node.kind == 2) {
            writeInt(node.argb);
        } else if (node.kind == 3) {
            writeShort(node.font);
            writeShort(node.text);
            out.write(node.align);
        }
        // The child count includes every repeat, so it matches the number of records written
        // below.
        int count = 0;
        for (Node child : node.children) {
            count += child.rep;
        }
        writeShort(count);
        for (Node child : node.children) {
            for (int k = 0; k < child.rep; k++) {
                // rep 3 with dx 10 writes the child at x, x + 10 and x + 20; the child's own
                // children are not shifted.
                tile(child, k * child.dx, k * child.dy);
            }
        }
    }

    /** Draws chars 32..126 on the font's sheet and writes its FontTable record. */
    static void font(String[] t) {
        // color -1 is opaque white and outline 0 means no outline. Any other outline colour adds a
        // 1 pixel pad around each glyph.
        int image = 0, size = 12, line = 0, style = java.awt.Font.PLAIN, color = -1, outline = 0;
        for (int i = 2; i < t.length; i++) {
            String[] a = t[i].split("=");
            if (a[0].equals("image")) image = num(a[1]);
            else if (a[0].equals("size")) size = num(a[1]);
            else if (a[0].equals("line")) line = num(a[1]);
            else if (a[0].equals("bold")) style = java.awt.Font.BOLD;
            else if (a[0].equals("color")) color = color(a[1]);
            else if (a[0].equals("outline")) outline = color(a[1]);
        }
        java.awt.Font awtFont = new java.awt.Font("SansSerif", style, size);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);
        int pad = outline != 0 ? 1 : 0;
        int height = metrics.getAscent() + metrics.getDescent() + 2 * pad;
        // lay the glyph cells out in rows of at most 256 pixels
        int[][] cells = new int[95][];
        int x = 0, y = 0;
        // A glyph wraps to a new row when it would pass x 256, so the sheet is 256 wide and only
        // as tall as the rows used.
        for (int c = 0; c < 95; c++) {
            int width = metrics.charWidth((char) (c + 32)) + 2 * pad;
            if (x + width > 256) {
                x = 0;
                y += height;
            }
            cells[c] = new int[] {x, y, width};
            x += width;
        }
        BufferedImage sheet = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(awtFont);
        g.setStroke(new BasicStroke(1));
        writeShort(image);
        writeShort(height);
        writeShort(line);
        writeShort(32);
        writeShort(95);
        for (int c = 0; c < 95; c++) {
            String s = String.valueOf((char) (c + 32));
            int gx = cells[c][0] + pad, gy = cells[c][1] + pad + metrics.getAscent();
            if (pad > 0) {
                g.setColor(new Color(outline, true));
                // The outline is the glyph drawn at all nine offsets from -1 to 1; the glyph
                // itself then goes on top in color.
                for (int d = 0; d < 9; d++) {
                    g.drawString(s, gx + d % 3 - 1, gy + d / 3 - 1);
                }
            }
            g.setColor(new Color(color, true));
            g.drawString(s, gx, gy);
            // Per glyph: the cell's x, y and padded width, the row height, then -pad, 0 and the
            // unpadded character width.
            writeShort(cells[c][0]);
            writeShort(cells[c][1]);
            writeShort(cells[c][2]);
            writeShort(height);
            writeShort(-pad);
            writeShort(0);
            writeShort(metrics.charWidth(s.charAt(0)));
        }
        g.dispose();
        // The sheet replaces any image already stored under this id.
        images.put(image, sheet);
    }

    /** ITEM; ITEM...: command N (type 4096) or map N (type 1). */
    static List<int[]> items(String text) {
        List<int[]> list = new ArrayList<>();
        for (String item : text.split(";")) {
            String[] t = item.trim().split(" +");
            // "map N" gives type 1; any other first word gives type 4096.
            list.add(new int[] {t[0].equals("map") ? 1 : 4096, num(t[1])});
        }
        return list;
    }

    static void fill(BufferedImage image, int argb, int x, int y, int w, int h) {
        // The bounds are clamped to the image, so a fill reaching past its edges is cut off there.
        for (int j = Math.max(y, 0); j < Math.min(y + h, image.getHeight()); j++) {
            for (int i = Math.max(x, 0); i < Math.min(x + w, image.getWidth()); i++) {
                image.setRGB(i, j, argb);
            }
        }
    }

    static void writeGif(File file, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(image, rgb, 0, 0, w, h);
        ImageIO.write(image, "gif", file);
    }

    /** #RRGGBB or #RRGGBBAA as ARGB. */
    static int color(String hex) {
        long v = Long.parseLong(hex.substring(1), 16);
        // An 8-digit colour has its alpha last, and it is moved to the top byte: #ff000080 gives
        // 0x80ff0000. A 6-digit colour is made opaque.
        return hex.length() == 9 ? (int) (v >>> 8 | (v & 255) << 24) : (int) v | 0xff000000;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static void writeShort(int v) {
        // Low byte first, so -1 is written as ff ff, and bits above 16 are dropped.
        out.write(v);
        out.write(v >> 8);
    }

    static void writeInt(int v) {
        // Two shorts, low half first, so the int is little-endian.
        writeShort(v);
        writeShort(v >> 16);
    }
}
