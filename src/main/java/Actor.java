import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A game object drawn as an animated sprite (player, enemies, pickups, projectiles, effects,
 * HUD pieces, bullet tracers), plus the store its images and animations are loaded into.
 *
 * An animation is a short[]: [0..3] unused, [4] frame count n, [5+f] offset of frame f's part
 * list. Before each part list stand {image slot, pivotX, pivotY}; the part list is a count, then
 * count records {type, x, y, 0, 0} with x, y from the image's top-left (1 marker anchor, 2 muzzle).
 * Animations are shared between actors and never changed.
 */
public final class Actor
{
    /** Duration of every frame (ms). */
    private static final int FRAME_MS = 100;

    /** Image id bit: the id names a PNG, not a frame-set entry. */
    private static final int IMAGE_ID = 0x40000000;

    /** Image cache: (id, transform) key to Image. */
    private static Hashtable imageCache = new Hashtable();

    /** Built animations: (id, transform) key to short[]. */
    private static Hashtable frameCache = new Hashtable();

    /** Frame images: the image slot in an animation indexes these; keys keep slots unique. */
    private static Vector slotKeys = new Vector();
    private static Vector slotImages = new Vector();

    /** 16.16 map position. */
    public int posX, posY;

    /** 0 free, 1 idle, 2 moving, 3 knocked back, 4 fleeing, 5 area special, 6 power shot. */
    public int state;

    /** Row of actorDefs. */
    public int type;

    /** AI slots, assigned by the game. */
    public int[] vars;

    public int health;

    /** TileMap's per-cell lists: the cell holding this actor and the next actor in it (-1 = none). */
    public int cellIndex = -1, nextIndex = -1;

    /** Generic countdown (ms). */
    public int remaining;

    /** Current animation index. */
    public int animState;

    /** A play-once animation has reached its end. */
    public boolean waiting;

    /** Offset of the current frame's part list in getAnimData(). */
    public int frameOffset;

    /** Shake once on the next draw (TileMap applies it). */
    public boolean needsJitter;

    /** Way-points. */
    public byte[] pathBuf;

    /** Projectile height above the ground (px). */
    public int elevation;

    /** Map/script id. */
    public int spriteId;

    /** Animation set (null for a tracer), current animation, loop flag, time into it. */
    private short[][] anims;
    private short[] anim;
    private boolean loop;
    private int time;

    public Actor(short[][] animations, boolean loop)
    {
        anims = animations;
        setAnim(0, loop);
    }

    public Actor(short[] animation, boolean loop)
    {
        this(new short[][] {animation}, loop);
    }

    /** Bullet tracer: a line from (vars[1], vars[2]) to (vars[3], vars[4]) in map pixels. */
    public Actor(int type)
    {
        // anims stays null, which marks the actor as a tracer in draw.
        this.type = type;
        vars = new int[5];
    }

    /** Selects an animation and restarts it. */
    public void setAnim(int index, boolean loop)
    {
        anim = anims[index];
        animState = index;
        this.loop = loop;
        waiting = false;
        setFrame(0);
    }

    /** Jumps to a frame of the current animation. */
    public void setFrame(int frame)
    {
        // The clock is set to the frame's start, so update carries on from this frame.
        time = frame * FRAME_MS;
        if (anim != null)
            frameOffset = anim[5 + frame];
    }

    /** Advances the animation clock; a play-once animation stops on its last frame and sets waiting. */
    public void update(int ms)
    {
        if (anim == null)
            return;
        // Example: 3 frames last 300 ms; a looping clock at 350 wraps to 50, which is frame 0.
        int length = anim[4] * FRAME_MS;
        if ((time += ms) >= length)
        {
            if (loop)
                time %= length;
            else
            {
                // One ms short of the end keeps time / FRAME_MS on the last frame: 299 / 100 = 2.
                time = length - 1;
                waiting = true;
            }
        }
        frameOffset = anim[5 + time / FRAME_MS];
    }

    /** Draws the current frame with its pivot at x, y (raised by elevation). */
    public void draw(Graphics g, int x, int y)
    {
        if (anims == null)
        {
            // A tracer's points are already in map pixels, so the x, y passed in are ignored.
            x = TileMap.cameraX;
            y = TileMap.cameraY;
            g.setColor(0xFFFFA0);
            g.drawLine(vars[1] - x, vars[2] - y, vars[3] - x, vars[4] - y);
        }
        else if (anim != null)
        {
            if (type == 9)
            {
                // the muzzle flash stands on the muzzle point the game keeps in vars[1], vars[2]
                x = vars[1] - TileMap.cameraX;
                y = vars[2] - TileMap.cameraY;
            }
            // The image's top-left is placed so that its pivot lands on x, y.
            g.drawImage(getImage(), x - getOffsetX(), y - elevation - getOffsetY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image getImage()
    {
        return (Image) slotImages.elementAt(anim[frameOffset - 3]);
    }

    public int getWidth()
    {
        return getImage().getWidth();
    }

    public int getHeight()
    {
        return getImage().getHeight();
    }

    public int getOffsetX()
    {
        return anim[frameOffset - 2];
    }

    public int getOffsetY()
    {
        return anim[frameOffset - 1];
    }

    public short[] getAnimData()
    {
        return anim;
    }

    /** Image by resource id, cached; transform 2 mirrors it. */
    public static Image loadImage(int id, int transform)
    {
        // The shift binds tighter than ^, so the transform lands in bits 29 and up and a mirrored
        // image is cached apart from the plain one of the same id.
        Integer key = new Integer(id ^ transform << 29);
        Image image = (Image) imageCache.get(key);
        if (image == null)
        {
            if (transform == 2)
            {
                // The mirror is made from the cached plain image, so both versions stay in the
                // cache.
                image = loadImage(id, 0);
                image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            }
            else
            {
                byte[] data = GameScreen.loadResource(id);
                image = Image.createImage(data, 0, data.length);
            }
            imageCache.put(key, image);
        }
        return image;
    }

    /**
     * One animation: a frame-set entry, or (flag IMAGE_ID) a one-frame animation of an image
     * with its pivot at the bottom centre. Transform 2 mirrors images, pivots and parts.
     */
    public static short[] loadFrames(int flags, int id, int transform)
    {
        id |= flags;
        Integer key = new Integer(id ^ transform << 29);
        short[] a = (short[]) frameCache.get(key);
        if (a == null)
        {
            if ((id & IMAGE_ID) != 0)
            {
                int slot = getSlot(id & ~IMAGE_ID, transform);
                Image image = (Image) slotImages.elementAt(slot);
                int w = image.getWidth();
                // Layout: one frame, its part list at 9, and slot, pivot and a part count of 0
                // before and at it. The pivot is at the bottom centre; for width 3 it is x 1, or 3
                // - 1 = 2 when mirrored.
                a = new short[] {0, 0, 0, 0, 1, 9, (short) slot, mirror(w >> 1, w, transform), (short) image.getHeight(), 0};
            }
            else
            {
                byte[] data = GameScreen.loadResource(id);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Each frame's 9 bytes fill 5 shorts (offset entry, slot, pivot x, pivot y, count)
                // and each part's 6 bytes fill 5, so 5 + data.length always has room.
                short[] buf = new short[5 + data.length];
                int p;
                try
                {
                    int n = buf[4] = (short) in.readUnsignedByte();
                    // Frame data starts after the n-entry offset table.
                    p = 5 + n;
                    for (int f = 0; f < n; f++)
                    {
                        int slot = getSlot(in.readInt(), transform);
                        int w = ((Image) slotImages.elementAt(slot)).getWidth();
                        buf[p++] = (short) slot;
                        buf[p++] = mirror(in.readShort(), w, transform);
                        buf[p++] = in.readShort();
                        // The offset points past the three header shorts, which getImage and
                        // getOffsetX/Y read at -3, -2 and -1.
                        buf[5 + f] = (short) p;
                        // The count is stored at the list's start; each part takes 5 shorts, and
                        // the last two stay 0.
                        for (int parts = buf[p++] = (short) in.readUnsignedByte(); --parts >= 0; p += 5)
                        {
                            buf[p] = in.readShort();
                            // Only the x is mirrored; the type and y are kept.
                            buf[p + 1] = mirror(in.readShort(), w, transform);
                            buf[p + 2] = in.readShort();
                        }
                    }
                }
                catch (IOException e)
                {
                    // A truncated entry ends here too; the message carries the id with its flags.
                    throw new RuntimeException("frames " + id);
                }
                // Trimmed to the used length, since the cache keeps this array.
                System.arraycopy(buf, 0, a = new short[p], 0, p);
            }
            frameCache.put(key, a);
        }
        return a;
    }

    /** A set of animations, one per id. */
    public static short[][] loadFrames(int flags, int[] ids, int transform)
    {
        short[][] set = new short[ids.length][];
        // Ids are loaded from last to first, so images first used by later ids get the lower
        // slots.
        for (int i = ids.length; --i >= 0;)
            set[i] = loadFrames(flags, ids[i], transform);
        return set;
    }

    /** An x from an image's left edge, moved with the image when transform 2 mirrors it. */
    private static short mirror(int x, int width, int transform)
    {
        // Example: width 3 mirrors x 0 to 3 and x 1 to 2.
        return (short) (transform == 2 ? width - x : x);
    }

    /** Slot of an image in the frame image table, loading it on first use. */
    private static int getSlot(int id, int transform)
    {
        Integer key = new Integer(id ^ transform << 29);
        // A linear search; Integer keys match by value.
        int slot = slotKeys.indexOf(key);
        if (slot < 0)
        {
            slot = slotKeys.size();
            slotKeys.addElement(key);
            // slotKeys and slotImages grow together, so an index into one is an index into the
            // other.
            slotImages.addElement(loadImage(id, transform));
        }
        return slot;
    }

    public static void clearCache()
    {
        clearFrameCache();
        clearImageCache();
    }

    /** Frees the built-animation cache (built animations in use stay valid). */
    public static void clearFrameCache()
    {
        frameCache.clear();
    }

    /** Frees the id-to-image cache (frame images stay in their slots). */
    public static void clearImageCache()
    {
        imageCache.clear();
    }

    /** Starts an empty store. */
    public static void initStore() throws IOException
    {
        // The caches are cleared first so no built animation still pointing at the old slots is
        // handed out again.
        clearCache();
        // Animations built before this keep slot numbers that index whatever fills the table next.
        slotKeys.removeAllElements();
        slotImages.removeAllElements();
    }
}
