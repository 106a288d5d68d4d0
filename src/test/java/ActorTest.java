/*
 * Tests Actor's frame timing, looping, play-once ending and frame loading against a desktop
 * emulator device. A one-time setup installs a proxied device that can decode and draw images,
 * then uses reflection to put a one-frame frame-set entry and a PNG into GameScreen's private
 * entry cache, so that loadFrames can read them. The timing tests use hand-built animations
 * instead, and frame() turns a frame offset back into a frame index.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Animation rules of Actor: frame timing, looping, play-once ending with waiting, mirrored frames. */
public class ActorTest
{
    /**
     * These ids are the keys of the two entries put into GameScreen's cache during setup.
     */
    private static final int FRAMES = 0x7F0001, PNG = 0x7F0002;

    /** A device that decodes and draws images; entries FRAMES (a frame set) and PNG in GameScreen's cache. */
    @BeforeClass
    public static void store() throws Exception
    {
        // Every method of the proxied EmulatorContext returns null.
        InvocationHandler none = new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a) { return null; }
        };
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay((EmulatorContext) Proxy.newProxyInstance(
            ActorTest.class.getClassLoader(), new Class[] {EmulatorContext.class}, none));
        display.setIsColor(true);
        display.setNumColors(65536);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        final J2SEFontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(ActorTest.class.getClassLoader(),
            new Class[] {Device.class}, new InvocationHandler()
            {
                public Object invoke(Object p, Method m, Object[] a)
                {
                    // The proxied Device answers getFontManager with the font manager and every
                    // other call with the display.
                    return m.getName().equals("getFontManager") ? (Object) fonts : display;
                }
            }));

        // 3x2 image, green with a red pixel at the top-left
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel is red, so the mirrored draw test can find the flip by which
        // column is red.
        img.setRGB(0, 0, 3, 2, new int[] {0xFF0000, 0xFF00, 0xFF00, 0xFF00, 0xFF00, 0xFF00}, 0, 3);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // one frame: the image, pivot (0, 2), a muzzle part at (0, 1)
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        // The fields follow loadFrames' read order: frame count, image id (int), pivot x, pivot y,
        // part count, then type, x and y for each part.
        out.writeByte(1);
        out.writeInt(PNG);
        out.writeShort(0);
        out.writeShort(2);
        out.writeByte(1);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(1);

        // If the field is still null, a new table is stored in it so the puts below have somewhere
        // to go.
        Field f = GameScreen.class.getDeclaredField("entryCache");
        f.setAccessible(true);
        Hashtable cache = (Hashtable) f.get(null);
        if (cache == null)
            f.set(null, cache = new Hashtable());
        cache.put(new Integer(FRAMES), entry.toByteArray());
        cache.put(new Integer(PNG), png.toByteArray());
    }

    /** n frames without parts, in Actor's layout: frame f's part list at 8 + n + 4f. */
    private static short[] frames(int n)
    {
        // Each frame takes three header shorts plus a part count, so part lists start at 8 + n and
        // are 4 apart; for n = 3 the offsets are 11, 15 and 19.
        short[] a = new short[5 + 5 * n];
        a[4] = (short) n;
        for (int f = 0; f < n; f++)
            a[5 + f] = (short) (8 + n + 4 * f);
        return a;
    }

    private static int frame(Actor a)
    {
        // Reverses frames(): with n = 3, offset 15 gives (15 - 8 - 3) / 4 = 1.
        return (a.frameOffset - 8 - a.getAnimData()[4]) / 4;
    }

    @Test
    public void everyFrameLasts100ms()
    {
        Actor a = new Actor(frames(3), true);
        // At 99 ms, 99 / 100 is still frame 0; the next 1 ms reaches 100, and 150 ms more reaches
        // 250, frame 2.
        a.update(99);
        assertEquals(0, frame(a));
        a.update(1);
        assertEquals(1, frame(a));
        a.update(150);
        assertEquals(2, frame(a));
    }

    @Test
    public void loopingAnimationWrapsAround()
    {
        Actor a = new Actor(frames(3), true);
        // 300 ms equals the length and wraps to 0; adding 1050 gives 1050 % 300 = 150, frame 1.
        a.update(300);
        assertEquals(0, frame(a));
        a.update(1050);
        assertEquals(1, frame(a));
        assertFalse(a.waiting);
    }

    @Test
    public void playOnceStopsOnLastFrameThenWaitsUntilRestarted()
    {
        Actor a = new Actor(new short[][] {frames(2), frames(3)}, true);
        a.setAnim(1, false);
        // 299 ms is inside the last frame; the next 1 ms reaches the length, so time is clamped to
        // 299 and waiting is set.
        a.update(299);
        assertEquals(2, frame(a));
        assertFalse(a.waiting);
        a.update(1);
        assertTrue(a.waiting);
        a.update(5000);
        assertEquals(2, frame(a));
        a.setAnim(1, false);
        assertFalse(a.waiting);
        assertEquals(0, frame(a));
    }

    @Test
    public void mirroredFrameFlipsImagePivotAndParts()
    {
        Actor a = new Actor(Actor.loadFrames(0, FRAMES, 2), true);
        // With width 3, the mirrored pivot x is 3 - 0 = 3, and y stays 2.
        assertEquals(3, a.getOffsetX());
        assertEquals(2, a.getOffsetY());
        short[] d = a.getAnimData();
        int p = a.frameOffset;
        // Part list: count 1, type 2, mirrored x 3 - 0 = 3, y 1.
        assertArrayEquals(new short[] {1, 2, 3, 1}, new short[] {d[p], d[p + 1], d[p + 2], d[p + 3]});
        assertEquals(0, Actor.loadFrames(0, FRAMES, 0)[p - 2]);

        Image canvas = Image.createImage(3, 2);
        // The pivot (3, 2) drawn at (3, 2) puts the image at the canvas origin, and the mirror
        // moves the red pixel to column 2.
        a.draw(canvas.getGraphics(), 3, 2);
        int[] rgb = new int[6];
        canvas.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertEquals(0xFF00FF00, rgb[0]);
        assertEquals(0xFFFF0000, rgb[2]);
    }

    @Test
    public void imageIdIsOneFrameWithBottomCentrePivot()
    {
        // The image-id flag gives one frame with its pivot at 3 >> 1 = 1 and at the full height,
        // 2.
        Actor a = new Actor(Actor.loadFrames(0x40000000, PNG, 0), false);
        assertEquals(1, a.getAnimData()[4]);
        assertEquals(1, a.getOffsetX());
        assertEquals(2, a.getOffsetY());
        assertEquals(3, a.getWidth());
    }
}
