import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Writes every resource file the game loads (byte layouts: data.md) under src/main/resources:
 * placeholder art (one flat colour a picture), animation sets, the small world and its story.
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    static final String RES = "src/main/resources/";

    /**
     * maps() must run before scripts(), which reads marks of m3, m5 and m6. animations() runs
     * after pictures() and tileSheets(), so its placeholder pass skips their files.
     */
    public static void main(String[] args) throws IOException {
        sineTable();
        cellTable();
        helpText();
        music();
        pictures();
        tileSheets();
        animations();
        maps();
        scripts();
    }

    // ---- bytes and files ----

    /** Big-endian byte builder, as read by DataInputStream. */
    static class Bin {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits.
         */
        Bin b(int v) { o.write(v); return this; }
        /**
         * Only the low 16 bits are kept: -1 is written as 0xffff, so signed shorts read back as
         * written.
         */
        Bin s(int v) { return b(v >> 8).b(v); }
        Bin i(int v) { return s(v >> 16).s(v); }
        Bin add(byte[] d) { o.write(d, 0, d.length); return this; }
        int size() { return o.size(); }
        byte[] get() { return o.toByteArray(); }
    }

    /**
     * Creates missing directories and overwrites an existing file.
     */
    static void save(String path, byte[] data) throws IOException {
        Path p = Paths.get(RES + path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** A file of records: short count, int offsets from the end of the table, int length + body each. */
    static byte[] table(List<byte[]> records) {
        // The count is a short: more than 65535 records would wrap.
        Bin b = new Bin().s(records.size());
        int off = 0;
        for (byte[] r : records) {
            b.i(off);
            // Each record takes a 4-byte length plus its body, so lengths 10 and 5 give offsets 0
            // and 14.
            off += 4 + r.length;
        }
        for (byte[] r : records) b.i(r.length).add(r);
        return b.get();
    }

    // ---- small tables ----

    /** jm.dat: sin(0..89 degrees) * 65536, unsigned shorts. */
    static void sineTable() throws IOException {
        Bin b = new Bin();
        // Stopping at 89 keeps every value in an unsigned short: sin 89° gives 65526, while 90°
        // would need 65536.
        for (int i = 0; i < 90; i++) b.s((int) Math.round(Math.sin(Math.toRadians(i)) * 65536));
        save("res/date/jm.dat", b.get());
    }

    /** table.bin: 24 rows of 48, the cell-pick table of one 48x24 block (data.md 2.2). */
    static void cellTable() throws IOException {
        Bin b = new Bin();
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 48; x++) {
                // d is a diamond distance with y counted twice: d <= 24 is inside the block's
                // 48x24 diamond, and d <= 12 inside its half-size core.
                int dx = x - 24, dy = y - 12, d = Math.abs(dx) + 2 * Math.abs(dy);
                int quad = dx >= 0 ? (dy <= 0 ? 0 : 1) : (dy >= 0 ? 2 : 3);
                // The core gives 8, the rest of the diamond 4..7 by quadrant, and the corners
                // outside it 0..3. Pixel (0, 0) has d 48 and gives 3; the centre (24, 12) gives 8.
                b.b(d > 24 ? (dx >= 0 ? (dy < 0 ? 0 : 1) : (dy >= 0 ? 2 : 3)) : d <= 12 ? 8 : 4 + quad);
            }
        save("res/date/table.bin", b.get());
    }

    /** t.dat: the help page ('^' breaks a line, '_' indents it). */
    static void helpText() throws IOException {
        String t = "_Walk with the arrow keys.^_5 strikes; three quick^strikes make a combo.^"
                + "_# switches sword and magic^once magic is learned.^_Walk into chests, potions^"
                + "and doors to use them.^_Hold a direction against a^box to push it.^"
                + "_Left soft key: menu.^_Right soft key: pause.";
        // A short character count, then each char as a 16-bit unit; this is not writeUTF's format.
        Bin b = new Bin().s(t.length());
        for (char c : t.toCharArray()) b.s(c);
        save("res/date/t.dat", b.get());
    }

    /** 0..4.dot: the smallest MIDI file, an empty track. */
    static void music() throws IOException {
        // The header chunk of length 6 gives format 0, one track and 96 ticks per quarter note.
        // The track holds only delta 0 and the end-of-track event FF 2F 00.
        byte[] smf = new Bin().i(0x4d546864).i(6).s(0).s(1).s(96).i(0x4d54726b).i(4).i(0x00ff2f00).get();
        for (int i = 0; i < 5; i++) save("res/date/" + i + ".dot", smf);
    }

    // ---- PNG ----

    interface Pix { int at(int x, int y); }

    /**
     * The fixed 8-byte PNG signature.
     */
    static final byte[] SIG = {-119, 80, 78, 71, 13, 10, 26, 10};

    static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        // The CRC covers type and data, not the length.
        crc.update(type.getBytes());
        crc.update(data);
        return new Bin().i(data.length).add(type.getBytes()).add(data).i((int) crc.getValue()).get();
    }

    static byte[] plte(int[] pal) {
        Bin d = new Bin();
        for (int c : pal) d.b(c >> 16).b(c >> 8).b(c);
        return chunk("PLTE", d.get());
    }

    /** An 8-bit indexed PNG; PLTE follows IHDR, so it starts at byte 33. */
    static byte[] png(int w, int h, int[] pal, Pix f) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib stream IDAT needs. Closing it in the try finishes
        // the stream before raw is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                // Filter type 0 (none) starts every scanline.
                z.write(0);
                // Each value is a palette index and must be below the palette size; only its low
                // byte is written.
                for (int x = 0; x < w; x++) z.write(f.at(x, y));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // IHDR holds width, height, bit depth 8 and colour type 3 (palette), then default
        // compression and filter and no interlace. The 25-byte IHDR chunk puts PLTE at 8 + 25 =
        // 33.
        return new Bin().add(SIG).add(chunk("IHDR", new Bin().i(w).i(h).b(8).b(3).b(0).b(0).b(0).get()))
                .add(plte(pal)).add(chunk("IDAT", raw.toByteArray())).add(chunk("IEND", new byte[0])).get();
    }

    /** One flat colour with a darker 1-px border. */
    static byte[] plain(int w, int h, int rgb) {
        // Index 1 only on the outer pixels, so the picture needs two palette entries.
        return png(w, h, new int[] {rgb, dark(rgb)}, (x, y) -> x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
    }

    /** p<n>.dat: kind 0 (one palette) or kind 1 (one PLTE row per frame, patched in at byte 33). */
    static final boolean[] written = new boolean[73];

    static void pfile(int n, int w, int h, int[][] pals, Pix f) throws IOException {
        // The PNG itself carries palette 0; the other rows only replace it.
        byte[] png = png(w, h, pals[0], f);
        Bin b = new Bin();
        if (pals.length == 1) {
            // Kind 0 stores the PNG without its 8-byte signature and its 12-byte IEND chunk, hence
            // png.length - 20.
            b.b(0).i(png.length - 20).add(Arrays.copyOfRange(png, 8, png.length - 12));
        } else {
            // A PLTE chunk is 4 bytes of length, 4 of type, 3 per colour and 4 of CRC; a 12-colour
            // tile palette gives 48.
            int row = 12 + 3 * pals[0].length;
            // The length counts the three header shorts (6 bytes), every PLTE row and the PNG: 5
            // rows of 48 give 246 plus the PNG. All rows must have the same colour count, which
            // frames() keeps by cloning. 33 is where a row replaces the PNG's own PLTE.
            b.b(1).i(6 + pals.length * row + png.length).s(pals.length).s(row).s(33);
            for (int[] p : pals) b.add(plte(p));
            b.add(png);
        }
        save("res/date/p" + n + ".dat", b.get());
        written[n] = true;
    }

    // ---- colours ----

    static int hsv(double h, double s, double v) {
        // Wraps any hue, negative too, into [0, 1) before picking one of six sectors: -0.25
        // becomes 0.75, sector 4.
        h = (h % 1 + 1) % 1 * 6;
        int i = (int) h;
        double f = h - i, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        double[] c = new double[][] {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}}[i];
        // Channels stay within 0..255 only while s and v are in 0..1; they are truncated, not
        // rounded.
        return (int) (c[0] * 255) << 16 | (int) (c[1] * 255) << 8 | (int) (c[2] * 255);
    }

    static int mix(int c, int d, double t) {
        int r = 0;
        for (int sh = 0; sh <= 16; sh += 8)
            r |= (int) (((c >> sh) & 255) * (1 - t) + ((d >> sh) & 255) * t) << sh;
        return r;
    }

    static int dark(int c) { return mix(c, 0, 0.45); }

    /** Five palette frames: kind "fade" whitens step by step (snow); else each frame is tinted. */
    static int[][] frames(int[] pal, boolean fade) {
        // tint[0] is never used, because frame 0 keeps the palette as it is.
        int[] tint = {0, 0xff4040, 0xffe040, 0x40ff80, 0x4080ff};
        int[][] r = new int[5][];
        for (int f = 0; f < 5; f++) {
            r[f] = pal.clone();
            for (int i = 0; i < pal.length; i++)
                r[f][i] = fade ? mix(pal[i], 0xffffff, f * 0.17) : f == 0 ? pal[i] : mix(pal[i], tint[f], 0.45);
        }
        return r;
    }

    // ---- plain pictures ----

    static void pictures() throws IOException {
        save("sp/gameLogo.png", plain(120, 40, 0xc08020));
        save("sp/sp0.png", plain(176, 120, 0x203860));
        for (int i = 1; i <= 8; i++) save("sp/sp" + i + ".png", plain(24, 32, hsv(i / 8.0, 0.6, 0.85)));
        save("res/date/cover.png", plain(240, 320, 0x402818));
        save("res/moregame.png", plain(200, 120, 0x285040));
        // Both entries are one colour and every pixel is 0, so the bar is solid; a single palette
        // makes it kind 0.
        pfile(9, 140, 16, new int[][] {{0x3070ff, 0x3070ff}}, (x, y) -> 0); // magic recharge bar
        pfile(10, 60, 6, new int[][] {{0xe02020, 0xe02020}}, (x, y) -> 0); // HP bar
    }

    /**
     * p69/p70/p71: tile sheets of 72 ground tiles, 24x12, 12 to a row. A tile is cut by one
     * diagonal of the cell diamonds into two halves, each the look of the cell it belongs to:
     * tile t = side*36 + a*6 + b (side 0: "/" cut, a above-left; side 1: "\" cut, a above-right).
     */
    static final int[] LOOK = {0x000000, 0x5a8a4a, 0x141c38, 0x6e6258, 0x4a80a8, 0x48683c};

    static void tileSheets() throws IOException {
        // Entries 0..5 are the looks and 6..11 their dark versions for the cut line.
        int[] pal = new int[12];
        for (int i = 0; i < 6; i++) {
            pal[i] = LOOK[i];
            pal[6 + i] = dark(LOOK[i]);
        }
        Pix sheet = (x, y) -> {
            // Tile t sits at column t%12, row t/12: pixel (30, 15) is in tile 13, with a 2 and b
            // 1, a "/" tile.
            int t = x / 24 + y / 12 * 12, px = x % 24, py = y % 12, a = t / 6 % 6, b = t % 6;
            boolean slash = t < 36, first = slash ? px + 2 * py < 24 : px > 2 * py;
            // Pixels within 1 of the cut take the dark entry (+6).
            int line = slash ? Math.abs(px + 2 * py - 23) : Math.abs(px - 2 * py);
            return (first ? a : b) + (line <= 1 ? 6 : 0);
        };
        for (int n = 69; n <= 71; n++) {
            int[] p = pal.clone();
            // Sheet 69 keeps the colours; 70 and 71 move 30% toward brown and blue. Each gets five
            // fade frames, so all three are kind 1.
            for (int i = 0; i < 12; i++) p[i] = n == 69 ? pal[i] : mix(pal[i], n == 70 ? 0x804020 : 0x404080, 0.3);
            pfile(n, 288, 72, frames(p, true), sheet);
        }
    }

    // ---- animation sets (a.dat) ----

    // Frame sizes: {w, h, dx, dy}, drawn with the anchor (object position, a cell centre) at -dx,-dy.
    static final int[] CHAR = {20, 36, -10, -32}, ENEMY = {24, 24, -12, -20}, BIG = {56, 52, -28, -46},
            BOX = {28, 22, -14, -16}, DOOR = {30, 40, -15, -34}, PLATE = {28, 10, -14, -5},
            WIDE = {40, 12, -20, -6}, ITEM = {14, 16, -7, -14}, FX = {16, 16, -8, -8}, PROP = {22, 36, -11, -30},
            ROLL = {24, 16, -12, -12}, SMALL = {10, 10, -5, -10};
    /** Size of the sets 0..58 (null: a UI set built by uiSet). */
    static final int[][] SIZE = {FX, null, null, null, BIG, FX, FX, null, null, FX, FX, FX,
        CHAR, CHAR, CHAR, CHAR, ENEMY, ENEMY, ENEMY, ENEMY, CHAR, BIG, CHAR, FX, FX, FX,
        PLATE, PLATE, BOX, BOX, BOX, BOX, BOX, DOOR, DOOR, DOOR, DOOR, DOOR, ROLL,
        PLATE, PLATE, PLATE, WIDE, ITEM, BOX, null, null, PROP, PROP, PROP, PROP, PROP, PROP, PROP, PROP,
        FX, PROP, PROP, null};
    /** Sets drawn from images the code swaps or fades: set → image. Other sets get a free image each. */
    static final int[][] SPECIAL_IMAGE = {{12, 60}, {17, 28}, {20, 25}, {21, 26}, {47, 43}, {48, 44},
        {49, 45}, {50, 47}, {52, 51}};
    static final int[] FADED = {43, 44, 45, 47, 51};
    /** Paths drawn small (bolts, orbs, meteors, proxies): {set, first, last}. */
    static final int[][] SMALL_PATHS = {{12, 23, 26}, {18, 5, 6}, {19, 8, 9}, {20, 10, 19}, {21, 10, 16}};
    /** Paths the code waits on, longer than one step: {set, path, steps}. */
    static final int[][] LONG = {{12, 6, 4}, {12, 16, 4}, {12, 7, 4}, {12, 17, 4}, {12, 8, 3}, {12, 18, 3},
        {4, 1, 4}, {21, 8, 3}, {21, 10, 3}, {21, 16, 3}, {22, 0, 3}, {22, 1, 3}, {23, 0, 2}, {24, 0, 3}, {25, 0, 4}};

    /** A set: frames {w,h,dx,dy[, push x,y,w,h[, hurt x,y,w,h]]}, 32 paths (frame lists). */
    static class Sprite {
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();
        final int[][] paths = new int[32][];

        Sprite frame(int rgb, int... f) {
            frames.add(f);
            colours.add(rgb);
            return this;
        }

        /** Every path p not set yet: frame rule(p), one step. */
        void fill(java.util.function.IntUnaryOperator rule) {
            for (int p = 0; p < 32; p++) if (paths[p] == null) path(p, rule.applyAsInt(p));
        }

        Sprite path(int p, int... f) {
            paths[p] = f;
            return this;
        }

        /** The image: frames side by side, each its own colour with a dark border. */
        void image(int n, boolean fade) throws IOException {
            int w = 0, h = 0;
            // Entry 0 is the background below shorter frames. Frame k uses 1+2k (fill) and 2+2k
            // (border), so 256 entries hold at most 127 frames.
            int[] pal = new int[1 + 2 * frames.size()];
            for (int k = 0; k < frames.size(); k++) {
                w += frames.get(k)[0];
                h = Math.max(h, frames.get(k)[1]);
                pal[1 + 2 * k] = colours.get(k);
                pal[2 + 2 * k] = dark(colours.get(k));
            }
            Pix f = (x, y) -> {
                int k = 0;
                while (x >= frames.get(k)[0]) x -= frames.get(k++)[0];
                int fw = frames.get(k)[0], fh = frames.get(k)[1];
                return y >= fh ? 0 : x == 0 || y == 0 || x == fw - 1 || y == fh - 1 ? 2 + 2 * k : 1 + 2 * k;
            };
            // Images 25, 26 and 28 get the five tint frames, FADED images the five fade frames;
            // the rest get one palette.
            boolean framed = n == 25 || n == 26 || n == 28 || fade;
            pfile(n, w, h, framed ? frames(pal, fade) : new int[][] {pal}, f);
        }

        byte[] body(int image) {
            Bin b = new Bin().s(frames.size());
            int x = 0;
            for (int[] f : frames) {
                // Frames lie side by side at y 0 in the order added, so frame k starts at the sum
                // of earlier widths.
                b.s(image).s(x).s(0).s(f[0]).s(f[1]);
                x += f[0];
            }
            b.s(frames.size());
            for (int k = 0; k < frames.size(); k++) {
                int[] f = frames.get(k);
                // One piece per frame, drawing part k at offset dx, dy.
                b.s(1).s(k).s(f[2]).s(f[3]).s(0);
                for (int at = 4; at <= 8; at += 4) {
                    // A flag 1 and the box when the frame array holds it, else a single 0: push
                    // from index 4, then hurt from index 8.
                    if (f.length > at) b.s(1).s(f[at]).s(f[at + 1]).s(f[at + 2]).s(f[at + 3]);
                    else b.s(0);
                }
                b.s(0);
            }
            b.s(32).b(1);
            for (int p = 0; p < 32; p++) {
                // Every path must be set by now, or this throws NullPointerException; each builder
                // here calls fill().
                b.s(paths[p].length);
                for (int f : paths[p]) b.s(f);
                // Steps of multi-step paths last 2 ticks, single steps 1.
                for (int f : paths[p]) b.b(paths[p].length > 1 ? 2 : 1); // ticks a step
            }
            return b.get();
        }
    }

    /** Frame k of set s: one hue per set, lighter per frame. */
    static int colour(int s, int k) { return hsv(s * 0.618 + k * 0.07, 0.55, 0.5 + 0.12 * (k % 4)); }

    /** World sets: frames 0..3 (frame 1 flat for boxes and doors: filled, open), 4 small. */
    static Sprite worldSet(int s) {
        int[] z = SIZE[s];
        Sprite sp = new Sprite();
        for (int k = 0; k < 4; k++)
            sp.frame(colour(s, k), k == 1 && (z == BOX || z == DOOR) ? new int[] {z[0], 8, z[2], -4} : z);
        sp.frame(colour(s, 4), SMALL);
        // The r[0] == s test sits in the loop condition, so other sets' ranges run no steps.
        for (int[] r : SMALL_PATHS) for (int p = r[1]; r[0] == s && p <= r[2]; p++) sp.path(p, 4);
        for (int[] r : LONG) {
            if (r[0] != s) continue;
            int[] seq = new int[r[2]];
            // Runs after SMALL_PATHS: a small path stays on frame 4 for every step. Other paths
            // cycle from rule(p), so set 12 path 6 plays 2, 3, 0, 1.
            for (int k = 0; k < seq.length; k++) seq[k] = sp.paths[r[1]] != null ? 4 : (rule(r[1]) + k) % 4;
            sp.path(r[1], seq);
        }
        // Comes last, so it fills only paths still unset.
        sp.fill(MakeResources::rule);
        return sp;
    }

    /** Frame of path p: 0 rest, 1 second state (open, filled, walking), others alternate 2 and 3. */
    static int rule(int p) { return p == 0 ? 0 : p == 1 ? 1 : 2 + (p & 1); }

    /** UI sets; their push/hurt boxes place text and bars (data.md 3.1). */
    static Sprite uiSet(int s) {
        Sprite sp = new Sprite();
        switch (s) {
            case 1: // key-prompt icons: up, right, down, left, fire, #
                for (int k = 0; k < 6; k++) sp.frame(hsv(k / 6.0, 0.7, 0.95), 20, 20, -10, -10);
                sp.fill(p -> p % 6);
                break;
            case 58: // prompt pointers, and the emote marker (type 55)
                for (int k = 0; k < 5; k++) sp.frame(hsv(0.1 + k / 5.0, 0.5, 1), 16, 16, -8, -8);
                sp.fill(p -> p % 5);
                break;
            case 45: // HUD keys: red, blue
                sp.frame(0xd02020, 12, 16, -6, -8).frame(0x2040d0, 12, 16, -6, -8);
                sp.fill(p -> p & 1);
                break;
            case 2: // menus at the screen centre: panel, selector (push box = entry spot), 7 entries
                sp.frame(0x303848, 200, 64, -100, -32).frame(0x506080, 96, 48, -48, -24, -40, -16, 80, 32);
                for (int k = 0; k < 7; k++) sp.frame(hsv(k / 7.0, 0.6, 0.9), 80, 28, -40, -14);
                // Path 5 runs the seven entries (frames 2..8), path 6 the first six, and paths
                // 2..4 show the selector.
                sp.path(2, 1).path(3, 1).path(4, 1).path(5, 2, 3, 4, 5, 6, 7, 8).path(6, 2, 3, 4, 5, 6, 7);
                sp.fill(p -> 0);
                break;
            case 3: // portraits above the dialog box: 0-3 left, 8-11 centre, others right
                for (int k = 0; k < 32; k++)
                    sp.frame(hsv(k * 0.13, 0.5, 0.8), 40, 56, k < 4 ? 0 : k >= 8 && k < 12 ? -20 : -40, -56);
                sp.fill(p -> p);
                break;
            case 7: // dialog box at the bottom: push = text rectangle, hurt y = portrait line
                // Twelve values: size and anchor, the push box (text rectangle), then the hurt box
                // (the whole panel).
                sp.frame(0x3a2a1a, 240, 84, -120, -84, -114, -78, 228, 72, -120, -84, 240, 84);
                sp.fill(p -> 0);
                break;
            case 8: // HUD at (20,5): sword, sword+, magic, recharge clip (p9), HP clip at +40 (p10)
                sp.frame(0xc0c0c0, 16, 16, 0, 0).frame(0xffd040, 16, 16, 0, 0).frame(0x60a0ff, 16, 16, 0, 0)
                        .frame(0x202020, 6, 16, 18, 0, 18, 0, 6, 16).frame(0x202020, 62, 8, -1, -1, 0, 0, 60, 6);
                // Paths 4 and up all show frame 4, the HP clip.
                sp.fill(p -> Math.min(p, 4));
                break;
            case 46: // message / scrolling-text panel at the centre: push = text rectangle (black text)
                sp.frame(0xe8dca0, 210, 120, -105, -60, -98, -52, 196, 104)
                        .frame(0xc8b878, 210, 120, -105, -60, -98, -52, 196, 104);
                sp.path(0, 1).path(2, 1, 0).path(3, 1, 0).path(5, 0, 1);
                sp.fill(p -> 0);
                break;
        }
        return sp;
    }

    static void animations() throws IOException {
        HashMap<Integer, Integer> image = new HashMap<>();
        for (int[] r : SPECIAL_IMAGE) image.put(r[0], r[1]);
        // Free images: not loaded or swapped by code, not nulled by freeImages (0,6,7,11,12).
        List<Integer> pool = new ArrayList<>();
        // 52 images are free against the 50 sets that need one. remove(0) hands them out in rising
        // order and throws if they run out.
        for (int n = 1; n < 73; n++)
            if (!Arrays.asList(6, 7, 8, 9, 10, 11, 12, 25, 26, 28, 43, 44, 45, 47, 51, 59, 60, 69, 70, 71).contains(n))
                pool.add(n);
        List<byte[]> sets = new ArrayList<>();
        for (int s = 0; s < 59; s++) {
            Sprite sp = SIZE[s] == null ? uiSet(s) : worldSet(s);
            int n = image.containsKey(s) ? image.get(s) : pool.remove(0);
            boolean fade = false;
            // Fading depends on the image, not the set.
            for (int f : FADED) fade |= f == n;
            sp.image(n, fade);
            sets.add(sp.body(n));
            // Done after body(): the set refers only to image 60, and 59 gets the same frames 60%
            // toward gold.
            if (s == 12) { // the power-up swaps the hero's image 60 for 59: same layout, gold
                for (int k = 0; k < sp.colours.size(); k++) sp.colours.set(k, mix(sp.colours.get(k), 0xffd040, 0.6));
                sp.image(59, false);
            }
        }
        save("res/date/a.dat", table(sets));
        // Afterwards every p<n>.dat from 0 to 72 exists: 0, 6, 7, 8, 11, 12 and the unused pool
        // images 68 and 72 get a grey 16x16 placeholder.
        for (int n = 0; n < 73; n++) if (!written[n]) pfile(n, 16, 16, new int[][] {{0x808080, 0x404040}}, (x, y) -> 0);
    }

    // ---- maps (m.dat) ----

    /** One map: a staggered grid of w x h cells (attr layer), its objects and event table. */
    static class Area {
        final int id, w, h;
        final byte[] attr, look;
        final List<int[]> objs = new ArrayList<>();
        final int[] events = new int[9];
        final HashMap<Character, List<int[]>> marks = new HashMap<>();
        int cy0, c20;

        Area(int id, int w, int h) {
            this.id = id;
            this.w = w;
            this.h = h;
            attr = new byte[w * h];
            look = new byte[w * h];
            // Cells no drawing reaches stay wall with look 0.
            Arrays.fill(attr, (byte) 0x80); // wall
        }

        /** attr: 0 floor, 1 pit, 2 wall, 3 floor without checkpoint; plus an event number. */
        void set(int x, int y, int a, int event, int lk) {
            // a has two bits and event six (0..63). The default 0x80 is a = 2, wall, with event 0.
            attr[x + y * w] = (byte) (a << 6 | event);
            look[x + y * w] = (byte) lk;
        }

        /** Staggered cell of iso (u, v): u = key right (south-east), v = key up (north-east). */
        int[] cell(int u, int v) {
            int cy = cy0 + u - v;
            // Row cy goes up with u and down with v, and cx is halved because the rows are
            // staggered. c20 keeps the sum even: with no anchor and 8 text lines (cy0 8, c20 2),
            // (u, v) = (0, 0) is cell (1, 8) and (1, 0) is cell (1, 9).
            return new int[] {(c20 + u + v - (cy & 1)) / 2, cy, u, v};
        }

        int[] at(char c) { return marks.get(c).get(0); }

        void obj(int type, int x, int y, int level, int dir, int phase, int param) {
            // Packed fields: type bits 0-5, level 6-10, dir 11-13, phase 14-15, x 16-23, y 24-31.
            // A value wider than its field spills into the next one.
            objs.add(new int[] {type | level << 6 | dir << 11 | phase << 14 | x << 16 | y << 24, param});
        }

        /** An object on every cell marked c. */
        void put(char c, int type, int level, int dir, int phase, int param) {
            for (int[] p : marks.get(c)) obj(type, p[0], p[1], level, dir, phase, param);
        }

        void ev(int n, int code) { events[n - 1] = code; }

        byte[] bytes() {
            // The ground grid has one tile corner per half cell, 2w+1 by h+1. Stored tile numbers
            // are 1..72, one more than the tile index in the p69..p71 sheets.
            int w0 = 2 * w + 1, h0 = h + 1, n = 0;
            Bin b = new Bin().s(w0).s(h0).s(w).s(h);
            for (int gy = 0; gy < h0; gy++)
                for (int gx = 0; gx < w0; gx++) {
                    // Slash and backslash tiles alternate in a checkerboard. a and c are the looks
                    // on either side of the cut, matching t = side*36 + a*6 + b in the sheets.
                    boolean slash = (gx + gy & 1) == 0;
                    int a = slash ? lookAt(gx, gy) : lookAt(gx + 1, gy), c = slash ? lookAt(gx + 1, gy + 1) : lookAt(gx, gy + 1);
                    b.b(1 + (slash ? 0 : 36) + a * 6 + c);
                }
            b.add(attr).s(objs.size());
            for (int[] o : objs) b.i(o[0]).i(o[1]);
            // Only events up to the last non-zero one are stored: with events 1 and 3 set, the
            // count is 3 and event 2 is written as 0.
            for (int k = 0; k < 9; k++) if (events[k] != 0) n = k + 1;
            b.s(n);
            for (int k = 0; k < n; k++) b.i(events[k]);
            return b.get();
        }

        /** Look of the cell centred on ground-tile corner (gx, gy). */
        int lookAt(int gx, int gy) {
            // Reverses the corner placement: corner (3, 1) is the centre of cell (1, 0). >>
            // floors, so corner 0 gives cx -1. Cells off the grid read as look 0.
            int cy = gy - 1, cx = (gx - 1 - (cy & 1)) >> 1;
            return cx < 0 || cy < 0 || cx >= w || cy >= h ? 0 : look[cx + cy * w];
        }
    }

    /** A walled rectangle of staggered cells, floor inside. */
    static Area rect(int id, int w, int h) {
        Area a = new Area(id, w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                // Edge cells are wall (look 3), the inside floor (look 1).
                a.set(x, y, edge ? 2 : 0, 0, edge ? 3 : 1);
            }
        return a;
    }

    /**
     * A map drawn in iso cells: text column = u (key right), text line from the bottom = v (key
     * up), so the arrow keys move as drawn. '#' wall, '.' floor, 'o' pit, digit = event tile,
     * any other character = a floor cell remembered as a mark. anchor {char, x, y} puts that mark
     * on staggered cell (x, y).
     */
    static Area iso(int id, int[] anchor, String... rows) {
        // The defaults leave a free column and row around the drawing. c20 takes the parity of nv,
        // so c20 + u + v - (cy & 1) is always even.
        int nv = rows.length, nu = rows[0].length(), cy0 = nv, c20 = 2 + (nv & 1);
        for (String r : rows) if (r.length() != nu) throw new IllegalArgumentException("map " + id + ": " + r);
        for (int v = 0; anchor != null && v < nv; v++) {
            int u = rows[nv - 1 - v].indexOf(anchor[0]);
            if (u >= 0) {
                // Solves cell(u, v) == (x, y) for the anchor: for map 2, 'S' at u 2, v 3 onto (9,
                // 14) gives cy0 15 and c20 13. If the character is on several lines, the topmost
                // wins.
                cy0 = anchor[2] - u + v;
                c20 = 2 * anchor[1] + (anchor[2] & 1) - u - v;
            }
        }
        // Wide and tall enough for every drawn cell plus a margin; map 2 comes out 16 x 26.
        Area a = new Area(id, (c20 + nu + nv - 2) / 2 + 2, cy0 + nu + 1);
        a.cy0 = cy0;
        a.c20 = c20;
        for (int v = 0; v < nv; v++)
            for (int u = 0; u < nu; u++) {
                char ch = rows[nv - 1 - v].charAt(u);
                int[] c = a.cell(u, v);
                if (ch == '#') a.set(c[0], c[1], 2, 0, 3);
                else if (ch == 'o') a.set(c[0], c[1], 1, 0, 2);
                else if (ch >= '1' && ch <= '9') a.set(c[0], c[1], 0, ch - '0', 4);
                else a.set(c[0], c[1], 0, 0, 1);
                // Only '1'..'9' are events. '0' is plain floor and, like '#', '.' and 'o', never a
                // mark. at(c) returns the first mark scanned: bottom line first, left to right.
                if ("#.o0123456789".indexOf(ch) < 0) a.marks.computeIfAbsent(ch, k -> new ArrayList<>()).add(c);
            }
        return a;
    }

    // Event codes (data.md 2.6) and object params (data.md 2.6 "Param").
    static int warp(int map, int[] c, int dir) { return 1 | map << 4 | c[0] << 12 | c[1] << 20 | dir << 28; }

    static int story(int block) { return 2 | block << 16; }

    static int unlock(int group) { return 3 | group << 4; }

    /** MapUnit param: lock bit, tile index (switch trigger / key index), byte 1 group, byte 2 block. */
    static int param(int lock, int index, int group, int block) {
        // lock is bit 0, index bits 1..7, group bits 8..15, block from bit 16.
        return lock | index << 1 | group << 8 | block << 16;
    }

    /** Roller/platform param: patrol from cell a (its own) to cell b. */
    static int patrol(int[] a, int[] b) { return a[0] << 4 | a[1] << 11 | b[0] << 18 | b[1] << 25; }

    static final int CLOSED = 1; // phase 1: on the blocking layer

    static Area m0, m2, m3, m4, m5, m6;

    static void maps() throws IOException {
        // Map 0, the village: the opening layout of setupMapObjects. Visited in chapter 2
        // ("ten years later"): the NPCs and the dragon stay hidden until block 5 (the seal fight).
        m0 = rect(0, 15, 27);
        m0.obj(11, 7, 15, 17, 2, CLOSED, 0);
        m0.obj(2, 6, 18, 0, 0, CLOSED, 0);
        m0.obj(4, 3, 17, 0, 1, CLOSED, 0);
        m0.obj(3, 3, 20, 0, 1, CLOSED, 0);
        for (int[] c : new int[][] {{5, 13}, {9, 13}, {5, 17}, {9, 17}}) m0.obj(25, c[0], c[1], 0, 0, CLOSED, param(0, 0, 25, 0));
        for (int[] c : new int[][] {{2, 4}, {11, 4}, {2, 8}, {11, 8}}) m0.obj(44, c[0], c[1], 0, 0, CLOSED, 0);
        // Cells 1..13 of row 22 all carry event 1, story block 5.
        for (int x = 1; x < 14; x++) m0.set(x, 22, 0, 1, 4);
        m0.ev(1, story(5));

        // Map 1: never visited (the hero is locked there); a bare room.
        Area m1 = rect(1, 5, 5);

        // Map 2, the Lost Forest (chapter 3, snow): arrival of the prologue skip at (9,14). Its
        // enemies sleep until flags[3] is set (event 3 here, then come back).
        m2 = iso(2, new int[] {'S', 9, 14},
                "##########",
                "#.t.n..t.#",
                "#....3...#",
                "#........#",
                "#.S.....1#",
                "#.....a..#",
                "#.t......#",
                "##########");
        m2.put('t', 43, 0, 0, CLOSED, 0);
        m2.put('n', 9, 0, 2, CLOSED, 0);
        m2.put('a', 5, 0, 2, CLOSED, 0);

        // Map 3, the hub (first playable map): start room (intro event 1, red key chest k), the
        // yard (enemies a/b/c, potion p, platform P over the pit to the magic chest m), key door D,
        // the corridor with roller r and the warp 2 to map 4. e = arrival from map 4.
        m3 = iso(3, null,
                "##################",
                "#....#......ooo..#",
                "#.tw.#...a..ooo.t#",
                "#....#..b...ooo.m#",
                "#.S1.G......oPo..#",
                "#....#......ooo..#",
                "#.kl.#..c.p.ooo..#",
                "#....#.t....ooo..#",
                "#########D########",
                "######.........e2#",
                "######.r.........#",
                "##################");
        int[] plat = m3.at('P'), roll = m3.at('r');
        // iso() drew 'P' as floor; the platform's own cell becomes a pit here, after its mark was
        // taken.
        m3.set(plat[0], plat[1], 1, 0, 2);
        m3.put('G', 27, 0, 0, CLOSED, param(0, 0, 1, 0));
        m3.put('k', 39, 0, 0, CLOSED, param(0, 0, 0, 0));
        m3.put('m', 39, 0, 0, CLOSED, param(1, 0, 0, 3));
        m3.put('p', 38, 0, 0, CLOSED, 0);
        m3.put('D', 28, 0, 1, CLOSED, param(0, 0, 0, 0));
        m3.put('t', 43, 0, 0, CLOSED, 0);
        m3.put('a', 5, 0, 2, CLOSED, 0);
        m3.put('b', 6, 0, 2, CLOSED, 0);
        m3.put('c', 7, 0, 2, CLOSED, 0);
        // Patrols one step along u, to the next cell right.
        m3.put('P', 37, 0, 1, 0, patrol(plat, m3.cell(plat[2] + 1, plat[3]))); // carries from its cell and the three left and above
        // The roller patrols eight cells along u.
        m3.put('r', 33, 0, 1, 0, patrol(roll, m3.cell(roll[2] + 8, roll[3])));

        // Map 4, the puzzle hall: E (arrival S, warp 1 back, blue key chest K, caster e),
        // B (pit column: boxes x/y/z fill it, heavy boxes h/i/j, sliding block s),
        // A (reset plate R; push box X onto switch [ and stand on switch ]: gate H opens),
        // then warp 2 to map 5. f = arrival from map 5.
        m4 = iso(4, null,
                "#######################",
                "#.K..#.h..o..#......###",
                "#....#..y.oj.#..X[..###",
                "#....#....o..#......###",
                "#1S.....x.o...R....fH2#",
                "#....#....o..#......###",
                "#....#..z.oi.#...]..###",
                "#..e.#.s..o..#......###",
                "#######################");
        m4.put('K', 39, 0, 0, CLOSED, param(0, 1, 0, 0));
        m4.put('e', 8, 0, 2, CLOSED, 0);
        // Seven box types 18..24 on x, y, z, h, i, j and s, all in group 40.
        for (int k = 0; k < 7; k++) m4.put("xyzhijs".charAt(k), 18 + k, 0, 0, CLOSED, param(0, 0, 40, 0)); // types 18-24
        m4.put('X', 18, 0, 0, CLOSED, param(0, 0, 2, 0));
        m4.put('[', 16, 0, 0, 0, param(1, 1, 2, 0));
        m4.put(']', 16, 0, 0, 0, param(1, 2, 2, 0));
        m4.put('R', 17, 0, 0, 0, param(0, 0, 2, 0));
        m4.put('H', 29, 0, 1, CLOSED, param(0, 0, 2, 0));

        // Map 5, the plate hall and the arena: C (ordered plates x=34 y=35 z=36, walk them
        // bottom row left to right, then top row right to left: gate g), D (one-stroke plates w,
        // each once: gate G; event 3 opens gate J to the potion p; red key chest k), key doors
        // B (blue) and C (red), then the arena with the brother P and his event 2.
        m5 = iso(5, null,
                "#########################",
                "#......#####p.####......#",
                "#1S..n.#####J#####......#",
                "#......#.3....####......#",
                "#......g......GB.C.2..P.#",
                "#..zyx.#.www..####......#",
                "#..xyz.#.www..####......#",
                "#......#.....k####......#",
                "#########################");
        m5.put('n', 9, 0, 2, CLOSED, 0);
        m5.put('x', 34, 0, 0, 0, param(0, 0, 20, 0));
        m5.put('y', 35, 0, 0, 0, param(0, 0, 20, 0));
        m5.put('z', 36, 0, 0, 0, param(0, 0, 20, 0));
        m5.put('g', 30, 0, 1, CLOSED, param(0, 0, 20, 0));
        m5.put('w', 56, 0, 0, 0, param(0, 0, 23, 0));
        m5.put('G', 27, 0, 1, CLOSED, param(0, 0, 23, 0));
        m5.put('J', 29, 0, 0, CLOSED, param(0, 0, 27, 0));
        m5.put('p', 38, 0, 0, CLOSED, 0);
        m5.put('k', 39, 0, 0, CLOSED, param(0, 2, 0, 0));
        m5.put('B', 31, 0, 1, CLOSED, param(0, 1, 0, 0));
        m5.put('C', 32, 0, 1, CLOSED, param(0, 2, 0, 0));
        m5.put('P', 3, 0, 3, CLOSED, 0);

        // Map 6, the dragon's lair: arrival S, pillar = (open; block 6 shuts it), event 1, dragon D.
        m6 = iso(6, null,
                "#########",
                "#.......#",
                "#.......#",
                "#...D...#",
                "#.......#",
                "#.......#",
                "#.......#",
                "#...1...#",
                "####.####",
                "####=####",
                "####S####",
                "#########");
        m6.put('D', 11, 17, 2, CLOSED, 0);
        m6.put('=', 25, 1, 0, 0, param(0, 0, 26, 0));

        // Warps both ways 3 <-> 4, on 4 -> 5 (and back), 2 -> 6; story and unlock events.
        m3.ev(1, story(2));
        // Warps read marks of other maps, so every map is built before any event is set.
        m3.ev(2, warp(4, m4.at('S'), 1));
        m4.ev(1, warp(3, m3.at('e'), 3));
        m4.ev(2, warp(5, m5.at('S'), 1));
        m5.ev(1, warp(4, m4.at('f'), 3));
        m5.ev(2, story(4));
        m5.ev(3, unlock(27));
        m2.ev(1, warp(6, m6.at('S'), 0));
        m2.ev(3, unlock(3));
        m6.ev(1, story(6));

        List<byte[]> all = new ArrayList<>();
        // Table position is the map number, so this order must follow the ids.
        for (Area a : new Area[] {m0, m1, m2, m3, m4, m5, m6}) all.add(a.bytes());
        save("res/date/m.dat", table(all));
    }

    // ---- story scripts (s.bin) ----

    static final Bin[] blocks = new Bin[25];
    /**
     * Each block starts with its op count, so every op writer must add to it.
     */
    static final int[] opCount = new int[25];
    static int cur;

    static void block(int n) { cur = n; }

    /** One op of the current block: Integer args are short literals (type 11), Strings text (type 13). */
    static void op(int code, Object... args) {
        // block(n) must have set cur first. An op is its code, a byte arg count, then per arg type
        // 13 with a char count and chars, or type 11 and a short.
        Bin b = blocks[cur].s(code).b(args.length);
        opCount[cur]++;
        for (Object a : args) {
            if (a instanceof String) {
                String t = (String) a;
                b.b(13).s(t.length());
                for (char c : t.toCharArray()) b.s(c);
            } else {
                b.b(11).s((Integer) a);
            }
        }
    }

    /** Op -1: go on if variables[var] cmp value (13 is '>'), else skip the next `skip` ops. */
    static void when(int var, int cmp, int value, int skip) {
        // One arg: type 10 with var and a cmp byte, type 11 with the value, then the skip count as
        // a bare short.
        blocks[cur].s(-1).b(1).b(10).s(var).b(cmp).b(11).s(value).s(skip);
        opCount[cur]++;
    }

    static void scripts() throws IOException {
        // Every block gets a Bin, so blocks without ops are still written, with count 0.
        for (int n = 0; n < 25; n++) blocks[n] = new Bin();
        // intro, cell (3, 7) of map 3, is the event-1 tile next to 'S'.
        int[] start = m3.at('S'), chest = m3.at('k'), walk = m3.at('w'), leap = m3.at('l'), intro = m3.cell(3, 7);
        // seal is the cell of the type-11 object on map 0; brother, cell (20, 4) of map 5, is the
        // floor just past event 2.
        int[] seal = {7, 15}, lair = m6.at('D'), brother = m5.cell(20, 4);

        // 24: the title: after a pause the dragon collapses (code 3), then the cover shows.
        block(24);
        op(23, 30);
        op(12, 11, 2, 3);

        // 0: new game: chapter 0, music, a word from the hero, then the hub, map 3 (op 1 last).
        block(0);
        op(34, 0);
        op(43, 4, -1, 50);
        op(4, 0, "Hero: Ten years ago Father^sealed the dragon Aos. Now^my brother is gone too.");
        op(26);
        op(1, 3, start[0], start[1], 1, 1);

        // 1: end of the seal fight, or its skip (soft key 7): chapter 3, snow, the Lost Forest.
        block(1);
        op(21);
        op(34, 3);
        op(37, 1);
        op(1, 2, 9, 14, 2, 1);

        // 2: hub intro (event 1 of map 3): camera, emote, talk, a walk (from a cell centre: the
        // hero stops mid-step on events), a leap, a conditional message, a call of block 7, an
        // item flag; then group 1 opens gate G.
        block(2);
        op(11, 1, 1);
        op(2, chest[0], chest[1], 1);
        op(10, 0, chest[0], chest[1], 20, 24);
        op(4, 0, "Hero: A chest! Maybe the^red key is inside.");
        op(26);
        op(2, -1, -1, 1);
        op(3, 0, 1, 0, 0);
        op(13, 1, intro[0], intro[1], 0);
        op(13, 1, walk[0], walk[1], 1);
        op(30);
        op(38, 1, leap[0], leap[1]);
        op(23, 20);
        op(6, 38, 0);
        // Skips the op(5) message unless variables[0] > 0.
        when(0, 13, 0, 1);
        op(5, "A potion lies in the yard.^Walk into it to heal.");
        op(-5, 7);
        op(-2, 7);
        op(-6, 7);
        op(7, 40, 1);
        op(8, 0, 0, 1, 1);
        op(17, 0);

        // 7: called by block 2: the controls on a scrolling panel, full health, frees its caller
        // (the return loads it again), return.
        block(7);
        op(40, "Arrow keys walk. 5 strikes;^three quick strikes combo.^# switches to magic once^"
                + "learned. Left soft key: menu.^Right soft key: pause.");
        op(39, 1, 3);
        op(14, 1);
        op(-6, 2);
        op(-3);

        // 3: the magic chest of map 3.
        block(3);
        op(5, "You learned magic!^Press # to switch, then 5^to cast a bolt.");
        op(-4);

        // 4: the brother (event 2 of map 5): he walks up, talks and turns into boss 10.
        block(4);
        op(13, 3, brother[0], brother[1], 1);
        op(30);
        op(4, 4, "Brother: Leave this place!^Something inside me...");
        op(4, 0, "Hero: Brother, fight it!");
        op(26);
        op(42, 1, 1);
        op(27, 8);
        op(43, 3, -1, 50);
        op(44, 1);
        op(12, 10, 3, 0);
        op(17, 0);

        // 16: boss 10 beaten: the brother again, chapter 2, the village (map 0).
        block(16);
        op(44, 0);
        op(42, 0, 0);
        op(4, 4, "Brother: Thank you... The^seal is breaking. Go home^to the village!");
        op(26);
        op(34, 2);
        op(1, 0, 7, 24, 0, 1);

        // 5: the seal fight (event 1 of map 0): key-prompt minigame 0 with the dragon; the
        // dragon rises, sinks, lands and is sealed (code 3), then on to block 1.
        block(5);
        op(24, 11, 0, 1);
        op(2, seal[0], seal[1], 1);
        op(10, 3, seal[0], seal[1], 80, 20);
        op(4, 12, "Aos: Ten years I waited^in this seal!");
        op(26);
        op(3, 0, 1, 0, 0);
        op(20, 0, 1);
        op(23, 2);
        op(17, 0);
        op(25, 1, 60);
        op(12, 11, 2, 17);
        op(19, 5, 8);
        op(30);
        op(19, 4, 8);
        op(30);
        op(19, 2, 8);
        op(30);
        op(19, 9, 0);
        op(22, 1);
        op(31, 20);
        op(12, 11, 2, 20);
        op(30);
        op(12, 11, 2, 17);
        op(22, 0);
        op(25, 0, 0);
        op(12, 11, 2, 3);
        op(30);
        op(21);
        op(15, 11);
        op(4, 0, "Hero: The seal holds again.^On to the Lost Forest!");
        op(26);
        op(-2, 1);

        // 6: the lair (event 1 of map 6): the pillar shuts, talk, screen effects, chapter 4,
        // power-up, boss mode; the dragon fights.
        block(6);
        op(9, 26, 0);
        op(2, lair[0], lair[1], 1);
        op(10, 2, lair[0], lair[1], 60, 20);
        op(4, 12, "Aos: You again? The forest^will be your grave!");
        op(4, 0, "Hero: Not while I stand!");
        op(26);
        op(3, 0, 1, 0, 0);
        op(41, 2, 1);
        op(23, 4);
        op(32, 7);
        op(23, 6);
        op(33, 7);
        op(34, 4);
        op(45, 1);
        op(14, 1);
        op(14, 11);
        op(43, 1, -1, 50);
        op(44, 1);
        op(12, 11, 2, 0);
        op(17, 0);

        // 9: the dragon at half health in chapter 4: shake, flash, burst, meteors, last
        // words, and the ending page.
        block(9);
        op(44, 0);
        op(12, 11, 2, 17);
        op(14, 1);
        op(27, 12);
        op(28, 2, 16);
        op(23, 16);
        op(29);
        op(36, lair[0], lair[1]);
        op(35, lair[0], lair[1], 0);
        op(23, 30);
        op(15, 0);
        op(4, 12, "Aos: Impossible... I will^return...");
        op(26);
        op(15, 11);
        op(45, 0);
        op(18, 9, 2);

        // 23: the dragon beaten outside chapter 4: the same ending.
        block(23);
        op(-2, 9);

        // Header: short 4, four zero bytes, short 25, then one offset short per block.
        Bin f = new Bin().s(4).add(new byte[4]).s(25);
        int off = 0;
        for (int n = 0; n < 25; n++) {
            // Each offset counts from the end of its own entry: skip the 25-n-1 entries still
            // ahead, then the earlier blocks. Block 0 gets 48 (24 entries of 2 bytes), and block 1
            // gets 46 plus 2 plus the size of block 0.
            f.s(2 * (25 - n - 1) + off);
            off += 2 + blocks[n].size();
        }
        // Each block is its op count followed by its ops.
        for (int n = 0; n < 25; n++) f.s(opCount[n]).add(blocks[n].get());
        save("res/date/s.bin", f.get());
    }
}
