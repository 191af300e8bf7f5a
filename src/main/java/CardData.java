import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The 81 sprite sheets, by id. load reads the data of the given ids into key, and CardUtil.build
 * turns it into sheets; release drops them again.
 *
 * Sheet id n of set "a" is the resource /a/n.bin, big-endian:
 * <ul>
 * <li>its image pieces, as PaletteSprite.read takes them: byte 0 (position tables follow), short
 * pieces, then per piece short width and short height, then per piece short x and short y in the
 * PNG, byte 1 (one palette), short 0 (no palette rows), int length and the PNG itself;</li>
 * <li>byte animations, and per animation byte frames, then per frame short piece, short dx, short
 * dy (the piece's top left from the point the animation is drawn at) and short ticks (frames of
 * the main loop it stays up).</li>
 * </ul>
 */
public final class CardData {
    public static CardUtil[] sheets = new CardUtil[81];
    /** Data read by load and not yet built, by sheet id. */
    public static byte[][] key = new byte[81][];

    public static void load(String name, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            try {
                InputStream is = CardData.class.getResourceAsStream("/" + name + "/" + ids[i] + ".bin");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                is.close();
                key[ids[i]] = bos.toByteArray();
            } catch (Exception ex) {
                System.out.println("Can't load sheet " + ids[i]);
            }
        }
    }

    public static void release(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            sheets[ids[i]] = null;
        }
    }
}
