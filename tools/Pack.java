// Pack: turns the readable game data in src/main/data into the resource files the game loads from its jar:
// p, l0_0 (en.txt), l1_0 (de.txt), r1, r4 and r5. Run by the build: java tools/Pack.java src/main/data <outdir>.
// Each data file says its format at its top. Lines starting with '#' are comments; in number files a '#' also
// ends a line. A resource reference is "a:e" = (a << 16) | e; "@a:e" sets bit 0x40000000 (a plain image),
// a trailing "m" sets 0x20000000 (mirrored), "-1" is none and "ref*n" repeats a reference n times.
// Archive layout (GameScreen.loadArchive/readEntry): u32 file size, u32 entry count, u32 absolute offset per entry.
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class Pack {
  static Path dir;
  static Map<Integer, TreeMap<Integer, byte[]>> arcs = new TreeMap<>();

  public static void main(String[] args) throws Exception {
    dir = Paths.get(args[0]);
    Path out = Files.createDirectories(Paths.get(args[1]));
    Out p = new Out();
    for (String[] l : lines("p.txt", 2)) { p.d.writeByte(num(l[0])); p.d.writeUTF(l[1]); }
    Files.write(out.resolve("p"), p.b.toByteArray());
    String[] langs = {"en", "de"};
    for (int i = 0; i < langs.length; i++) {
      TreeMap<Integer, byte[]> s = new TreeMap<>();
      // Every language archive holds at least ids 0 to 309. Ids missing from the file stay empty
      // strings.
      for (int k = 0; k < 310; k++) s.put(k, utf(""));
      for (String[] l : lines(langs[i] + ".txt", 2)) s.put(num(l[0]), utf(l.length > 1 ? l[1] : ""));
      Files.write(out.resolve("l" + i + "_0"), archive(s));
    }
    put(1, 0, table("attacks.txt", 8, 15));
    put(1, 1, table("actors.txt", 17, 101));
    List<String[]> lv = lines("levels.txt", 0);
    int n = lv.size();
    Out f = new Out();
    // Only the low 8 bits of the level count are stored.
    f.d.writeByte(n);
    for (int i = 0; i < n; i++) {
      // Levels must be listed as 0, 1, 2 and so on, because offsets follow the position in the
      // list.
      if (num(lv.get(i)[0]) != i) throw new IOException("levels.txt: level " + i + " missing");
      // The offset of record i counts from the end of its own int. Records are 30 bytes and follow
      // a head of 1 + 4n bytes, and that int ends at 5 + 4i. With n = 2 this gives 4 and 30.
      f.d.writeInt(1 + 4 * n + 30 * i - (5 + 4 * i));
    }
    for (String[] l : lv) { // header w, h, 1 record; record 0: cmd, next, type, variant, 0, intro, outro, generate; p0..p17
      f.d.write(new byte[] {0, 0, 0, 1, 0});
      // The 0 after the third value and the 1 written below bring each record to the 30 bytes the
      // offsets assume.
      for (int k = 1; k < 6; k++) { f.d.writeByte(num(l[k])); if (k == 3) f.d.writeByte(0); }
      f.d.writeByte(1);
      for (int k = 6; k < 24; k++) f.d.writeByte(num(l[k]));
    }
    put(1, 2, f.b.toByteArray());
    for (String[] l : lines("bytes.txt", 0)) {
      byte[] b = new byte[l.length - 1];
      for (int k = 1; k < l.length; k++) b[k - 1] = (byte) num(l[k]);
      put(l[0], b);
    }
    for (String[] l : lines("images.txt", 0)) {
      BufferedImage img = new BufferedImage(num(l[1]), num(l[2]), BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < img.getHeight(); y++)
        for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, Integer.parseInt(l[3], 16));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      put(l[0], png.toByteArray());
    }
    for (String[] l : lines("frames.txt", 0)) {
      String[] fr = String.join(" ", Arrays.copyOfRange(l, 1, l.length)).split(";");
      Out o = new Out();
      o.d.writeByte(fr.length);
      for (String s : fr) {
        String[] t = s.trim().split("\\s+");
        o.d.writeInt(ref(t[0]));
        o.d.writeShort(num(t[1]));
        o.d.writeShort(num(t[2]));
        // This is the number of value triples after the two shorts.
        o.d.writeByte((t.length - 3) / 3);
        for (int k = 3; k < t.length; k++) o.d.writeShort(num(t[k]));
      }
      put(l[0], o.b.toByteArray());
    }
    TreeMap<Integer, List<Integer>> rows = new TreeMap<>();
    List<Integer> row = null;
    for (String[] l : lines("anims.txt", 0))
      for (String t : l)
        if (t.endsWith(":")) rows.put(num(t.substring(0, t.length() - 1)), row = new ArrayList<>());
        else refs(t, row);
    Out a = new Out();
    // Gaps are written with count 0, so row k is always the k-th record.
    for (int k = 0; k <= rows.lastKey(); k++) {
      List<Integer> r = rows.get(k);
      a.d.writeByte(r == null ? 0 : r.size());
      if (r != null) for (int v : r) a.d.writeInt(v);
    }
    put(5, 137, a.b.toByteArray());
    List<Integer> tiles = new ArrayList<>();
    for (String[] l : lines("tiles.txt", 0)) for (String t : l) refs(t, tiles);
    if (tiles.size() != 103) throw new IOException("tiles.txt: " + tiles.size() + " ids, 103 needed");
    Out t = new Out();
    for (int v : tiles) t.d.writeInt(v);
    put(5, 138, t.b.toByteArray());
    for (int r : arcs.keySet()) Files.write(out.resolve("r" + r), archive(arcs.get(r)));
  }

  static class Out { ByteArrayOutputStream b = new ByteArrayOutputStream(); DataOutputStream d = new DataOutputStream(b); }

  // Non-comment lines split on blanks; limit 2 keeps the rest of the line as one text, 0 also cuts "# ..." off.
  static List<String[]> lines(String name, int limit) throws IOException {
    List<String[]> r = new ArrayList<>();
    for (String s : Files.readAllLines(dir.resolve(name), java.nio.charset.StandardCharsets.UTF_8)) {
      if (limit == 0 && s.indexOf('#') >= 0) s = s.substring(0, s.indexOf('#'));
      if (!(s = s.trim()).isEmpty() && !s.startsWith("#")) r.add(s.split("\\s+", limit));
    }
    return r;
  }

  static int num(String s) { return Integer.parseInt(s); }

  static int ref(String s) {
    if (s.equals("-1")) return -1;
    int v = s.startsWith("@") ? 0x40000000 : 0;
    if (s.endsWith("m")) v |= 0x20000000;
    String[] ae = s.replaceAll("[@m]", "").split(":");
    return v | num(ae[0]) << 16 | num(ae[1]);
  }

  static void refs(String s, List<Integer> to) {
    String[] r = s.split("\\*");
    // "a:e*3" adds three copies, and "*0" adds none.
    for (int k = r.length > 1 ? num(r[1]) : 1; --k >= 0;) to.add(ref(r[0]));
  }

  static byte[] table(String name, int cols, int count) throws IOException {
    byte[] b = new byte[cols * count];
    for (String[] l : lines(name, 0))
      for (int k = 1; k <= cols; k++) b[num(l[0]) * cols + k - 1] = (byte) num(l[k]);
    return b;
  }

  static byte[] utf(String s) throws IOException {
    Out o = new Out();
    o.d.writeUTF(s);
    return o.b.toByteArray();
  }

  static void put(String ae, byte[] b) { put(ref(ae) >> 16, ref(ae) & 0xFFFF, b); }

  static void put(int a, int e, byte[] b) {
    // Each a:e may be filled only once, and a second fill stops the build.
    if (arcs.computeIfAbsent(a, k -> new TreeMap<>()).put(e, b) != null) throw new IllegalStateException(a + ":" + e + " twice");
  }

  static byte[] archive(TreeMap<Integer, byte[]> m) throws IOException {
    // Entries run from 0 to the highest key, and gaps get empty bodies that share the next offset.
    // Keys {0: 3 bytes, 2: 5 bytes} give offsets 20, 23, 23 and size 28. An empty map fails here.
    int count = m.lastKey() + 1, pos = 8 + 4 * count;
    Out o = new Out();
    for (byte[] b : m.values()) pos += b.length;
    o.d.writeInt(pos);
    o.d.writeInt(count);
    pos = 8 + 4 * count;
    for (int i = 0; i < count; i++) { o.d.writeInt(pos); pos += m.getOrDefault(i, new byte[0]).length; }
    for (int i = 0; i < count; i++) o.d.write(m.getOrDefault(i, new byte[0]));
    return o.b.toByteArray();
  }
}
