/*
 * Holds an isometric tile map as static state. cellBits stores up to three block levels per cell
 * with face bits and sprite slots. cellFlags stores two group ids per cell, the block height, a
 * hidden-wall bit, overlay bits and the head of a per-cell actor chain. load reads a level stream,
 * or builds one with the seeded generator starting at generateLevel, which writes records to a
 * byte buffer and reads them back; it caches most records and replays them by command in a fixed
 * order, and prepareLevel must then merge and sort the groups. Each frame, updateFocus hides walls
 * around actor 0 and uncovers its group, setCameraCenter clamps the camera, and render draws the
 * floor (through a wrapping scroll buffer when one exists), then walls and actors in depth order,
 * then group shadows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Floor sprites, indexed by the 7-bit slot held in cellBits bits 9-15 or by the two overlay
     * bits of cellFlags; paintRegion and drawCellSprite also use fixed index 36 as the rim drawn
     * over a cut wall.
     */
    private static Image[] sprites;
    /**
     * Side-face images indexed by a level's 7-bit sprite slot: drawCellSprite draws leftSprites
     * for face bit 1 at the cell's x and rightSprites for face bit 2 at x + 26, both
     * bottom-aligned 65 pixels below the wall top.
     */
    private static Image[] leftSprites;
    private static Image[] rightSprites;
    /**
     * Per-cell bits. For level L (0 to 2), bits L*3 to L*3+2 hold 4 when a block exists and 1 or 2
     * for the two side faces, and bits 9+L*7 to 15+L*7 hold a 7-bit sprite index. Bit 30 is set
     * while a sized actor covers the cell (isMarked), and bit 31 is set when its definition asks
     * for it (isPinned). setBorderCells sets both bits on level-0 blocks. Level 0's sprite field
     * doubles as the floor type.
     */
    private static int[] cellBits;
    // Low 21 bits hold per-cell flags, the upper 11 bits the first actor index (-1 = none)
    private static int[] cellFlags;
    /**
     * Map size in cells; a cell's index is y * mapWidth + x throughout. While generateLevel runs,
     * these hold the generator grid, and they are cut down by one just before it returns.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Two shorts per map row, at row*2 and row*2+1: the first and last column that computeRowSpans
     * found inside the last screen rectangle. Only rows between firstRow and lastRow are valid.
     */
    private static short[] rowSpans;
    /**
     * Rows covered by the last computeRowSpans call, clamped to the map.
     */
    private static int firstRow;
    private static int lastRow;
    /**
     * Pixel extent of the whole map diamond, (w + h) * 26 wide and (w + h) * 13 - 1 high;
     * clampCamera keeps the view inside it.
     */
    private static int maxCameraX;
    private static int maxCameraY;
    /**
     * Screen x of cell (0,0) in world pixels. It places the column running down the left edge at x
     * = 0 and the row running across the top at the right end.
     */
    private static int originX;
    /**
     * Smallest camera y allowed. It starts at 0 and fillCellRange lowers it when a wall's top
     * would rise above the first row.
     */
    private static int minCameraY;
    /**
     * Outputs of screenToCell, read right after each call.
     */
    public static int cellCol;
    public static int cellRow;
    /**
     * World pixel at the view's top-left corner. render subtracts viewLeft and viewTop for the
     * duration of drawing so that world minus camera gives a device coordinate.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Device rectangle the map is drawn into; right and bottom are exclusive.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    /**
     * Scratch list of group slots, sized to groupCount by mergeGroups, that applyCellFlags fills
     * and hitsGroup reads.
     */
    private static int[] groupIndices;
    /**
     * Group slot found under actor 0 on the last updateFocus call, and whether actor 0 was then
     * strictly inside a group rectangle.
     */
    public static int focusGroup;
    public static boolean focusInside;
    /**
     * Cell index of actor 0 when its surrounding walls were last hidden; -1 after prepareLevel so
     * the first update counts as a move.
     */
    private static int lastCell;
    /**
     * Whether the last setWallsHidden(..., true) changed any cell, so that the next move restores
     * those cells first.
     */
    private static boolean wallsHidden;
    /**
     * Groups as short[16]: [0] merged id, [1..4] x, y, width and height in cells, [5..12] four
     * screen corners of the shadow diamond as x,y pairs, [13] colour index, [14] level count, [15]
     * floor type. Slot 0 is a placeholder meaning no group, and the array holds 64 slots.
     */
    private static short[][] cellGroups;
    /**
     * Indexed by merged group id. True means the group's shadow is drawn and its interior walls
     * are skipped; updateFocus clears it for the group under actor 0.
     */
    private static boolean[] groupVisible;
    /**
     * Shadow fill colours selected by a group's colour index [13]; only indexes 0 and 1 exist.
     */
    private static int[] shadowColors = {5994105, 5994105};
    private static int groupCount;
    /**
     * Camera-relative corners of the shadow currently being filled, copied from
     * cellGroups[..][5..12] by drawGroups for fillTriangle.
     */
    private static int[] edgeX = new int[4];
    private static int[] edgeY = new int[4];
    /**
     * Offscreen floor image used as a ring buffer; null when floor is painted straight to the
     * screen.
     */
    private static Image buffer;
    /**
     * World pixel, a multiple of 26, that the buffer's logical top-left corner shows.
     */
    private static int bufferOriginX;
    private static int bufferOriginY;
    /**
     * How many 26-pixel strips the ring's seam has moved right or down (negative for left or up);
     * each is reset to 0 once it wraps a full buffer width or height.
     */
    private static int bufferShiftX;
    private static int bufferShiftY;
    /**
     * Set when the buffer must be repainted in full on the next paintBuffer.
     */
    private static boolean bufferDirty;
    /**
     * Live actors by index; index 0 is read as the player by updateFocus and render.
     */
    private static Actor[] actors;
    /**
     * Actor type rows as read here: [0] pin flag, [1] whether the actor covers a region, [2] and
     * [3] footprint width and depth in cells, extending up-left from the anchor cell, [8] and [11]
     * flags, [15] placement rule bits.
     */
    private static short[][] actorDefs;
    /**
     * Largest footprint among actors after prepareLevel; render widens its span by maxSizeX
     * columns and tracePath looks up to maxSizeY rows down.
     */
    public static int maxSizeX;
    private static int maxSizeY;
    /**
     * Actor indexes in the order drawn this frame, exposed by getDrawnCount and getDrawnActors;
     * the array holds 287 entries.
     */
    private static int drawnCount;
    private static short[] drawnActors;
    /**
     * Scratch stack for tracePath, one entry per map column.
     */
    private static short[] cellStack;
    /**
     * Cell indexes whose actor chains are waiting to be drawn, in draw order, ended by -1; read
     * with & 0xffff so the end marker compares as 65535.
     */
    private static short[] drawOrder;
    private static int drawOrderLength;
    /**
     * Generator output: writeRecord appends bytes here, and generateLevel wraps the result in a
     * new input stream.
     */
    private static DataOutputStream dataOut;
    private static ByteArrayOutputStream dataBytes;
    /**
     * Generator cells of the entrance and of its mirrored exit point.
     */
    private static int startCell;
    /**
     * 0 when the entrance sits on the right edge, 1 when it sits on the bottom edge.
     */
    private static int orientation;
    private static int endCell;
    /**
     * 48-bit state of the linear congruential generator behind randomNext.
     */
    private static long randomSeed;
    /**
     * Number of entries filled in records; load caches a record there when its command has a fixed
     * length.
     */
    private static int recordCount;
    private static byte[][] records;
    /**
     * Marks every floor type and wall shape index the level places, by index; allocated in load's
     * header record and released by releaseLevelData.
     */
    public static boolean[] typeEnabled;
    public static boolean[] shapeEnabled;
    /**
     * While loading, the count of records left to read. While generating, it starts at 1 for the
     * header record and writeRecord adds one per record, so load reads the right number from the
     * new stream.
     */
    private static int remainingRecords;
    /**
     * Saved copies of each path's segments, last segment index and wide flag, so that placeWalls
     * can revisit them after all paths exist.
     */
    private static byte[] pathLastSegments;
    private static boolean[] pathWide;
    private static byte[][][] pathSegments;
    private static int pathCount;
    /**
     * Up to 256 object placements as [type, x, y] or [type, x, y, extra]; addExtraRecord uses the
     * first null slot and drops the record when none is left.
     */
    public static byte[][] extraRecords;
    /**
     * Whether this generated level uses wide paths; in that case the generator grid nodes also
     * carry flag 128.
     */
    private static boolean hasWidePaths;
    /**
     * Cells between generator grid nodes: four times the blocks parameter.
     */
    private static int gridStep;
    /**
     * Breadth-first queue of cell indexes for floodFill, stored as shorts and read back with &
     * 0xffff.
     */
    private static short[] floodQueue;
    /**
     * Eighteen generator parameters from the level header; released right after generateLevel.
     */
    private static int[] params;
    public static int levelType;
    public static int levelVariant;
    /**
     * Spawn cell from the header, or -1 when the stored byte is 255.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Kind chosen for each region id by writeKindTiles; it selects rows of typeVariants,
     * shapeTable and recordTable.
     */
    private static byte[] cellKinds;
    /**
     * Cell count of each flood-filled region id.
     */
    private static short[] kindCounts;
    /**
     * Segments of the path being built, each {x, y, dir, length}; dir is 1 for +x, 2 for -x, 4 for
     * +y and 8 for -y.
     */
    private static byte[][] segments;
    /**
     * Field offsets inside a segment entry.
     */
    private static int SEG_X = 0;
    private static int SEG_Y = 1;
    private static int SEG_DIR = 2;
    private static int SEG_LEN = 3;
    private static int SEG_FIELDS = 4;
    /**
     * Index of the last used segment, or -1 when the path has none.
     */
    private static int lastSegment;
    private static int stepSize;
    /**
     * Next id handed to objects whose definition has field 11 set.
     */
    private static int nextNodeId;
    /**
     * Region id per generator cell: 0 unassigned, 1 wide-path floor, 2 and up for areas found by
     * floodFill.
     */
    public static byte[] cellIds;
    /**
     * Generator cell flags: 1, 2, 4 and 8 are link bits, 16 marks a candidate node, 32 reserves
     * the cell, 64 marks a line of blocks, 128 a wide-grid node, 256 floor or an opening, 512
     * flood-visited, and 1024 and 2048 are set with openings.
     */
    private static short[] genFlags;
    /**
     * Grid nodes from which a new path may start, as {x, y}; shared by the wide and the narrow
     * path passes.
     */
    private static byte[][] candidates;
    private static int candidateCount;
    /**
     * Floor tile per level type and kind; the kind 0 entry is used for wide-path floor.
     */
    private static final byte[][] typeVariants = {
        {7, 12, 12, 12},
        {6, 6, 6, 15},
        {37, 37, 37, 37}
    };
    /**
     * Per level type and kind, (tile, chance) pairs used for line cells; the first pair is the
     * default, and entry [type][1][0] is the wall type passed to writeSegment.
     */
    private static final byte[][][] shapeTable = {
        {
            {10, 127, 11, 80},
            {13, 127},
            {14, 127, 15, 80},
            {14, 127, 15, 80}
        },
        {
            {8, 127, 9, 80},
            {13, 127},
            {6, 127, 7, 80},
            {6, 127}
        },
        {
            {29, 127, 27, 80, 28, 80},
            {29, 127},
            {25, 127, 26, 80},
            {25, 127, 26, 80}
        }
    };
    /**
     * Per level type: [0] tiles used for a decorated stretch of an opening, [1][0] the plain tile.
     */
    private static final byte[][][] decorTable = {
        {
            {98},
            {100}
        },
        {
            {90, 92},
            {94}
        },
        {
            {102},
            {104}
        }
    };
    /**
     * Per level type and kind, (object id, chance) pairs read from a resource in generateLevel and
     * used by placeDecorations.
     */
    private static byte[][][] recordTable;
    /**
     * Pairs of (base floor type, edge variant): fixEdges turns the first into the second below
     * blocks, and tryConnect reverses it.
     */
    private static byte[] cellTypePairs = {
        6, 5,
        7, 8,
        9, 10,
        12, 13,
        0, 14,
        20, 21,
        23, 24,
        25, 26,
        37, 38,
        3, 4,
        15, 16
    };
    /**
     * Translate the shape codes found in group records into wall shapes for the three levels
     * (entryCodes) and for the stripes (exitCodes).
     */
    private static byte[] entryCodes = {1, 2, 3, 0, 16};
    private static byte[] exitCodes = {2, 3, 0, 17};
    /**
     * Pairs of ids loaded by loadLookupTable and searched by mapId in either direction.
     */
    private static byte[] lookupTable;
    /**
     * 8.8 fixed-point running totals and per-spot increments for the five item categories in
     * placeItems; groupIds gives the id written for each category.
     */
    private static int[] groupTotals;
    private static int[] groupSteps;
    private static final int[] groupIds = {1, 2, 3, 4, 13};

    /**
     * All state is static, so the class is not instantiated.
     */
    private TileMap() {
    }

    /**
     * Binds sprites and the view rectangle, then sizes the pixel extent from the map. For a 10 by
     * 6 map: maxCameraX = 416, originX = 208 - 26 + (6 - 10) * 13 = 130, getScreenX(0,5) = 0, and
     * cell (9,0) starts at 364 and ends at 364 + 52 = 416. It then allocates the cell arrays and
     * resets groups and the drawn count.
     */
    private static void setupView(Image[] spritesIn, Image[] rightIn, Image[] leftIn, int left, int top, int width, int height, int mapW, int mapH) {
        sprites = spritesIn;
        rightSprites = rightIn;
        leftSprites = leftIn;
        viewLeft = left;
        viewTop = top;
        viewRight = left + width;
        viewBottom = top + height;
        mapWidth = mapW;
        mapHeight = mapH;
        maxCameraY = -1 + (mapH + mapW) * 13;
        maxCameraX = (mapH + mapW) * 26;
        originX = (maxCameraX >> 1) - 26 + (mapH - mapW) * 13;
        minCameraY = 0;
        int count;
        cellBits = new int[count = mapW * mapH];
        cellFlags = new int[count];
        while (--count >= 0) {
            // Sets the 11 actor bits to all ones so that cellFlags >> 21 yields -1, meaning no
            // actor, through the arithmetic shift.
            cellFlags[count] |= 0xffe00000;
        }
        // Slot 0 is the placeholder group, so real groups start at 1; createGroup fills slots up
        // to the 64 allocated.
        groupCount = 1;
        cellGroups = new short[64][];
        cellGroups[0] = new short[16];
        drawnCount = 0;
    }

    /**
     * Links the actor into the chain of the cell holding the integer part of its 16.16 position,
     * unlinking it from its old cell first. Then, for types with def[1] == 1, it marks the
     * footprint in cellBits.
     */
    public static final void insertCell(int actorIndex) {
        Actor actor = actors[actorIndex];
        int centerX = actor.posX >> 16;
        int centerY = actor.posY >> 16;
        if (actor.cellIndex != -1) {
            removeCell(actorIndex);
        }
        int index = centerY * mapWidth + centerX;
        actor.cellIndex = index;
        int head;
        // Empty cell: the actor becomes the head. Otherwise actors with state 0, or those not
        // behind the head on either axis while the head has a nonzero state, are pushed in front,
        // and the rest are inserted before the first later node with a nonzero state that is at or
        // past it on both axes.
        if ((head = cellFlags[index] >> 21) == -1) {
            cellFlags[index] &= 0x1fffff;
            cellFlags[index] |= actorIndex << 21;
            actor.nextIndex = -1;
        } else {
            int posX = actor.posX;
            int posY = actor.posY;
            int headKind = actors[head].state;
            if (actor.state != 0 && (posY > actors[head].posY || posX > actors[head].posX || headKind == 0)) {
                int prev = head;
                while (true) {
                    int next;
                    if ((next = actors[prev].nextIndex) == -1) {
                        actors[prev].nextIndex = actorIndex;
                        actor.nextIndex = -1;
                        break;
                    }
                    if (posY <= actors[next].posY && posX <= actors[next].posX && actors[next].state != 0) {
                        actors[prev].nextIndex = actorIndex;
                        actor.nextIndex = next;
                        break;
                    }
                    prev = next;
                }
            } else {
                cellFlags[index] &= 0x1fffff;
                cellFlags[index] |= actorIndex << 21;
                actor.nextIndex = head;
            }
        }
        short[] info;
        if ((info = actorDefs[actor.type])[1] == 1) {
            short sizeX = info[2];
            short sizeY = info[3];
            // The footprint reaches sizeX - 1 cells left and sizeY - 1 cells up from the anchor.
            // Mode 1 sets bit 30, and a def[0] of 1 makes the mode 5, which also sets bit 31.
            applyRegionMask(centerX - (sizeX - 1), centerY - (sizeY - 1), sizeX, sizeY, 1 | 4 * info[0]);
        }
    }

    /**
     * Unlinks the actor from the cell chain stored in its cellIndex, walking from the head to find
     * its predecessor, so the actor must currently be linked. The cellIndex is left as is;
     * insertCell overwrites it.
     */
    public static final void removeCell(int actorIndex) {
        Actor actor = actors[actorIndex];
        int next = actor.nextIndex;
        int index = actor.cellIndex;
        int prev = cellFlags[index] >> 21;
        if (actorIndex == prev) {
            cellFlags[index] &= 0x1fffff;
            cellFlags[index] |= next << 21;
        } else {
            for (; actors[prev].nextIndex != actorIndex; prev = actors[prev].nextIndex) {
            }
            actors[prev].nextIndex = next;
        }
        int typeId = actor.type;
        if (actorDefs[typeId][1] == 1) {
            short sizeY = actorDefs[typeId][3];
            short sizeX = actorDefs[typeId][2];
            // Mode 2 clears bits 30 and 31 across the footprint computed from the current
            // position, so the position must not change between insertCell and this call.
            applyRegionMask((actor.posX >> 16) - (sizeX - 1), (actor.posY >> 16) - (sizeY - 1), sizeX, sizeY, 2);
        }
    }

    /**
     * Sizes the ring buffer to whole 26-pixel strips with at least one spare strip: a 240-pixel
     * view gives 240 + 26 = 266, which is not a multiple of 26, so 292, rounded down to 286 (11
     * strips). The spare strip keeps a scroll of under one tile from showing a gap.
     */
    public static final void createBuffer() {
        int width;
        if ((width = viewRight - viewLeft + 26) % 26 != 0) {
            width += 26;
        }
        int height;
        if ((height = viewBottom - viewTop + 26) % 26 != 0) {
            height += 26;
        }
        buffer = Image.createImage(width / 26 * 26, height / 26 * 26);
        // The new image is blank, so the next paintBuffer repaints it fully.
        bufferDirty = true;
    }

    public static final void clearBuffer() {
        buffer = null;
    }

    /**
     * Aligns the buffer to the 26-pixel grid at or before the camera, puts the seam back at 0 and
     * repaints the whole image.
     */
    public static final void resetBuffer() {
        bufferOriginX = cameraX / 26 * 26;
        bufferOriginY = cameraY / 26 * 26;
        bufferShiftX = 0;
        bufferShiftY = 0;
        paintRegion(bufferOriginX, bufferOriginY, buffer.getWidth(), buffer.getHeight(), buffer.getGraphics(), 0, 0);
        bufferDirty = false;
    }

    /**
     * Moves the ring buffer to follow the camera, repainting one 26-pixel column or row of floor
     * per step at the seam instead of the whole image, then blits up to four copies so that the
     * wrapped parts line up on screen.
     */
    private static final void paintBuffer(Graphics graphics) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        if (bufferDirty) {
            resetBuffer();
        } else {
            Graphics bufferGraphics = buffer.getGraphics();
            int deltaX = cameraX - bufferOriginX;
            int deltaY = cameraY - bufferOriginY;
            // Steps needed so that the origin ends at or before the camera and less than one strip
            // behind it: deltaX = 30 gives one step right (remainder 4), and deltaX = -5 gives one
            // step left (remainder 21).
            int steps = Math.abs(deltaX) / 26;
            if (deltaX < 0) {
                steps++;
            }
            // Scroll horizontally one column strip at a time, wrapping inside the buffer
            while (--steps >= 0) {
                int srcX;
                int destX;
                if (deltaX >= 26) {
                    // Moving right: the world column just past the old right edge is painted over
                    // the column that scrolled off the left, at the seam; a negative shift stores
                    // that seam one buffer width further along.
                    srcX = bufferOriginX + width;
                    destX = bufferShiftX * 26;
                    bufferOriginX += 26;
                    if (bufferShiftX < 0) {
                        destX += width;
                    }
                    bufferShiftX++;
                } else {
                    destX = bufferShiftX * 26 - 26;
                    bufferOriginX -= 26;
                    if (bufferShiftX <= 0) {
                        destX += width;
                    }
                    bufferShiftX--;
                    srcX = bufferOriginX;
                }
                if (Math.abs(bufferShiftX * 26) == width) {
                    bufferShiftX = 0;
                }
                int srcY = bufferOriginY;
                int split;
                // The rows are also rotated by bufferShiftY, so the column is painted in two
                // parts. With a shift of +1 (split 26), buffer rows 0-25 show world rows originY +
                // height - 26 onward, and the rest show rows from originY.
                if ((split = bufferShiftY * 26) < 0) {
                    srcY -= split;
                    split += height;
                } else if (split > 0) {
                    srcY += height - split;
                } else {
                    split = height;
                }
                paintRegion(srcX, srcY, 26, split, bufferGraphics, destX, 0);
                if (split < height) {
                    paintRegion(srcX, bufferOriginY, 26, height - split, bufferGraphics, destX, split);
                }
            }
            steps = Math.abs(deltaY) / 26;
            if (deltaY < 0) {
                steps++;
            }
            // Same for rows
            while (--steps >= 0) {
                int srcY;
                int destY;
                if (deltaY >= 26) {
                    srcY = bufferOriginY + height;
                    destY = bufferShiftY * 26;
                    bufferOriginY += 26;
                    if (bufferShiftY < 0) {
                        destY += height;
                    }
                    bufferShiftY++;
                } else {
                    destY = bufferShiftY * 26 - 26;
                    bufferOriginY -= 26;
                    if (bufferShiftY <= 0) {
                        destY += height;
                    }
                    bufferShiftY--;
                    srcY = bufferOriginY;
                }
                if (Math.abs(bufferShiftY * 26) == height) {
                    bufferShiftY = 0;
                }
                int split = bufferShiftX * 26;
                int srcX = bufferOriginX;
                if (split < 0) {
                    srcX -= split;
                    split += width;
                } else if (split > 0) {
                    srcX += width - split;
                } else {
                    split = width;
                }
                paintRegion(srcX, srcY, split, 26, bufferGraphics, 0, destY);
                if (split < width) {
                    paintRegion(bufferOriginX, srcY, width - split, 26, bufferGraphics, split, destY);
                }
            }
        }
        // Where the logical top-left lands on screen; the extra copies at one buffer width or
        // height away fill what the rotation pushed past the edges.
        int offsetY = cameraY - bufferOriginY;
        int offsetX = cameraX - bufferOriginX;
        int drawX = -bufferShiftX * 26 - offsetX + viewLeft;
        int drawY = -bufferShiftY * 26 - offsetY + viewTop;
        int wrapY = bufferShiftY >= 0 ? drawY + height : drawY - height;
        graphics.drawImage(buffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        if (wrapY < viewBottom) {
            graphics.drawImage(buffer, drawX, wrapY, Graphics.TOP | Graphics.LEFT);
        }
        int wrapX;
        if ((wrapX = bufferShiftX >= 0 ? drawX + width : drawX - width) < viewRight) {
            graphics.drawImage(buffer, wrapX, drawY, Graphics.TOP | Graphics.LEFT);
            if (wrapY < viewBottom) {
                graphics.drawImage(buffer, wrapX, wrapY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the floor of the world rectangle (x, y, w, h) into graphics at (clipX, clipY).
     * Level-0 cells with no block bits get their floor sprite and optional overlay, stepping 26
     * right and 13 down per column along each span from computeRowSpans.
     */
    private static final void paintRegion(int x, int y, int w, int h, Graphics graphics, int clipX, int clipY) {
        computeRowSpans(x, y, w, h);
        graphics.setClip(clipX, clipY, w, h);
        // Clears to black first, because a buffer strip otherwise keeps floor painted for a
        // different world position.
        graphics.setColor(0);
        graphics.fillRect(clipX, clipY, w, h);
        int dx = x - clipX;
        int dy = y - clipY;
        int baseIndex = firstRow * mapWidth;
        int spanIndex = firstRow << 1;
        for (int row = firstRow; row <= lastRow; row++) {
            short rowStart;
            int drawX = getScreenX(rowStart = rowSpans[spanIndex++], row) - dx;
            int drawY = getScreenY(rowStart, row) - dy;
            int rowEnd = rowSpans[spanIndex++] + baseIndex;
            for (int cellIdx = rowStart + baseIndex; cellIdx <= rowEnd; cellIdx++) {
                int bits;
                if (((bits = cellBits[cellIdx]) & 7) == 0) {
                    graphics.drawImage(sprites[bits >> 9 & 0x7f], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    int flags;
                    if ((flags = cellFlags[cellIdx] & 0x180000) != 0) {
                        // The two overlay bits (19-20) hold a sprite index from 1 to 3.
                        graphics.drawImage(sprites[flags >> 19], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawX += 26;
                drawY += 13;
            }
            baseIndex += mapWidth;
        }
    }

    /**
     * ORs an overlay sprite index into bits 19-20, so it cannot clear an overlay that is set. The
     * value must fit two bits, or it reaches the actor-link bits above.
     */
    public static final void setCellOverlay(int index, int value) {
        cellFlags[index] |= value << 19;
    }

    /**
     * Drops the per-level arrays, sprite references and the buffer; prepareLevel and load must run
     * again before the next render.
     */
    public static final void releaseArrays() {
        cellBits = null;
        cellFlags = null;
        cellStack = null;
        cellGroups = null;
        groupVisible = null;
        groupIndices = null;
        rowSpans = null;
        drawnActors = null;
        actors = null;
        drawOrder = null;
        sprites = null;
        rightSprites = null;
        leftSprites = null;
        clearBuffer();
    }

    /**
     * Writes group | extra into one or both group fields of each cell in the rectangle. The low
     * field uses bits 0-5 with extra flag 64 at bit 6, and the high field uses bits 7-12 with the
     * flag at bit 13. Only one-cell-high or one-cell-wide strips are clipped to the map; larger
     * rectangles must already fit.
     */
    private static final void markRegion(int x, int y, int w, int h, int group, int extra, int mode) {
        int value = group | extra;
        if (h == 1) {
            if (y < 0) {
                return;
            }
            if (x < 0) {
                w += x;
                x = 0;
            }
            if (x + w > mapWidth) {
                w = mapWidth - x;
            }
        } else if (w == 1) {
            if (x < 0) {
                return;
            }
            if (y < 0) {
                h += y;
                y = 0;
            }
            if (y + h > mapHeight) {
                h = mapHeight - y;
            }
        }
        int idx;
        int end = (idx = y * mapWidth + x) + h * mapWidth;
        for (; idx < end; idx += mapWidth) {
            int i = idx;
            for (int j = w; j > 0; j--) {
                boolean apply = false;
                boolean freeHigh = false;
                boolean freeLow = false;
                int k = mode;
                // Mode 1 writes both fields. Mode 2 writes only free (zero) fields: with 4 the
                // high one, with 8 the low one, and otherwise whichever are free. For example, a
                // cell whose low field is taken gets k = 4, so only its high field is written.
                if ((mode & 1) == 1) {
                    apply = true;
                } else if ((k & 2) == 2) {
                    if (getCellField(i, 1) == 0) {
                        freeHigh = true;
                    }
                    if (getCellField(i, 2) == 0) {
                        freeLow = true;
                    }
                    if ((k & 4) == 4) {
                        apply = freeHigh;
                    } else if ((k & 8) == 8) {
                        apply = freeLow;
                    } else if (freeHigh) {
                        apply = true;
                        if (!freeLow) {
                            k = 4;
                        }
                    } else if (freeLow) {
                        apply = true;
                        k = 8;
                    }
                }
                if (apply) {
                    // The high field is written when k has bit 4 or lacks bit 8 (k of 1, 2 or 4);
                    // the low field is written when k lacks bit 4 (k of 1, 2 or 8).
                    if ((k & 4) == 4 || (k & 8) == 0) {
                        cellFlags[i] &= ~0x3f80;
                        cellFlags[i] |= value << 7;
                    }
                    if ((k & 4) == 0) {
                        cellFlags[i] &= ~0x7f;
                        cellFlags[i] |= value;
                    }
                }
                i++;
            }
        }
    }

    /**
     * At the top-left, top-right and bottom-left corner cells of each group rectangle, turns on
     * both level-0 side faces where a block stands, so the corner walls show both faces even where
     * setBorderCells hid one.
     */
    private static final void linkGroups() {
        int a = groupCount;
        while (--a > 0) {
            short x = cellGroups[a][1];
            short y = cellGroups[a][2];
            int w = cellGroups[a][3] + x - 1;
            int h = cellGroups[a][4] + y - 1;
            int top = y * mapWidth;
            int bottom = h * mapWidth;
            if (hasBlockAt(top + x, 0)) {
                cellBits[top + x] |= 3;
            }
            if (hasBlockAt(top + w, 0)) {
                cellBits[top + w] |= 3;
            }
            if (hasBlockAt(bottom + x, 0)) {
                cellBits[bottom + x] |= 3;
            }
        }
    }

    /**
     * Repeats passes until none changes an id. Two group rectangles that touch or overlap on both
     * axes, and strictly overlap on at least one, take the smaller merged id, so groups meeting
     * only at a corner stay apart. Afterwards groupVisible is sized by the largest id and
     * groupIndices by the slot count.
     */
    private static final void mergeGroups() {
        boolean stable;
        short count;
        do {
            stable = true;
            count = 0;
            for (int i = 1; i < groupCount; i++) {
                short idx = cellGroups[i][0];
                short x = cellGroups[i][1];
                short y = cellGroups[i][2];
                short w = cellGroups[i][3];
                short h = cellGroups[i][4];
                for (int j = 1; j < groupCount; j++) {
                    short[] other;
                    short otherIdx = (other = cellGroups[j])[0];
                    if (idx != otherIdx) {
                        short otherX = other[1];
                        short otherW = other[3];
                        boolean overlapX = x + w > otherX && x < otherX + otherW;
                        if (x + w >= otherX && x <= otherX + otherW) {
                            short otherY = other[2];
                            short otherH = other[4];
                            if ((overlapX | (y + h > otherY && y < otherY + otherH)) && y + h >= otherY
                                    && y <= otherY + otherH) {
                                if (idx < otherIdx) {
                                    other[0] = idx;
                                } else {
                                    cellGroups[i][0] = otherIdx;
                                    idx = otherIdx;
                                }
                                stable = false;
                            }
                        }
                    }
                }
                if (idx > count) {
                    count = idx;
                }
            }
        } while (!stable);
        groupVisible = new boolean[count + 1];
        groupIndices = new int[groupCount];
    }

    /**
     * Returns the highest slot whose rectangle strictly contains x..x+w by y..y+h, or 0 for none.
     * w and h are extents, so (x, y, 0, 0) tests a single cell.
     */
    private static int findGroup(int x, int y, int w, int h) {
        int right = w + x;
        int bottom = h + y;
        int i = groupCount;
        while (--i > 0) {
            short[] group;
            short groupX = (group = cellGroups[i])[1];
            if (x >= groupX) {
                short groupY = group[2];
                if (y >= groupY && right < groupX + group[3] && bottom < groupY + group[4]) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Marks cells up and left of a group with its id, one ring per 26 pixels of wall height at 53
     * pixels per level, rounded down: 1 level gives 2 rings and 3 levels give 6. Moving one cell
     * up and left raises the screen position by 26, so these cells lie behind the wall. Mode 2
     * fills free fields, and the two corner cells take only the high (6) or only the low (10)
     * field.
     */
    private static final void markOutline(int x, int y, int w, int h, int levels, int group) {
        int i = 53 * levels / 26;
        while (--i >= 0) {
            if (w > 1) {
                markRegion(x, y - 1, w - 1, 1, group, 0, 2);
            }
            markRegion(x + w - 1, y - 1, 1, 1, group, 0, 6);
            if (h > 1) {
                markRegion(x - 1, y, 1, h - 1, group, 0, 2);
            }
            markRegion(x - 1, y + h - 1, 1, 1, group, 0, 10);
            markRegion(x, y, 1, 1, group, 0, 2);
            x--;
            y--;
        }
        markRegion(x, y, 1, 1, group, 0, 2);
    }

    /**
     * Clears the extra flags (bits 6 and 13) over the rectangle and over copies shifted up-left,
     * one per 26 pixels of a 53-pixel level, rounded up: 1 level gives 53, rounded up to 79, then
     * 3 copies.
     */
    private static final void clearRegion(int x, int y, int w, int h, int levels) {
        int span;
        if ((span = 53 * levels) % 26 != 0) {
            span += 26;
        }
        int i = span / 26;
        while (--i >= 0) {
            int idx = y * mapWidth + x;
            int right = x + w;
            for (int row = y; row < y + h; row++) {
                int e = idx;
                for (int col = x; col < right; col++) {
                    if (inBounds(col, row)) {
                        cellFlags[e] &= ~0x2040;
                    }
                    e++;
                }
                idx += mapWidth;
            }
            y--;
            x--;
        }
    }

    /**
     * Builds a walled group. The interior gets the floor type, a new slot gets the id, and the id
     * is written with extra flag 64 over all but the last row and column, which get it without the
     * flag. The outline is marked behind the wall, then for each level the top and left edges use
     * baseShape while the bottom and right edges and the top-left corner take that level's shape.
     */
    private static void placeGroup(int x, int y, int w, int h, int levels, int type, int baseShape, int[] shapes, int colorIndex, boolean raised) {
        setRegionType(x + 1, y + 1, w - 2, h - 2, type);
        int group = createGroup(x, y, w, h, levels, colorIndex, type);
        markRegion(x, y, w - 1, h - 1, group, 64, 1);
        markRegion(x, y + h - 1, w, 1, group, 0, 1);
        markRegion(x + w - 1, y, 1, h - 1, group, 0, 1);
        markOutline(x, y, w, h, levels, group);
        while (--levels >= 0) {
            fillCellRange(x, y, w, 1, levels, baseShape);
            fillCellRange(x, y, 1, h, levels, baseShape);
            fillCellRange(x, y + h - 1, w, 1, levels, shapes[levels]);
            fillCellRange(x + w - 1, y, 1, h, levels, shapes[levels]);
            fillCellRange(x, y, 1, 1, levels, shapes[levels]);
        }
        // Raised groups get height 7 on their block cells, which makes drawCellSprite repeat the
        // top level. Setting corner 0's y to 32767 puts edgeY[0] below viewBottom, so drawGroups
        // skips their shadow.
        if (raised) {
            markFullHeight(x, y, w, h);
            cellGroups[group][6] = 32767;
        }
    }

    /**
     * Appends a group slot and records its rectangle, colour, level count, type and shadow
     * corners. Corners are the top vertex, the two side vertices and the bottom vertex of the
     * rectangle's outline at the top level's wall height, using getWallTop with levels - 1. The
     * callers must keep groupCount below the 64 slots.
     */
    private static final int createGroup(int x, int y, int w, int h, int levels, int colorIndex, int type) {
        int[] cornerX = new int[4];
        int[] cornerY = new int[4];
        int group = groupCount;
        int width = w;
        int height = h;
        w--;
        h--;
        int right = x + w;
        int bottom = y + h;
        levels--;
        cornerX[0] = getCornerX(x, y) + 26 - 2;
        cornerY[0] = getWallTop(x, y, levels) - 13;
        cornerX[1] = getCornerX(x, bottom) + 26;
        cornerY[1] = getWallTop(x, bottom, levels) - 1;
        cornerX[2] = getCornerX(right, y) + 52;
        cornerY[2] = getWallTop(right, y, levels) - 1;
        cornerX[3] = getCornerX(right, bottom) + 26;
        cornerY[3] = getWallTop(right, bottom, levels) + 13;
        // Keeps the higher of the two side corners in slot 1, as fillTriangle walks from 0 to 1 to
        // 2 to 3 by increasing y.
        if (cornerY[1] > cornerY[2]) {
            int swap = cornerY[1];
            cornerY[1] = cornerY[2];
            cornerY[2] = swap;
            swap = cornerX[1];
            cornerX[1] = cornerX[2];
            cornerX[2] = swap;
        }
        cellGroups[group] = new short[16];
        short[] data;
        (data = cellGroups[group])[0] = (short) groupCount;
        data[1] = (short) x;
        data[2] = (short) y;
        data[3] = (short) width;
        data[4] = (short) height;
        data[13] = (short) colorIndex;
        data[14] = (short) (levels + 1);
        data[15] = (short) type;
        int slot = 5;
        for (int i = 0; i < 4; i++) {
            data[slot++] = (short) cornerX[i];
            data[slot++] = (short) cornerY[i];
        }
        groupCount++;
        return group;
    }

    /**
     * Fills the shadow diamond of each group whose merged id is marked visible, from the last slot
     * down. Because render has already shifted the camera by the view origin, camera-relative
     * corners are device coordinates; diamonds wholly outside the view on either axis are skipped.
     */
    private static final void drawGroups(Graphics g) {
        int group = groupCount;
        while (--group > 0) {
            short[] data = cellGroups[group];
            if (groupVisible[data[0]]) {
                int idx = 5;
                for (int i = 0; i < 4; i++) {
                    edgeX[i] = data[idx++] - cameraX;
                    edgeY[i] = data[idx++] - cameraY;
                }
                if (edgeY[3] > viewTop && edgeY[0] < viewBottom
                        && (edgeX[1] <= edgeX[0] || edgeX[1] > viewLeft && edgeX[2] < viewRight + 26)
                        && (edgeX[1] > edgeX[0] || edgeX[2] > viewLeft && edgeX[1] < viewRight + 26)) {
                    fillTriangle(shadowColors[data[13]], g);
                }
            }
        }
    }

    /**
     * Bubble-sorts group slots so that a group ending further down and right is not placed before
     * one it lies past, then rewrites both group fields of every cell from old slot to new slot.
     * Slots are matched by their x, y origin, so two groups must not share one; bits 6 and 13
     * survive the 0x1fbf clear.
     */
    private static final void sortGroups() {
        short[] remap = new short[groupCount];
        short[][] original = new short[groupCount][16];
        for (int a = 1; a < groupCount; a++) {
            System.arraycopy(cellGroups[a], 0, original[a], 0, 16);
        }
        for (int a = 1; a < groupCount - 1; a++) {
            for (int b = 1; b < groupCount - a; b++) {
                if (cellGroups[b + 1][2] + cellGroups[b + 1][4] <= cellGroups[b][2] + cellGroups[b][4]
                        && cellGroups[b + 1][1] + cellGroups[b + 1][3] < cellGroups[b][1] + cellGroups[b][3]) {
                    short[] tmp = cellGroups[b];
                    cellGroups[b] = cellGroups[b + 1];
                    cellGroups[b + 1] = tmp;
                }
            }
        }
        int a = groupCount;
        while (--a > 0) {
            int b = groupCount;
            while (--b > 0) {
                if (cellGroups[b][1] == original[a][1] && cellGroups[b][2] == original[a][2]) {
                    remap[a] = (short) b;
                    break;
                }
            }
        }
        for (int index = mapWidth * mapHeight - 1; index >= 0; index--) {
            int low = getCellField(index, 2);
            int high = getCellField(index, 1);
            cellFlags[index] &= ~0x1fbf;
            cellFlags[index] |= remap[low] | remap[high] << 7;
        }
    }

    /**
     * Must run after load and before the first render or updateFocus. It merges, sorts and links
     * the groups in that order, because linkGroups and the cell remap rely on the final slots. It
     * then allocates the draw arrays and resets the focus and buffer state.
     */
    public static final void prepareLevel() {
        mergeGroups();
        sortGroups();
        linkGroups();
        rowSpans = new short[mapHeight << 1];
        drawOrder = new short[287];
        cellStack = new short[mapWidth];
        drawnActors = new short[287];
        focusGroup = 0;
        focusInside = false;
        lastCell = -1;
        wallsHidden = false;
        bufferDirty = true;
        maxSizeX = 1;
        maxSizeY = 1;
        // Scans the actors for the largest footprint so that render's span and tracePath's depth
        // cover the biggest actor.
        int a = actors.length;
        while (--a >= 0) {
            if (actors[a] != null) {
                short[] info;
                maxSizeX = Math.max((info = actorDefs[actors[a].type])[2], maxSizeX);
                maxSizeY = Math.max(info[3], maxSizeY);
            }
        }
    }

    /**
     * Scan-converts the shadow diamond in edgeX/edgeY with one-pixel fillRect rows from corner 0
     * down to corner 3. The first band widens by 4 per row while shifting x by -2, matching the
     * 2:1 tile slope; the second keeps the width and slides toward the lower side corner; the last
     * narrows by 4. Bands that end above viewTop are skipped arithmetically instead of drawn.
     */
    private static final void fillTriangle(int color, Graphics graphics) {
        boolean rightSide = edgeX[2] > edgeX[0];
        int x = edgeX[0];
        int y = edgeY[0];
        graphics.setColor(color);
        int stepX = -2;
        int width = 4;
        int stepWidth = 4;
        int edge = 0;
        while (edge < 3) {
            if (edge == 1) {
                if (rightSide) {
                    stepX = 2;
                }
                stepWidth = 0;
            } else if (edge == 2) {
                if (!rightSide) {
                    stepX = 2;
                }
                stepWidth = -4;
            }
            edge++;
            int edgeEnd;
            if ((edgeEnd = edgeY[edge]) < viewTop) {
                int skip = edgeEnd - y;
                y += skip;
                x += stepX * skip;
                width += stepWidth * skip;
                continue;
            }
            int end = Math.min(edgeEnd, viewBottom * 4);
            for (; y < end; y++) {
                graphics.fillRect(x, y, width, 1);
                width += stepWidth;
                x += stepX;
            }
            if (end == viewBottom) {
                return;
            }
        }
    }

    /**
     * Writes blocks for a wall-line record on levels 0 to levels - 1. Inside a group's rectangle
     * (strictly, via the w-1, h-1 extents), it fills free group fields with that group plus the
     * extra flag; outside any group, it forces both fields to group 0.
     */
    private static void placeRoutePieces(int x, int y, int w, int h, int levels, int shape) {
        int group;
        if ((group = findGroup(x, y, w - 1, h - 1)) != 0) {
            markRegion(x, y, w, h, group, 64, 2);
        } else {
            markRegion(x, y, w, h, 0, 0, 1);
        }
        while (--levels >= 0) {
            fillCellRange(x, y, w, h, levels, shape);
        }
    }

    /**
     * Hides (or restores) wall runs next to the player's cell (tx, ty). The first pass follows a
     * row of blocks, using the right neighbour when it is an isolated horizontal piece and the
     * cell below otherwise; the second follows a column, using the cell below or the right
     * neighbour. Screen y grows with x + y, so these cells stand in front of the player. Returns
     * true when either pass changed a cell.
     */
    public static final boolean setWallsHidden(int tx, int ty, boolean hide) {
        boolean found = false;
        boolean foundColumn = false;
        int idx;
        int below = (idx = ty * mapWidth + tx) + mapWidth;
        boolean rowStarted = false;
        int markBit = 0;
        if (hide) {
            markBit = 0x20000;
        }
        int start = below;
        boolean horizontal = false;
        int row = ty;
        int col = tx;
        if (tx < mapWidth - 1 && hasBlockAt(idx + 1, 0) && (ty == 0 || !hasBlockAt(idx + 1 - mapWidth, 0))
                && (ty == mapHeight - 1 || !hasBlockAt(below + 1, 0))) {
            horizontal = true;
            start = idx + 1;
            col++;
        } else {
            row++;
        }
        // A row is processed when its first cell is in the opposite state: not yet hidden and not
        // under a shadowed group when hiding, or hidden when restoring.
        if ((horizontal || row < mapHeight && hasBlockAt(start, 0))
                && (hide && (cellFlags[start] & 0x20000) == 0 && !isGroupVisible(cellFlags[start] & 0x3f)
                        || !hide && (cellFlags[start] & 0x20000) != 0)) {
            int c = col;
            int cell = start;
            rowStarted = true;
            while (c >= 0 && hasBlockAt(cell, 0)) {
                // Walks left while cells have a block, nothing above and an uncovered group,
                // setting or clearing the hidden bit (17). The first cell that fails gets its face
                // bit 2 turned on when hiding and off when restoring, so the cut end shows a face.
                if ((row == 0 || !hasBlockAt(cell - mapWidth, 0)) && !isGroupVisible(cellFlags[cell] & 0x3f)) {
                    cellFlags[cell] = cellFlags[cell] & ~0x20000 | markBit;
                    c--;
                    cell--;
                    found = true;
                    continue;
                }
                cellBits[cell] &= ~2;
                if (hide) {
                    cellBits[cell] |= 2;
                }
                break;
            }
            cell = start + 1;
            c = col + 1;
            while (c < mapWidth && hasBlockAt(cell, 0) && (row == 0 || !hasBlockAt(cell - mapWidth, 0))
                    && !isGroupVisible(cellFlags[cell] & 0x3f)) {
                cellFlags[cell] = cellFlags[cell] & ~0x20000 | markBit;
                c++;
                cell++;
                found = true;
            }
        }
        boolean vertical = false;
        int colB = tx;
        int rowB = ty;
        int startB;
        if (ty < mapHeight - 1 && hasBlockAt(below, 0) && (tx == 0 || !hasBlockAt(below - 1, 0))
                && (tx == mapWidth - 1 || !hasBlockAt(below + 1, 0))) {
            vertical = true;
            startB = below;
            rowB++;
        } else {
            startB = idx + 1;
            colB++;
        }
        // Once the row pass has run, a vertical start is taken even if its cell is already in the
        // target state, so a corner joins both runs.
        if ((vertical || colB < mapWidth && hasBlockAt(startB, 0)) && (rowStarted && vertical
                || hide && (cellFlags[startB] & 0x20000) == 0 && !isGroupVisible(cellFlags[startB] & 0x3f)
                || !hide && (cellFlags[startB] & 0x20000) != 0)) {
            int r = rowB;
            int cell = startB;
            // Same walk up the column using face bit 1, then down from the cell below the start.
            while (r >= 0 && hasBlockAt(cell, 0)) {
                if ((colB == 0 || !hasBlockAt(cell - 1, 0)) && !isGroupVisible(cellFlags[cell] & 0x3f)) {
                    cellFlags[cell] = cellFlags[cell] & ~0x20000 | markBit;
                    r--;
                    cell -= mapWidth;
                    foundColumn = true;
                    continue;
                }
                cellBits[cell] &= ~1;
                if (hide) {
                    cellBits[cell] |= 1;
                }
                break;
            }
            cell = startB + mapWidth;
            rowB++;
            while (rowB < mapHeight && hasBlockAt(cell, 0) && (colB == 0 || !hasBlockAt(cell - 1, 0))
                    && !isGroupVisible(cellFlags[cell] & 0x3f)) {
                cellFlags[cell] = cellFlags[cell] & ~0x20000 | markBit;
                rowB++;
                cell += mapWidth;
                foundColumn = true;
            }
        }
        // When both runs changed, the diagonal cell at (tx+1, ty+1) follows, so the corner piece
        // where the runs meet is hidden too.
        if (tx + 1 < mapWidth && ty + 1 < mapHeight && found && foundColumn) {
            int corner = below + 1;
            if (hasBlockAt(corner, 0) && (hide && (cellFlags[corner] & 0x20000) == 0
                    && !isGroupVisible(cellFlags[corner] & 0x3f) || !hide && (cellFlags[corner] & 0x20000) != 0)) {
                cellFlags[corner] = cellFlags[corner] & ~0x20000 | markBit;
            }
        }
        if (!found && !foundColumn) {
            return false;
        }
        return true;
    }

    /**
     * Places blocks at one level along a single line: max(w, h) cells, horizontal unless h > w, so
     * it is meant for strips and not filled rectangles. minCameraY drops so that the camera can
     * scroll up far enough to show the top of the wall.
     */
    private static final void fillCellRange(int x, int y, int w, int h, int level, int shape) {
        minCameraY = Math.min(getWallTop(x, y, 0) - 13, minCameraY);
        int i = w;
        int j = 1;
        int k = 0;
        if (h > w) {
            i = h;
            j = 0;
            k = 1;
        }
        while (--i >= 0) {
            setBorderCells(x, y, level, shape);
            x += j;
            y += k;
        }
    }

    /**
     * Removes blocks on levels 0 to levels - 1 over the rectangle. It clears the extra flags
     * behind the removed walls first, and gives the floor type to cells that had a level-0 block.
     * hadBlock is read before fillCellLevel removes it.
     */
    public static final void clearAndMark(int x, int y, int w, int h, int levels, int type) {
        clearRegion(x, y, w, h, levels);
        int right = w + x;
        int bottom = h + y;
        while (--bottom >= y) {
            int i = right;
            while (--i >= x) {
                boolean hadBlock = hasBlockAt(i + bottom * mapWidth, 0);
                fillCellLevel(i, bottom, levels);
                if (hadBlock) {
                    setCellType(i, bottom, type);
                }
            }
        }
    }

    /**
     * Hides (mode bit 1) or shows the walls of one group slot (bit 4), or of every slot sharing
     * its merged id (bit 8); mask and markBit become all ones or zero accordingly. updateFocus
     * passes 5, 9, 6 and 10.
     */
    public static final void applyCellFlags(int group, int mode) {
        int count = 0;
        int markBit = 0;
        int mask = 0;
        if ((mode & 1) == 1) {
            markBit = 0x20000;
            mask = -1;
        }
        if ((mode & 4) == 4) {
            groupIndices[count++] = group;
        } else if ((mode & 8) == 8) {
            short id = cellGroups[group][0];
            int i = groupCount;
            while (--i > 0) {
                if (cellGroups[i][0] == id) {
                    groupIndices[count++] = i;
                }
            }
        }
        int b = count;
        while (--b >= 0) {
            int current = groupIndices[b];
            short gridX = cellGroups[current][1];
            short gridY = cellGroups[current][2];
            short groupWidth = cellGroups[current][3];
            short groupHeight = cellGroups[current][4];
            int bottom = groupHeight + gridY;
            int right = groupWidth + gridX;
            int rowIndex = gridY * mapWidth + gridX;
            for (int y = gridY; y < bottom; y++) {
                int index = rowIndex;
                for (int x = gridX; x < right; x++) {
                    if (hasBlockAt(index, 0)) {
                        boolean isCorner = false;
                        if ((mode & 4) == 4) {
                            // With bit 4, only blocks in the right column below the top row, or in
                            // the bottom row right of the left column, qualify, and only when the
                            // cell above lies inside a listed group. With bit 8, every block in
                            // the rectangle qualifies.
                            if (y > gridY && x == right - 1 || x > gridX && y == bottom - 1) {
                                isCorner = hitsGroup(count, x, y - 1);
                            }
                        } else {
                            isCorner = (mode & 8) == 8;
                        }
                        if (isCorner) {
                            // The left neighbour's right face and the upper neighbour's lower face
                            // follow the hide state, so the surrounding walls show a face where
                            // this block disappears.
                            if (x > 0 && hasBlockAt(index - 1, 0)) {
                                cellBits[index - 1] &= ~2;
                                cellBits[index - 1] |= 2 & mask;
                            }
                            if (y > 0 && hasBlockAt(index - mapWidth, 0)) {
                                cellBits[index - mapWidth] &= ~1;
                                cellBits[index - mapWidth] |= 1 & mask;
                            }
                            cellFlags[index] &= ~0x20000;
                            cellFlags[index] |= markBit;
                        }
                    }
                    index++;
                }
                rowIndex += mapWidth;
            }
        }
    }

    /**
     * Picks the group field for a 16.16 position by the diagonal through its cell: the high field
     * when the fractional x is at most the fractional y, otherwise the low field. A cell thus
     * belongs to two groups, one per triangle.
     */
    private static final int cellGroupId(int posX, int posY) {
        if ((posX & 0xffff) <= (posY & 0xffff)) {
            return getCellValue(posX >> 16, posY >> 16, 1);
        }
        return getCellValue(posX >> 16, posY >> 16, 2);
    }

    /**
     * Reads a 6-bit group id from cellFlags: shift 1 selects bits 7-12 and any other value bits
     * 0-5. The extra flags at bits 6 and 13 are masked out.
     */
    private static final int getCellField(int index, int shift) {
        int value = cellFlags[index];
        if (shift == 1) {
            value >>= 7;
        }
        return value & 0x3f;
    }

    private static final int getCellValue(int x, int y, int b) {
        return getCellField(y * mapWidth + x, b);
    }

    /**
     * Per frame, marks every group covered, uncovers the merged group under actor 0, and moves the
     * hidden walls when actor 0 changes cell. It needs prepareLevel's arrays and a linked actor 0.
     */
    public static final void updateFocus() {
        int i = groupVisible.length;
        while (--i > 0) {
            groupVisible[i] = true;
        }
        Actor player = actors[0];
        int current = cellGroupId(player.posX, player.posY);
        short currentId = cellGroups[current][0];
        short focusId = cellGroups[focusGroup][0];
        groupVisible[currentId] = false;
        boolean inside = isInGroup(0);
        // lastCell is -1 only while wallsHidden is false, so this is not reached with the initial
        // -1.
        if (player.cellIndex != lastCell && wallsHidden) {
            setWallsHidden(lastCell % mapWidth, lastCell / mapWidth, false);
        }
        // Same merged group and no pending wall move: walls change only if actor 0 crossed into or
        // out of a group rectangle, swapping which of the slot (4) and merged (8) variants is
        // hidden.
        if (focusId == currentId && (player.cellIndex == lastCell || !wallsHidden)) {
            if (focusInside != inside) {
                if (focusInside) {
                    applyCellFlags(focusGroup, 6);
                    applyCellFlags(current, 9);
                } else {
                    applyCellFlags(focusGroup, 10);
                    applyCellFlags(current, 5);
                }
            }
        } else {
            // Group changed: restore the old one first, then hide the new one unless it is the
            // placeholder slot 0.
            applyCellFlags(focusGroup, focusInside ? 6 : 10);
            if (current != 0) {
                applyCellFlags(current, inside ? 5 : 9);
            }
        }
        focusGroup = current;
        focusInside = inside;
        if (player.cellIndex != lastCell) {
            wallsHidden = setWallsHidden(player.posX >> 16, player.posY >> 16, true);
            lastCell = player.cellIndex;
        }
    }

    /**
     * True when the actor's cell lies strictly inside some group rectangle.
     */
    private static boolean isInGroup(int index) {
        Actor actor = actors[index];
        if (findGroup(actor.posX >> 16, actor.posY >> 16, 0, 0) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clamps to the map extent. The min is applied last, so a map narrower than the view gives
     * maxCameraX - width, which can be negative.
     */
    private static void clampCamera(int x, int y) {
        int height = viewBottom - viewTop;
        int width = viewRight - viewLeft;
        cameraX = Math.min(Math.max(x, 0), maxCameraX - width);
        cameraY = Math.min(Math.max(y, minCameraY), maxCameraY - height);
    }

    public static final void setCameraCenter(int x, int y) {
        clampCamera(x - (viewRight - viewLeft >> 1), y - (viewBottom - viewTop >> 1));
    }

    /**
     * Draws one frame into the view: floor (via the ring buffer when created), then walls and
     * actor chains in depth order, then group shadows. When actor 0's state is 5, floor and
     * shadows are skipped unless DCWasabi.currentLevel is 20.
     */
    public static final void render(Graphics graphics) {
        int savedX = cameraX;
        int savedY = cameraY;
        int height = viewBottom - viewTop;
        int width = viewRight - viewLeft;
        graphics.setClip(viewLeft, viewTop, width, height);
        if (actors[0].state != 5 || DCWasabi.currentLevel == 20) {
            if (buffer != null) {
                paintBuffer(graphics);
            } else {
                paintRegion(savedX, savedY, width, height, graphics, viewLeft, viewTop);
            }
        }
        // Widens the span beyond the view, by 51 pixels left, maxSizeX * 52 pixels right and 157
        // pixels down, so that cells anchored outside the view whose walls or actors extend into
        // it are still visited.
        computeRowSpans(savedX - 51, savedY, width + maxSizeX * 52, height + 157);
        // Shifts the camera by the view origin so that drawing code gets device coordinates from
        // world minus camera; restored below.
        cameraX -= viewLeft;
        cameraY -= viewTop;
        drawnCount = 0;
        drawCells(graphics);
        if (actors[0].state != 5 || DCWasabi.currentLevel == 20) {
            drawGroups(graphics);
        }
        cameraX = savedX;
        cameraY = savedY;
    }

    /**
     * Called when an actor chain is first met at (col, row). It scans column col - sizeX downward
     * from row + 1 for up to maxSizeY - 1 rows, looking for chains tall enough to reach this
     * actor's row. Each such chain is queued before this one, and the scan restarts left of it.
     * Bit 18 marks queued cells so drawCells does not trace them again.
     */
    private static final void tracePath(int actorIndex, int cellIndex, int col, int row) {
        int stackTop = 0;
        cellStack[0] = (short) cellIndex;
        short sizeX;
        // Requires the footprint to leave a column to the left (sizeX <= col); otherwise the actor
        // is queued alone.
        if ((sizeX = actorDefs[actors[actorIndex].type][2]) <= col) {
            int index = cellIndex - (sizeX - mapWidth);
            int c = col - sizeX;
            row++;
            int spanIndex = row << 1;
            for (int depth = 2; depth <= maxSizeY; depth++) {
                if (row <= lastRow) {
                    short spanStart = rowSpans[spanIndex++];
                    int occupant;
                    if (c <= rowSpans[spanIndex++] && c >= spanStart && (occupant = cellFlags[index] >> 21) != -1
                            && (cellFlags[index] & 0x40000) == 0) {
                        Actor actor = actors[occupant];
                        // The actor found must have a depth of at least the current distance, or
                        // it cannot overlap this row, and the scan stops.
                        if (actorDefs[actor.type][3] < depth) {
                            break;
                        }
                        cellFlags[index] |= 0x40000;
                        stackTop++;
                        cellStack[stackTop] = (short) index;
                        short otherSizeX;
                        // Continues from the found actor's own left side, with depth reset so that
                        // its full range is scanned again.
                        if ((otherSizeX = actorDefs[actor.type][2]) <= c) {
                            depth = 0;
                            index -= otherSizeX + mapWidth;
                            row--;
                            c -= otherSizeX;
                            spanIndex -= 2;
                        }
                    }
                    row++;
                    index += mapWidth;
                }
            }
        }
        // Pops the stack into drawOrder, so the actors found last are drawn first and the traced
        // actor comes last, then writes the -1 end marker.
        for (; stackTop >= 0; stackTop--) {
            drawOrder[drawOrderLength++] = cellStack[stackTop];
        }
        drawOrder[drawOrderLength] = -1;
    }

    /**
     * Visits the visible cells row by row. Block cells go to drawCellSprite, and cells with no
     * level-0 block and an actor chain are traced. A chain is drawn once the scan reaches the
     * queue's next cell, and so is every queued cell whose index is smaller, so a traced actor
     * waits until the actors in front-left of it have been drawn.
     */
    private static final void drawCells(Graphics graphics) {
        drawOrderLength = 0;
        drawOrder[0] = -1;
        int drawOrderIndex = 0;
        int rowBase = firstRow * mapWidth;
        int spanIndex = firstRow << 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int startCol;
            int index = (startCol = rowSpans[spanIndex++]) + rowBase;
            short endCol = rowSpans[spanIndex++];
            for (; startCol <= endCol; startCol++) {
                int flags;
                int actorIndex;
                if ((((flags = cellFlags[index]) & 0x1c000) == 0 || !drawCellSprite(startCol, row, index, graphics))
                        && (actorIndex = flags >> 21) != -1) {
                    if ((cellFlags[index] & 0x40000) == 0) {
                        tracePath(actorIndex, index, startCol, row);
                    }
                    // With a queue of [found cell, traced cell], the traced cell's visit does not
                    // match; when the found cell is reached, both are drawn in turn, and the loop
                    // stops at the -1 marker (65535) or at a later index.
                    if (index == (drawOrder[drawOrderIndex] & 0xffff)) {
                        do {
                            int cellIdx = drawOrder[drawOrderIndex] & 0xffff;
                            drawActor(cellFlags[cellIdx] >> 21, graphics);
                            cellFlags[cellIdx] &= ~0x40000;
                        } while ((drawOrder[++drawOrderIndex] & 0xffff) < index);
                    }
                }
                index++;
            }
            rowBase += mapWidth;
        }
    }

    /**
     * Sets one end of a row span, clamped to the map and ignored for rows outside it. Side 0
     * writes both ends, so start edges must be set before end edges, and a later side-0 call for
     * the same row replaces the earlier one.
     */
    private static final void setRowSpan(int col, int row, int side) {
        if (row >= 0 && row < mapHeight) {
            int slot = row << 1;
            int value;
            if (side == 0) {
                value = Math.max(col, 0);
                rowSpans[slot | 1] = (short) value;
            } else {
                value = Math.min(col, mapWidth - 1);
            }
            rowSpans[slot | side] = (short) value;
        }
    }

    /**
     * After a cell is cleared: if (x, y) has no height and the cell below has no level-0 block,
     * the edge variant below is turned back into its base type by searching the second entries of
     * cellTypePairs.
     */
    public static final void tryConnect(int x, int y) {
        int i = x + y * mapWidth;
        y++;
        if (y < mapHeight && (cellFlags[i] & 0x1c000) == 0 && !hasBlockAt(i + mapWidth, 0)) {
            int t = getCellType(x, y, 0);
            for (int j = 0; j < cellTypePairs.length; j += 2) {
                if (t == cellTypePairs[j | 1]) {
                    setCellType(x, y, cellTypePairs[j]);
                    return;
                }
            }
        }
    }

    /**
     * Finds, for each map row, which columns lie inside the screen rectangle (x, y, w, h) by
     * walking the rectangle's edges in cell steps. Start columns come from the top edge (from the
     * top-right corner going left, 52 pixels per step) and the left edge (down from the top-left
     * corner). End columns come from the bottom edge (right from the bottom-left corner) and the
     * right edge (up from the bottom-right corner).
     */
    private static final void computeRowSpans(int x, int y, int w, int h) {
        int bottom = y + h - 1;
        int right;
        screenToCell(right = x + w - 1, y);
        firstRow = cellRow;
        int col;
        int screenX = getScreenX(col = cellCol, firstRow);
        // A corner within the upper 12 pixels of its diamond also touches the cell to its left in
        // the same row, so that cell starts the row.
        if (y - getScreenY(col, firstRow) < 12) {
            setRowSpan(col, firstRow, 0);
            col--;
            screenX -= 26;
        }
        int row = firstRow;
        int limit = x - 52;
        while (screenX > limit) {
            setRowSpan(col, row, 0);
            screenX -= 52;
            col--;
            row++;
        }
        screenToCell(x, y);
        int leftRow = cellRow;
        int leftCol;
        int screenY = getScreenY(leftCol = cellCol, leftRow);
        boolean advance;
        if (x - getScreenX(leftCol, leftRow) < 26) {
            setRowSpan(leftCol, leftRow, 0);
            screenY += 13;
            advance = false;
        } else {
            advance = true;
        }
        while (true) {
            if (!advance) {
                leftRow++;
                advance = true;
            } else if (screenY <= bottom) {
                setRowSpan(leftCol, leftRow, 0);
                screenY += 26;
                leftCol++;
                advance = false;
            } else {
                break;
            }
        }
        screenToCell(x, bottom);
        lastRow = cellRow;
        int endCol;
        int endX = getScreenX(endCol = cellCol, lastRow);
        setRowSpan(endCol, lastRow, 0);
        if (x - endX < 26) {
            setRowSpan(endCol - 1, lastRow, 0);
        }
        if (bottom - getScreenY(endCol, lastRow) > 12) {
            setRowSpan(endCol, lastRow, 1);
            endX += 26;
            endCol++;
        }
        int endRow = lastRow;
        while (endX <= right) {
            setRowSpan(endCol, endRow, 1);
            endX += 52;
            endCol++;
            endRow--;
        }
        screenToCell(right, bottom);
        int cornerRow = cellRow;
        int cornerCol;
        int cornerY = getScreenY(cornerCol = cellCol, cornerRow);
        if (right - getScreenX(cornerCol, cornerRow) >= 26) {
            setRowSpan(cornerCol, cornerRow, 1);
            cornerRow--;
            cornerY -= 13;
        }
        y -= 25;
        while (cornerY > y) {
            setRowSpan(cornerCol, cornerRow, 1);
            cornerY -= 26;
            cornerCol--;
            cornerRow--;
        }
        // Rows are clamped only here, so the edge walks may pass rows outside the map, which
        // setRowSpan ignores.
        firstRow = Math.max(firstRow, 0);
        lastRow = Math.min(lastRow, mapHeight - 1);
    }

    /**
     * Draws every actor in a cell's chain at its 16.16 position, the same formula as getIsoX and
     * getIsoY, logging each index in drawnActors. For posX = posY = 3 << 16: x = originX + 26 -
     * cameraX and y = 78 - cameraY.
     */
    private static final void drawActor(int actorIndex, Graphics graphics) {
        Actor actor;
        do {
            actor = actors[actorIndex];
            drawnActors[drawnCount++] = (short) actorIndex;
            int posX = actor.posX;
            int posY = actor.posY;
            int screenX = originX + 26 - ((posY - posX) * 26 >> 16) - cameraX;
            int screenY = ((posY + posX) * 13 >> 16) - cameraY;
            // Types with def[8] == 1 draw a marker from DCWasabi.uiActors[1] under themselves when
            // vars[0] is 1, and the request is then cleared.
            if (actorDefs[actor.type][8] == 1 && actor.vars[0] == 1) {
                DCWasabi.uiActors[1].draw(graphics, screenX, screenY);
                actor.vars[0] = 0;
            }
            if (actors[0].state != 5 || DCWasabi.currentLevel == 20 || actorDefs[actor.type][8] == 1 || actor.type == 12
                    || actor.type == 84 || actor.type == 77 || actor.type == 11) {
                if (actor.needsJitter) {
                    // (randomNext() & 2) - 1 gives -1 or +1, shaking the sprite by one pixel for
                    // this frame only.
                    screenX += (randomNext() & 2) - 1;
                    screenY += (randomNext() & 2) - 1;
                    actor.needsJitter = false;
                }
                actor.draw(graphics, screenX, screenY);
            }
        } while ((actorIndex = actor.nextIndex) != -1);
    }

    public static final boolean inBounds(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * True when the cell has a nonzero height and any of the three bits of the given level (0 to
     * 2) is set.
     */
    public static final boolean hasBlockAt(int index, int level) {
        if ((cellFlags[index] & 0x1c000) == 0) {
            return false;
        }
        if ((cellBits[index] & 7 << level * 3) != 0) {
            return true;
        }
        return false;
    }

    private static final boolean isGroupVisible(int group) {
        return groupVisible[cellGroups[group][0]];
    }

    /**
     * Whether (x, y) lies in any of the first count slots listed in groupIndices; negative
     * coordinates give false.
     */
    private static final boolean hitsGroup(int count, int x, int y) {
        if (x >= 0 && y >= 0) {
            while (--count >= 0) {
                int i = groupIndices[count];
                short groupX = cellGroups[i][1];
                if (x >= groupX) {
                    short groupY = cellGroups[i][2];
                    if (y >= groupY && x < cellGroups[i][3] + groupX && y < cellGroups[i][4] + groupY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final boolean isMarked(int index) {
        if ((cellBits[index] & 0x40000000) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPinned(int index) {
        if ((cellBits[index] & 0x80000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mode 2 clears bits 30 and 31; otherwise bit 30 is set, plus bit 31 when mode has bit 4.
     * Cells outside the map are skipped individually.
     */
    private static void applyRegionMask(int x, int y, int w, int h, int mode) {
        int andMask = -1;
        int orMask = 0x40000000;
        if ((mode & 2) == 2) {
            andMask = 0x3fffffff;
            orMask = 0;
        } else if ((mode & 4) == 4) {
            orMask |= 0x80000000;
        }
        int bottom = h + y;
        int right = w + x;
        for (; y < bottom; y++) {
            for (int j = x; j < right; j++) {
                if (inBounds(j, y)) {
                    int index = y * mapWidth + j;
                    cellBits[index] = cellBits[index] & andMask | orMask;
                }
            }
        }
    }

    /**
     * Draws the wall faces of one cell and returns whether level 0 holds any block bits, which
     * tells drawCells not to draw actors there. Hidden walls draw nothing. Under a covered group,
     * cells carrying the low-field extra flag are skipped and the rest draw their full height; in
     * an uncovered group, one level is drawn and topped with rim sprite 36.
     */
    private static final boolean drawCellSprite(int x, int y, int index, Graphics graphics) {
        int drawCount = 1;
        int bits;
        boolean hasBlock = ((bits = cellBits[index]) & 7) != 0;
        int flags = cellFlags[index];
        if (hasBlock && (flags & 0x20000) != 0) {
            return true;
        }
        boolean topRim = !isGroupVisible(flags & 0x3f);
        if (!topRim) {
            if ((flags & 0x40) != 0) {
                return hasBlock;
            }
            drawCount = (flags & 0x1c000) >> 14;
        }
        int screenY;
        int screenX;
        // Culls against the view using the wall top from getWallTop and the 65-pixel face height.
        if ((actors[0].state != 5 || DCWasabi.currentLevel == 20) && (screenY = 13 * (y + x) - 40 - cameraY) + 65 > viewTop
                && (screenX = originX - 26 * (y - x) - cameraX) < viewRight && screenX + 52 > viewLeft) {
            int spriteIdx = 0;
            int flagVal = 0;
            int flagShift = 0;
            int spriteShift = 9;
            for (int a = 0; a < drawCount; a++) {
                // Heights above 3 (up to 7, from markFullHeight) reuse level 2's faces and sprite
                // for each extra 53-pixel layer.
                if (a < 3) {
                    flagVal = bits >> flagShift & 7;
                    spriteIdx = bits >> spriteShift & 0x7f;
                }
                if (screenY < viewBottom) {
                    if ((flagVal & 2) != 0) {
                        Image img = rightSprites[spriteIdx];
                        graphics.drawImage(img, screenX + 26, screenY + (65 - img.getHeight()), Graphics.TOP | Graphics.LEFT);
                    }
                    if ((flagVal & 1) != 0) {
                        Image img = leftSprites[spriteIdx];
                        graphics.drawImage(img, screenX, screenY + (65 - img.getHeight()), Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Stops once a layer is 12 or more pixels above the view, as higher layers cannot
                // be visible.
                if (a != drawCount - 1 && screenY <= viewTop - 12) {
                    return hasBlock;
                }
                screenY -= 53;
                flagShift += 3;
                spriteShift += 7;
            }
            if (flagVal != 0 && topRim) {
                graphics.drawImage(sprites[36], screenX, screenY + 40, Graphics.TOP | Graphics.LEFT);
            }
            return hasBlock;
        }
        return hasBlock;
    }

    /**
     * Sets the height bits to 7 on every block cell of the rectangle.
     */
    private static final void markFullHeight(int x, int y, int w, int h) {
        int right = w + x;
        int bottom = h + y;
        while (--bottom >= y) {
            int j = right;
            while (--j >= x) {
                int index;
                if (hasBlockAt(index = bottom * mapWidth + j, 0)) {
                    cellFlags[index] |= 0x1c000;
                }
            }
        }
    }

    /**
     * Puts a block with the given shape at one level of an in-map cell: it raises the stored
     * height if needed and sets the presence bit. The cell gets a right face unless a block stands
     * to its right and a lower face unless one stands below, and the left and upper neighbours
     * lose the faces now hidden by this block. Level-0 blocks also set bits 30 and 31.
     */
    private static final void setBorderCells(int x, int y, int level, int shape) {
        if (inBounds(x, y)) {
            int maxX = mapWidth - 1;
            int maxY = mapHeight - 1;
            int shift = level * 3;
            int index = y * mapWidth + x;
            if (level >= (cellFlags[index] & 0x1c000) >> 14) {
                cellFlags[index] = cellFlags[index] & ~0x1c000 | (level + 1) << 14;
            }
            cellBits[index] |= 4 << shift;
            setCellSlot(x, y, level, shape);
            if (level == 0) {
                cellBits[index] |= 0xc0000000;
            }
            if (x == maxX || !hasBlockAt(index + 1, level)) {
                cellBits[index] |= 2 << shift;
            }
            if (y == maxY || !hasBlockAt(index + mapWidth, level)) {
                cellBits[index] |= 1 << shift;
            }
            if (x > 0 && hasBlockAt(index - 1, level)) {
                cellBits[index - 1] &= ~(2 << shift);
            }
            int above = index - mapWidth;
            if (y > 0 && hasBlockAt(above, level)) {
                cellBits[above] &= ~(1 << shift);
            }
        }
    }

    /**
     * Removes blocks on levels 0 to levels - 1 and clears bits 30 and 31. For each removed level,
     * the upper and left neighbours are rebuilt through setBorderCells so their faces toward this
     * cell return. The height is reset only when it equals levels, and the sprite slots are kept.
     */
    private static final void fillCellLevel(int x, int y, int levels) {
        int index = y * mapWidth + x;
        int height = (cellFlags[index] & 0x1c000) >> 14;
        cellBits[index] &= 0x3fffffff;
        int shift = 0;
        for (int level = 0; level < levels; level++) {
            if (hasBlockAt(index, level)) {
                cellBits[index] &= ~(7 << shift);
                if (y > 0) {
                    markNeighbour(x, y - 1, level, getCellType(x, y - 1, level));
                }
                if (x > 0) {
                    markNeighbour(x - 1, y, level, getCellType(x - 1, y, level));
                }
            }
            shift += 3;
        }
        if (height == levels) {
            cellFlags[index] &= ~0x1c000;
        }
    }

    /**
     * Re-runs setBorderCells on a neighbour that has a block at this level, recomputing its faces.
     */
    private static final void markNeighbour(int x, int y, int level, int shape) {
        if (hasBlockAt(x + y * mapWidth, level)) {
            setBorderCells(x, y, level, shape);
        }
    }

    /**
     * Writes a 7-bit sprite into the slot of the given level (bits 9 + level * 7); level 0's slot
     * is the same field as the floor type.
     */
    private static void setCellSlot(int x, int y, int level, int sprite) {
        int index = x + y * mapWidth;
        int shift = level * 7 + 9;
        cellBits[index] = cellBits[index] & ~(127 << shift) | sprite << shift;
    }

    /**
     * Writes the floor type into the level-0 slot of an in-map cell.
     */
    private static void setCellType(int x, int y, int type) {
        if (inBounds(x, y)) {
            int index = x + y * mapWidth;
            cellBits[index] = cellBits[index] & ~0xfe00 | type << 9;
        }
    }

    /**
     * Sets the floor type on cells of the rectangle with no level-0 block, leaving the block
     * sprites in place.
     */
    private static void setRegionType(int x, int y, int w, int h, int type) {
        int bottom = h + y;
        int right = w + x;
        for (; y < bottom; y++) {
            int index = y * mapWidth + x;
            for (int i = x; i < right; i++) {
                if (!hasBlockAt(index, 0)) {
                    setCellType(i, y, type);
                }
                index++;
            }
        }
    }

    // Converts a screen position to the isometric cell stored in cellCol/cellRow
    private static void screenToCell(int screenX, int screenY) {
        // Coarse cell in the 26 by 13 pixel grid, with the Java division moved down for negative
        // values: x = -1 gives -1 / 26 = 0, and since -1 != 0 the column becomes -1.
        int col = screenX / 26;
        int row = screenY / 13;
        if (screenY < 0 && screenY != row * 13) {
            row--;
        }
        if (screenX < 0 && screenX != col * 26) {
            col--;
        }
        int diagonal;
        int cellX;
        int mapRow;
        // Rows of the 13-pixel grid below mapHeight start on the left edge; deeper ones start on
        // the bottom row, offset by how far they pass it.
        if (row < mapHeight) {
            int sum;
            if ((sum = col - originX / 26 + row) < 0) {
                sum &= ~1;
            }
            diagonal = sum >> 1;
            cellX = diagonal;
            mapRow = row;
        } else {
            int overflow = row - mapHeight;
            overflow++;
            int sum;
            if ((sum = col - overflow) < 0) {
                sum &= ~1;
            }
            diagonal = sum >> 1;
            cellX = overflow + diagonal;
            mapRow = mapHeight - 1;
        }
        int cellY = mapRow - diagonal;
        int offsetY = screenY - row * 13;
        int offsetX;
        // Fine-tunes by the pixel offset inside the coarse cell against the diamond's sloped
        // edges, stepping to the neighbour on the other side of an edge.
        if ((offsetX = screenX - getScreenX(cellX, cellY)) < 26) {
            if (offsetY <= 12 && offsetX < 26 - ((offsetY + 1) << 1)) {
                cellX--;
            } else if (offsetX < (offsetY - 12) << 1) {
                cellY++;
            }
        } else if (offsetY <= 12 && offsetX >= 26 + ((offsetY + 1) << 1)) {
            cellY--;
        } else if (offsetX >= 52 - ((offsetY - 12) << 1)) {
            cellX++;
        }
        cellCol = cellX;
        cellRow = cellY;
    }

    /**
     * Floor type of the innermost containing group, or -1 outside every group.
     */
    private static int groupTypeAt(int x, int y) {
        int group;
        if ((group = findGroup(x, y, 0, 0)) == 0) {
            return -1;
        }
        return cellGroups[group][15];
    }

    /**
     * Number of stacked levels recorded for the cell, 0 to 7.
     */
    private static int blockHeight(int index) {
        return (cellFlags[index] & 0x1c000) >> 14;
    }

    /**
     * Sprite or floor type in a level's slot. Above level 0 it returns -1 where no block stands,
     * while level 0 returns its slot even without a block.
     */
    private static int getCellType(int x, int y, int level) {
        int index = x + y * mapWidth;
        if (level > 0 && !hasBlockAt(index, level)) {
            return -1;
        }
        return cellBits[index] >> 9 + level * 7 & 0x7f;
    }

    /**
     * Screen x of a cell's left corner: moving one column right adds 26 and one row down subtracts
     * 26.
     */
    private static final int getScreenX(int x, int y) {
        return originX - 26 * (y - x);
    }

    /**
     * Screen y of a cell's top: 13 per step of x + y.
     */
    private static final int getScreenY(int x, int y) {
        return 13 * (y + x);
    }

    /**
     * Top of the wall face at a level: 40 pixels above the cell's top, plus 53 per level.
     */
    private static final int getWallTop(int x, int y, int level) {
        return 13 * (y + x) - 40 - 53 * level;
    }

    private static final int getCornerX(int x, int y) {
        return originX - 26 * (y - x);
    }

    /**
     * 16.16 fixed-point world position to screen x of the centre; the 26 offsets to mid-cell.
     */
    public static final int getIsoX(int posX, int posY) {
        return originX + 26 - ((posY - posX) * 26 >> 16);
    }

    public static final int getIsoY(int posX, int posY) {
        return (posY + posX) * 13 >> 16;
    }

    /**
     * Index of the first actor in the cell's chain, or -1.
     */
    public static final int getCellLink(int index) {
        return cellFlags[index] >> 21;
    }

    public static final int getDrawnCount() {
        return drawnCount;
    }

    public static final short[] getDrawnActors() {
        return drawnActors;
    }

    public static final int getViewX() {
        return cameraX;
    }

    public static final int getViewY() {
        return cameraY;
    }

    public static final int getViewWidth() {
        return viewRight - viewLeft;
    }

    public static final int getViewHeight() {
        return viewBottom - viewTop;
    }

    // The lookup table holds pairs; finds value in the given column and returns the other one
    private static final int mapId(int value, int column) {
        int slot;
        // Loops until a match, so the value must be in the table. Column 0 searches the even slots
        // and returns the odd ones, and column 1 does the reverse; column + 1 & 1 picks the
        // partner.
        for (slot = 0; lookupTable[slot | column] != value; slot += 2) {
        }
        return lookupTable[slot | (column + 1 & 1)];
    }

    /**
     * Frees the lookup table and the per-level enable lists once the level's assets are known.
     */
    public static final void releaseLevelData() {
        shapeEnabled = null;
        typeEnabled = null;
        extraRecords = null;
        lookupTable = null;
    }

    /**
     * Must be called before load or generateLevel, as both resolve ids through mapId.
     */
    public static final void loadLookupTable() {
        lookupTable = GameScreen.loadResource(327820);
    }

    /**
     * Builds a level from params as the byte stream that load expects and returns it. It reads the
     * object tables, sizes the grid, places the entrance and the outer wall lines, lays out the
     * grid nodes, builds paths (wide, then narrow), cuts openings along them in reverse order,
     * assigns region kinds, and places items and decorations. The output starts with three header
     * bytes, then records.
     */
    private static final DataInputStream generateLevel() throws IOException {
        byte[] data = GameScreen.loadResource(327819);
        recordTable = new byte[3][][];
        int pos = 0;
        for (int type = 0; type < 3; type++) {
            byte count = data[pos++];
            recordTable[type] = new byte[count][];
            for (int i = 0; i < count; i++) {
                byte length = data[pos++];
                recordTable[type][i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    recordTable[type][i][j] = data[pos++];
                }
            }
        }
        System.gc();
        // Game mode 8 offsets the seed by the last round, so the same parameters give a different
        // layout each round.
        if (DCWasabi.gameMode == 8) {
            params[0] += DCWasabi.lastRound;
        }
        setSeed(params[0]);
        mapWidth = params[11];
        mapHeight = params[12];
        int blocks;
        gridStep = (blocks = params[9]) * 4;
        // Grid of nodes every gridStep cells plus a border: 5 nodes with blocks = 1 give 5 * 4 + 2
        // = 22 cells.
        mapWidth = mapWidth * gridStep + 2;
        mapHeight = mapHeight * gridStep + 2;
        dataBytes = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(dataBytes);
        genFlags = new short[mapWidth * mapHeight];
        cellIds = new byte[mapWidth * mapHeight];
        remainingRecords = 1;
        placeEntrance();
        byte wallType = shapeTable[levelType][1][0];
        // Lines along the top row and down the left column; segments of other paths run from the
        // grid nodes inward.
        writeSegment(0, 0, mapWidth - 1, 1, wallType);
        writeSegment(0, 0, mapHeight - 1, 4, wallType);
        hasWidePaths = blocks > 1 && (randomNext() & 0x7f) < params[10];
        if (hasWidePaths) {
            markGrid(gridStep, 128);
        }
        markGrid(gridStep, 0);
        pathCount = 0;
        pathLastSegments = new byte[256];
        pathWide = new boolean[256];
        pathSegments = new byte[256][][];
        if (hasWidePaths) {
            buildPaths(wallType, true, gridStep);
        }
        buildPaths(wallType, false, gridStep);
        // Openings are cut path by path, newest first, so that later cuts see the flags left by
        // earlier ones.
        while (--pathCount >= 0) {
            lastSegment = pathLastSegments[pathCount];
            segments = pathSegments[pathCount];
            placeWalls(pathWide[pathCount]);
        }
        pathSegments = null;
        pathLastSegments = null;
        pathWide = null;
        candidates = null;
        segments = null;
        floodQueue = new short[mapWidth * mapHeight];
        assignKinds();
        placeItems();
        cellKinds = null;
        kindCounts = null;
        floodQueue = null;
        genFlags = null;
        cellIds = null;
        recordTable = null;
        // The returned map is one cell smaller in each axis; setupView receives these reduced
        // sizes.
        mapWidth--;
        mapHeight--;
        return new DataInputStream(new ByteArrayInputStream(dataBytes.toByteArray()));
    }

    /**
     * Puts the entrance on the right edge (orientation 0) or the bottom edge, at one of its two
     * ends. For a 22-cell height, row is 2 or (22 / 4 - 1) * 4 + 2 = 18 and col is 20. It reserves
     * 5 by 5 cells around it and writes the header bytes. The exit is the entrance mirrored
     * through the map centre, and a type-11 record opens the outer wall beside it.
     */
    private static final void placeEntrance() throws IOException {
        orientation = randomNext() & 1;
        int row;
        int col;
        if (orientation == 0) {
            row = (randomNext() & 1) * (mapHeight / 4 - 1) * 4 + 2;
            col = mapWidth - 3 + 1;
        } else {
            col = (randomNext() & 1) * (mapWidth / 4 - 1) * 4 + 2;
            row = mapHeight - 3 + 1;
        }
        setGenFlags(col - 2, row - 2, 5, 5, 32);
        dataOut.write(col);
        dataOut.write(row);
        dataOut.write(0);
        nextNodeId = 1;
        writeRecord(new int[]{1, col, row, 1, 1, 0, 255, 0});
        writeRecord(new int[]{6, 0, 0});
        writeRecord(new int[]{111, 0, 1, 1, params[1], 0});
        int exitX = mapWidth - 1 - col;
        int exitY = mapHeight - 1 - row;
        endCell = exitX + exitY * mapWidth;
        startCell = col + row * mapWidth;
        writeRecord(new int[]{5, 1, 2});
        int objectType;
        int objectX;
        int objectY;
        if (orientation == 0) {
            placeObject(40, 1, exitY);
            placeObject(26, 0, exitY);
            exitY--;
            writeRecord(new int[]{11, 0, exitY, 1, 2, 1});
            setGenFlags(0, exitY, 1, 2, 256);
            setGenFlags(1, exitY - 1, 1, 4, 32);
            writeRecord(new int[]{1, 1, exitY, 1, 2, 1, 1, 1});
            // Level type 2 stops here, leaving out the two objects placed at the sides of the exit
            // opening.
            if (levelType == 2) {
                return;
            }
            placeObject(75, 1, exitY - 1);
            objectType = 75;
            objectX = 1;
            objectY = exitY + 2;
        } else {
            placeObject(40, exitX, 1);
            placeObject(27, exitX, 0);
            exitX--;
            writeRecord(new int[]{11, exitX, 0, 2, 1, 1});
            setGenFlags(exitX, 0, 2, 1, 256);
            setGenFlags(exitX - 1, 1, 4, 1, 32);
            writeRecord(new int[]{1, exitX, 1, 2, 1, 1, 1, 1});
            if (levelType == 2) {
                return;
            }
            placeObject(76, exitX - 1, 1);
            objectType = 76;
            objectX = exitX + 2;
            objectY = 1;
        }
        placeObject(objectType, objectX, objectY);
    }

    /**
     * Gathers free 3 by 3 spots on a staggered lattice (every fourth row, every ninth column,
     * shifted by three per row and per pass), adding passes until there is at most one spot per
     * item. It then spreads the item groups evenly over the spots before placing decorations
     * across the map.
     */
    private static final void placeItems() {
        int capacity;
        int[] xs = new int[capacity = (mapHeight / 3 + 1) * (mapWidth / 3 + 1)];
        int[] ys = new int[capacity];
        int found = 0;
        int total = 0;
        int i = 5;
        while (--i >= 0) {
            total += params[13 + i];
        }
        byte startId = cellIds[startCell];
        groupTotals = new int[5];
        groupSteps = new int[5];
        for (int pass = 0; pass < 3; pass++) {
            int phase = pass;
            for (int y = 2; y < mapHeight - 2; y += 4) {
                for (int x = 1 + phase * 3; x < mapWidth - 2; x += 9) {
                    if (isAreaFree(x, y, 3, 3, startId, 2112)) {
                        xs[found] = x;
                        ys[found++] = y;
                    }
                }
                phase = (phase + 1) % 3;
            }
            if (found != 0 && total / found <= 1) {
                break;
            }
        }
        // 8.8 fixed-point stride through the spot list: 12 spots for 4 items gives 768, picking
        // spots 0, 3, 6 and 9. It is at least 1.0 so spots are not reused.
        int step = Math.max(256, (found << 8) / total);
        if (found != 0) {
            i = 5;
            while (--i >= 0) {
                groupSteps[i] = (params[13 + i] << 8) / found;
            }
        }
        int pick;
        for (int n = 0; n < found && (pick = step * n >> 8) < found; n++) {
            placeItemGroup(xs[pick], ys[pick]);
        }
        groupSteps = null;
        groupTotals = null;
        // Decoration pass on a three-cell lattice: a single-cell try that places only the
        // multi-object layouts, then a 3 by 3 try that places ordinary objects as well.
        for (int y = 1; y < mapHeight - 2; y += 3) {
            for (int x = 1; x < mapWidth - 2; x += 3) {
                placeDecorations(x, y, 1, 1, true);
                placeDecorations(x, y, 3, 3, false);
            }
        }
    }

    /**
     * True when every cell of the rectangle is inside the interior, has none of the mask bits and
     * is not in region excludedId.
     */
    private static final boolean isAreaFree(int x, int y, int w, int h, byte excludedId, int mask) {
        int right = w + x;
        int bottom = h + y;
        while (--bottom >= y) {
            int col = right;
            while (--col >= x) {
                if (col < 0 || bottom < 0 || col >= mapWidth - 1 || bottom >= mapHeight - 1
                        || (genFlags[bottom * mapWidth + col] & mask) != 0
                        || cellIds[bottom * mapWidth + col] == excludedId) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes a type-20 record for one spot, with an (id, count) pair per category and the 3 by 3
     * area. A count is how many whole units the category's 8.8 total crossed: with a step of 128,
     * totals going 0 to 128 give 0 and 128 to 256 give 1. Spots whose counts are all zero write
     * nothing.
     */
    private static final void placeItemGroup(int x, int y) {
        boolean any = false;
        int slot = 2;
        int[] record;
        (record = new int[16])[0] = 20;
        record[1] = 5;
        int i = 5;
        while (--i >= 0) {
            int count = (groupTotals[i] + groupSteps[i] >> 8) - (groupTotals[i] >> 8);
            groupTotals[i] += groupSteps[i];
            record[slot++] = groupIds[i];
            record[slot++] = count;
            if (count > 0) {
                any = true;
            }
        }
        if (any) {
            record[slot++] = x;
            record[slot++] = y;
            record[slot++] = 3;
            record[slot] = 3;
            writeRecord(record);
            setGenFlags(x, y, 3, 3, 32);
        }
    }

    /**
     * Tries twice per cell to pick an object by the chances of its region kind. Most types are
     * placed by their footprint anchor at the cell, while some ids expand into rows or clusters of
     * other objects through placeRow. Placed footprints are reserved with flag 32 so later tries
     * do not overlap.
     */
    private static final void placeDecorations(int x, int y, int w, int h, boolean reservedOnly) {
        int right = Math.min(w + x, mapWidth - 2);
        int bottom = Math.min(h + y, mapHeight - 2);
        for (; y < bottom; y++) {
            for (int col = x; col < right; col++) {
                int index = col + y * mapWidth;
                byte kind = cellKinds[cellIds[index]];
                byte[] options = recordTable[levelType][kind];
                for (int attempt = 0; attempt < 2; attempt++) {
                    // randomNext() is never negative, so the modulus is a valid index; clearing
                    // bit 0 lands on the id of a pair.
                    int choice = randomNext() % options.length & ~1;
                    int type;
                    if ((randomNext() & 0x7f) <= options[choice | 1] && canPlaceObject(type = mapId(options[choice], 1), col, y)) {
                        attempt = 2;
                        short sizeX = actorDefs[type][2];
                        int left = col - (sizeX - 1);
                        short sizeY = actorDefs[type][3];
                        int top = y - (sizeY - 1);
                        int length = 1 + (randomNext() & 3);
                        boolean reserve = true;
                        switch (type) {
                            case 85:
                                placeRow(41, left, top, Math.min(length, 3), length, 2, 1);
                                break;
                            case 86:
                                placeRow(42, left, top, length, Math.min(length, 3), 1, 2);
                                break;
                            case 87:
                                placeRow(25, left, top, Math.min(length, 2), 1, 1, 1);
                                break;
                            case 88:
                                placeRow(27, left, top, 1, Math.min(length, 2), 1, 1);
                                break;
                            case 89:
                                placeRow(22, left, top, Math.min(length, 2), 1, 1, 1);
                                break;
                            case 90:
                                placeRow(22, left, top, 1, Math.min(length, 2), 1, 1);
                                break;
                            case 91:
                                placeRow(43, left, top, 1, length, 1, 2);
                                break;
                            case 92:
                                placeRow(44, left, top, length, 1, 2, 1);
                                break;
                            case 93:
                                placeRow(23, left, top + 1, 1, 3, 1, 2);
                                break;
                            case 94:
                                placeRow(24, left + 1, top, 3, 1, 2, 1);
                                break;
                            case 95:
                                placeRow(37, left, top, 1, 5, 1, 2);
                                break;
                            case 96:
                                placeRow(37, left, top, 5, 1, 2, 1);
                                break;
                            case 97:
                                placeRow(29, left, top, 1, 5, 1, 2);
                                break;
                            case 98:
                                placeRow(29, left, top, 5, 1, 2, 1);
                                break;
                            case 99: {
                                placeObject(mapId(34, 1), left + 2, top + 2);
                                int bits;
                                if (((bits = randomNext()) & 1) == 0) {
                                    placeObject(mapId(69, 1), left + 2, top + 1);
                                }
                                if ((bits & 2) == 0) {
                                    placeObject(mapId(68, 1), left + 3, top + 2);
                                }
                                if ((bits & 3) == 0) {
                                    placeObject(mapId(67, 1), left + 2, top + 3);
                                }
                                if ((bits & 4) == 0) {
                                    placeObject(mapId(70, 1), left + 1, top + 2);
                                }
                                break;
                            }
                            case 100:
                                placeObject(14, left + 1, top);
                                placeRow(40, left, top + 1, 3, 1, 1, 1);
                                break;
                            default:
                                if (!reservedOnly) {
                                    placeObject(type, left, top);
                                    reserve = false;
                                }
                                break;
                        }
                        if (reserve) {
                            setGenFlags(left, top, sizeX, sizeY, 32);
                        }
                    }
                }
            }
        }
    }

    /**
     * Places one object every stepX and stepY cells inside the w by h rectangle, translating type
     * through mapId first.
     */
    private static final void placeRow(int type, int x, int y, int w, int h, int stepX, int stepY) {
        int objectType = mapId(type, 1);
        int right = w + x;
        int bottom = h + y;
        for (; y < bottom; y += stepY) {
            for (int col = x; col < right; col += stepX) {
                placeObject(objectType, col, y);
            }
        }
    }

    /**
     * Reserves the footprint up-left of the anchor and writes a record with the object's id,
     * translated back through mapId column 0. Types whose definition has field 11 set also get the
     * next node id.
     */
    private static final void placeObject(int type, int x, int y) {
        short sizeY = actorDefs[type][3];
        short sizeX = actorDefs[type][2];
        setGenFlags(x - (sizeX - 1), y - (sizeY - 1), sizeX, sizeY, 32);
        int[] record = new int[3];
        if (DCWasabi.actorDefs[type][11] != 0) {
            (record = new int[4])[3] = nextNodeId++;
        }
        record[0] = mapId(type, 0);
        record[1] = x;
        record[2] = y;
        writeRecord(record);
    }

    /**
     * Requires room up-left for the footprint and a free interior area without line or reserved
     * flags. Rule bits in def[15] then require line cells along the left (2), right (8), top (4)
     * or bottom (16) sides, and bit 1 requires at least one touching line cell.
     */
    private static final boolean canPlaceObject(int type, int x, int y) {
        short sizeY = actorDefs[type][3];
        short sizeX = actorDefs[type][2];
        if (x >= sizeX && y >= sizeY && isAreaFree(x - (sizeX - 1), y - (sizeY - 1), sizeX, sizeY, (byte) 127, 96)) {
            short rules = actorDefs[type][15];
            boolean touches = false;
            for (int row = y; row >= y - (sizeY - 1); row--) {
                if (isPath(x - sizeX, row)) {
                    touches = true;
                } else if ((rules & 2) != 0) {
                    return false;
                }
                if (x < mapWidth - 1 && isPath(x + 1, row)) {
                    touches = true;
                } else if ((rules & 8) != 0) {
                    return false;
                }
            }
            for (int col = x; col >= x - (sizeX - 1); col--) {
                if (isPath(col, y - sizeY)) {
                    touches = true;
                } else if ((rules & 4) != 0) {
                    return false;
                }
                if (y < mapHeight - 1 && isPath(col, y + 1)) {
                    touches = true;
                } else if ((rules & 0x10) != 0) {
                    return false;
                }
            }
            if ((rules & 1) != 0) {
                return touches;
            }
            return true;
        }
        return false;
    }

    /**
     * Region 1 (wide-path floor) spreads onto its bordering line cells first. Unassigned areas are
     * then flood-filled from the bottom-right, taking ids from 2 upward, and each spreads onto its
     * border lines; every id then writes its floor and line tiles.
     */
    private static final void assignKinds() {
        if (hasWidePaths) {
            spreadKind((byte) 1);
        }
        byte nextId = 2;
        kindCounts = new short[256];
        int y = mapHeight - 1;
        while (--y >= 1) {
            int x = mapWidth - 1;
            while (--x >= 1) {
                if (floodFill(x, y, (byte) 0, nextId)) {
                    spreadKind(nextId);
                    nextId++;
                }
            }
        }
        cellKinds = new byte[nextId];
        int id = nextId;
        while (--id >= 0) {
            writeKindTiles((byte) id);
        }
    }

    /**
     * Chooses a kind for region id: 0 for the wide-path floor, 1 for the exit's region, and
     * otherwise a random kind from 1 upward. It then writes one record per cell of that region:
     * 126 with the floor tile, or 89 with a line tile for cells where isPath holds.
     */
    private static final void writeKindTiles(byte id) {
        int kind = 0;
        if (id != 1) {
            kind = 1;
            if (cellIds[endCell] != id) {
                // Level type 1 gives regions larger than one grid square's area kind 1 or 2
                // instead of 3.
                kind = 1 + randomNext() % (typeVariants[levelType].length - 1);
                if (levelType == 1 && kind == 3 && kindCounts[id] > gridStep * gridStep) {
                    kind = 1 + (randomNext() & 1);
                }
            }
        }
        cellKinds[id] = (byte) kind;
        byte floorTile = typeVariants[levelType][kind];
        byte[] pathTiles = shapeTable[levelType][kind];
        int[] floorRecord;
        (floorRecord = new int[4])[0] = 126;
        int[] pathRecord;
        (pathRecord = new int[5])[0] = 89;
        int index = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (cellIds[index++] == id) {
                    byte tile = floorTile;
                    int[] record = floorRecord;
                    if (isPath(x, y)) {
                        tile = pathTiles[0];
                        record = pathRecord;
                        // Isolated straight path cells may get a random variant tile
                        if ((x + y & 1) == 0 && x < mapWidth - 1 && y < mapHeight - 1
                                && (!isPath(x + 1, y) || isPath(x - 1, y)) && (!isPath(x - 1, y) || isPath(x + 1, y))
                                && (!isPath(x, y + 1) || isPath(x, y - 1)) && (!isPath(x, y - 1) || isPath(x, y + 1))
                                && !isPath(x - 1, y - 1) && !isPath(x + 1, y - 1) && !isPath(x - 1, y + 1)
                                && !isPath(x + 1, y + 1)
                                && (isPath(x - 1, y) || isPath(x + 1, y) || isPath(x, y - 1) || isPath(x, y + 1))) {
                            // Picks a (tile, chance) pair and keeps it only when a 7-bit roll
                            // passes its chance, falling back to the first tile.
                            int choice = randomNext() % pathTiles.length & ~1;
                            if ((randomNext() & 0x7f) > pathTiles[choice | 1]) {
                                choice = 0;
                            }
                            tile = pathTiles[choice];
                        }
                    } else if (levelType != 2 && cellIds[endCell] == id) {
                        if (orientation == 0) {
                            if (x == 1) {
                                tile = 9;
                            }
                        } else if (y == 1) {
                            tile = 11;
                        }
                    }
                    record[1] = x;
                    record[2] = y;
                    record[3] = tile;
                    writeRecord(record);
                }
            }
        }
    }

    /**
     * Copies the region id onto line cells (flag 64) to the left, up-left and up of each cell in
     * the region, so the bordering lines are tiled with that region's kind.
     */
    private static final void spreadKind(byte id) {
        for (int y = 1; y < mapHeight; y++) {
            for (int x = 1; x < mapWidth; x++) {
                int index = y * mapWidth + x;
                if (cellIds[index] == id) {
                    index--;
                    if ((genFlags[index] & 0x40) != 0) {
                        cellIds[index] = id;
                    }
                    int above = index - mapWidth;
                    if ((genFlags[above] & 0x40) != 0) {
                        cellIds[above] = id;
                    }
                    above++;
                    if ((genFlags[above] & 0x40) != 0) {
                        cellIds[above] = id;
                    }
                }
            }
        }
    }

    /**
     * Breadth-first fill from (x, y) over cells with id `from` that are not line cells, giving
     * them id `to` and counting them. Bit 512 is set when a cell is queued, so a cell enters the
     * queue at most once and the queue of mapWidth * mapHeight entries cannot overflow. Returns
     * false when the start cell does not qualify.
     */
    private static final boolean floodFill(int x, int y, byte from, byte to) {
        int start;
        if (isFillable(start = x + y * mapWidth, from)) {
            floodQueue[0] = (short) start;
            int queued = 1;
            for (int head = 0; head < queued; head++) {
                int index;
                if (isFillable(index = floodQueue[head] & 0xffff, from)) {
                    kindCounts[to]++;
                    cellIds[index] = to;
                    genFlags[index] |= 0x200;
                    int row = index / mapWidth;
                    int col;
                    if ((col = index - row * mapWidth) > 0 && isFillable(index - 1, from) && (genFlags[index - 1] & 0x200) == 0) {
                        floodQueue[queued++] = (short) (index - 1);
                        genFlags[index - 1] |= 0x200;
                    }
                    // The last column and row are not entered; those border cells keep id 0.
                    if (col < mapWidth - 2 && isFillable(index + 1, from) && (genFlags[index + 1] & 0x200) == 0) {
                        floodQueue[queued++] = (short) (index + 1);
                        genFlags[index + 1] |= 0x200;
                    }
                    if (row > 0 && isFillable(index - mapWidth, from) && (genFlags[index - mapWidth] & 0x200) == 0) {
                        floodQueue[queued++] = (short) (index - mapWidth);
                        genFlags[index - mapWidth] |= 0x200;
                    }
                    int below = index + mapWidth;
                    if (row < mapHeight - 2 && isFillable(below, from) && (genFlags[below] & 0x200) == 0) {
                        floodQueue[queued++] = (short) below;
                        genFlags[below] |= 0x200;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static final boolean isFillable(int index, byte id) {
        if (cellIds[index] == id && (genFlags[index] & 0x40) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets link bits on every grid node: bits 1 and 2 on nodes in interior rows with a neighbour
     * to the west or east, and bits 4 and 8 on interior columns with a neighbour to the north or
     * south. canStep needs the target's bit for the direction of travel.
     */
    private static final void markGrid(int step, int baseFlags) {
        for (int y = 1; y < mapHeight; y += step) {
            for (int x = 1; x < mapWidth; x += step) {
                int flags = baseFlags;
                if (y != 1 && y + step < mapHeight) {
                    if (x > 1) {
                        flags |= 1;
                    }
                    if (x + step < mapWidth) {
                        flags |= 2;
                    }
                }
                if (x != 1 && x + step < mapWidth) {
                    if (y > 1) {
                        flags |= 4;
                    }
                    if (y + step < mapHeight) {
                        flags |= 8;
                    }
                }
                setGenFlags(x, y, 1, 1, flags);
            }
        }
    }

    /**
     * Grows random paths from candidate nodes. At each node, the directions canStep allows are
     * gathered; the walk may turn at the start or when a 7-bit roll passes the turn chance while
     * fewer than maxTurns segments exist, and otherwise must go straight. It ends where no
     * direction is left, then writes its lines, adds its nodes as new candidates and saves a copy
     * of its segments.
     */
    private static final void buildPaths(int wallType, boolean wide, int step) {
        int turnChance = params[7];
        int maxTurns = Math.min(3, params[8]);
        int[] directions = new int[3];
        int size;
        segments = new byte[(size = mapWidth >= mapHeight ? mapWidth : mapHeight) / gridStep * maxTurns][SEG_FIELDS];
        if (candidates == null) {
            candidates = new byte[(size << 1) / gridStep][];
            candidateCount = 0;
        }
        int paths = size / gridStep;
        if (!wide) {
            paths = candidates.length >> 1;
        }
        int right = mapWidth - 1;
        int bottom = mapHeight - 1;
        int next;
        // Seeds candidates at the nodes along the four borders, flagged 16 so canStep accepts them
        // without an interior link bit.
        for (int y = 1; (next = y + step) < mapHeight - step; y = next) {
            addCandidate(1, next);
            setGenFlags(1, next, 1, 1, 16);
            addCandidate(right, next);
            setGenFlags(right, next, 1, 1, 16);
        }
        for (int x = 1; (next = x + step) < mapWidth - step; x = next) {
            addCandidate(next, 1);
            setGenFlags(next, 1, 1, 1, 16);
            addCandidate(next, bottom);
            setGenFlags(next, bottom, 1, 1, 16);
        }
        stepSize = step;
        for (; paths > 0 && candidateCount > 0; paths--) {
            byte[] candidate;
            int x = (candidate = candidates[randomNext() % candidateCount])[0];
            int y = candidate[1];
            int turns = 0;
            int lastDir = -1;
            lastSegment = -1;
            int options;
            do {
                options = 0;
                boolean free = lastDir == -1 || turns != maxTurns && (randomNext() & 0x7f) <= turnChance;
                if (canStep(x, y, 2, wide) && (free || lastDir == 2)) {
                    directions[options++] = 2;
                }
                if (canStep(x, y, 1, wide) && (free || lastDir == 1)) {
                    directions[options++] = 1;
                }
                if (canStep(x, y, 8, wide) && (free || lastDir == 8)) {
                    directions[options++] = 8;
                }
                if (canStep(x, y, 4, wide) && (free || lastDir == 4)) {
                    directions[options++] = 4;
                }
                removeCandidate(x, y);
                if (options > 0) {
                    int dir = directions[randomNext() % options];
                    linkStep(x, y, dir);
                    // A wide path moves a parallel node 4 cells up or left too, keeping the links
                    // of both lines used.
                    if (wide) {
                        int otherX;
                        int otherY;
                        if (dir != 4 && dir != 8) {
                            otherX = x;
                            otherY = y - 4;
                        } else {
                            otherX = x - 4;
                            otherY = y;
                        }
                        linkStep(otherX, otherY, dir);
                    }
                    // A new segment starts at each change of direction; its length grows by
                    // stepSize per step.
                    if (lastDir != dir) {
                        lastSegment++;
                        segments[lastSegment][SEG_X] = (byte) x;
                        segments[lastSegment][SEG_Y] = (byte) y;
                        segments[lastSegment][SEG_DIR] = (byte) dir;
                        segments[lastSegment][SEG_LEN] = 0;
                        lastDir = dir;
                        turns++;
                    }
                    if (dir == 1) {
                        x += stepSize;
                    } else if (dir == 2) {
                        x -= stepSize;
                    } else {
                        y = dir == 4 ? y + stepSize : y - stepSize;
                    }
                    segments[lastSegment][SEG_LEN] += stepSize;
                }
            } while (options != 0);
            removeCandidate(x, y);
            if (wide) {
                writeWidePath(wallType);
            } else {
                writeNarrowPath(wallType);
            }
            collectCandidates(wide);
            pathLastSegments[pathCount] = (byte) lastSegment;
            pathWide[pathCount] = wide;
            pathSegments[pathCount] = new byte[segments.length][SEG_FIELDS];
            int seg = segments.length;
            while (--seg >= 0) {
                int field = SEG_FIELDS;
                while (--field >= 0) {
                    pathSegments[pathCount][seg][field] = segments[seg][field];
                }
            }
            pathCount++;
        }
    }

    /**
     * Writes the two walls of each wide segment, 4 cells apart, and closes or joins them at turns
     * from the previous direction. It then writes the 3-cell floor band between them: an opening
     * record (11), a floor record (112), flag 256 and region id 1.
     */
    private static final void writeWidePath(int wallType) {
        if (lastSegment >= 0) {
            byte floorTile = typeVariants[levelType][0];
            byte prevDir = -1;
            for (int seg = 0; seg <= lastSegment; seg++) {
                byte dir = segments[seg][SEG_DIR];
                byte length = segments[seg][SEG_LEN];
                int otherX;
                int x = otherX = segments[seg][SEG_X];
                int otherY;
                int y = otherY = segments[seg][SEG_Y];
                if (dir != 1 && dir != 2) {
                    otherX -= 4;
                } else {
                    otherY -= 4;
                }
                writeSegment(x, y, length, dir, wallType);
                writeSegment(otherX, otherY, length, dir, wallType);
                // Close the walls at the turn from the previous segment
                if (dir == 4) {
                    if (prevDir == 2) {
                        writeSegment(x - 4, y, 4, 8, wallType);
                        writeSegment(x, y - 4, 4, 2, wallType);
                        writeRecord(new int[]{112, x - 3, y - 3, 4, 4, floorTile});
                        fillIds(x - 4, y - 4, 4, 4, (byte) 1);
                    } else if (prevDir == 1) {
                        writeSegment(x, y, 4, 8, wallType);
                    }
                } else if (dir == 8) {
                    if (prevDir == 2) {
                        writeSegment(x, y, 4, 2, wallType);
                    }
                } else if (dir == 1) {
                    if (prevDir == 4) {
                        writeSegment(x, y, 4, 2, wallType);
                    } else if (prevDir == 8) {
                        writeSegment(x - 4, y, 4, 8, wallType);
                        writeSegment(x, y - 4, 4, 2, wallType);
                        writeRecord(new int[]{112, x - 3, y - 3, 4, 4, floorTile});
                        fillIds(x - 4, y - 4, 4, 4, (byte) 1);
                    }
                } else if (prevDir == 8) {
                    writeSegment(x, y, 4, 8, wallType);
                }
                byte w = 3;
                byte h = length;
                if (dir == 4) {
                    x -= 3;
                } else if (dir == 8) {
                    x -= 3;
                    y -= length;
                } else {
                    h = 3;
                    w = length;
                    y -= 3;
                    if (dir == 2) {
                        x -= length;
                    }
                }
                setGenFlags(x, y, w, h, 256);
                writeRecord(new int[]{11, x, y, w, h, 1});
                writeRecord(new int[]{112, x, y, w, h, floorTile});
                fillIds(x, y, w, h, (byte) 1);
                prevDir = dir;
            }
        }
    }

    /**
     * Turns a segment into a one-cell-thick line rectangle that includes both end nodes. For x =
     * 5, y = 9, length 4 and dir 2, it covers columns 1 to 5 of row 9. The rectangle is flagged 64
     * and written as a type-9 record, which load builds into blocks.
     */
    private static final void writeSegment(int x, int y, int length, int dir, int type) {
        int w = length;
        int h = 0;
        if (dir == 2) {
            x -= length;
        } else if (dir != 1) {
            w = 0;
            h = length;
            if (dir == 8) {
                y -= length;
            }
        }
        if (x + w + 1 < mapWidth) {
            w++;
        }
        if (y + h + 1 < mapHeight) {
            h++;
        }
        setGenFlags(x, y, w, h, 64);
        writeRecord(new int[]{9, x, y, w, h, type});
    }

    /**
     * Writes one line record per segment of a narrow path.
     */
    private static final void writeNarrowPath(int wallType) {
        for (int seg = 0; seg <= lastSegment; seg++) {
            writeSegment(segments[seg][SEG_X], segments[seg][SEG_Y], segments[seg][SEG_LEN], segments[seg][SEG_DIR], wallType);
        }
    }

    /**
     * Sets the region id over a rectangle; no bounds check, so it must lie inside the grid.
     */
    private static final void fillIds(int x, int y, int w, int h, byte id) {
        int right = w + x;
        int bottom = h + y;
        while (--bottom >= y) {
            int col = right;
            while (--col >= x) {
                cellIds[bottom * mapWidth + col] = id;
            }
        }
    }

    /**
     * True for a line cell (64) not turned into floor or an opening (256). Only negative
     * coordinates are checked.
     */
    private static final boolean isPath(int x, int y) {
        if (x >= 0 && y >= 0) {
            short flags;
            if (((flags = genFlags[x + y * mapWidth]) & 0x40) == 0) {
                return false;
            }
            if ((flags & 0x100) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Uses up a link: the origin loses the bit for arriving back from the target, and the target
     * loses the bit for arriving in dir, so neither node can link this pair again.
     */
    private static final void linkStep(int x, int y, int dir) {
        int fromX = x;
        int fromY = y;
        int back = 4;
        if (dir == 1) {
            x += stepSize;
            back = 2;
        } else if (dir == 2) {
            x -= stepSize;
            back = 1;
        } else if (dir == 4) {
            y += stepSize;
            back = 8;
        } else {
            y -= stepSize;
        }
        clearGenFlags(fromX, fromY, 1, 1, back);
        clearGenFlags(x, y, 1, 1, dir);
    }

    /**
     * ORs flags over the rectangle clipped to the grid.
     */
    private static final void setGenFlags(int x, int y, int w, int h, int flags) {
        int right = Math.min(mapWidth, w + x);
        int bottom = Math.min(mapHeight, h + y);
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        while (--bottom >= top) {
            int col = right;
            while (--col >= left) {
                genFlags[col + bottom * mapWidth] |= flags;
            }
        }
    }

    /**
     * Clears flags over the rectangle without clipping, so it must lie inside the grid.
     */
    private static final void clearGenFlags(int x, int y, int w, int h, int flags) {
        int right = w + x;
        int mask = ~flags;
        int bottom = h + y;
        while (--bottom >= y) {
            int col = right;
            while (--col >= x) {
                genFlags[col + bottom * mapWidth] &= mask;
            }
        }
    }

    /**
     * Adds every node along each segment as a start candidate (both lines for a wide path), except
     * the path's first node and, for wide paths, the ends of each segment.
     */
    private static final void collectCandidates(boolean wide) {
        int sides = 1;
        if (wide) {
            sides = 2;
        }
        for (int seg = 0; seg <= lastSegment; seg++) {
            int x = segments[seg][SEG_X];
            int y = segments[seg][SEG_Y];
            byte dir = segments[seg][SEG_DIR];
            byte length = segments[seg][SEG_LEN];
            for (int pos = 0; pos < length; pos += 4) {
                if ((seg != lastSegment || pos != length - 1) && (seg != 0 || pos != 0)
                        && (!wide || pos != 0 && pos != length - 1)) {
                    int side = sides;
                    while (--side >= 0) {
                        int candidateX = x;
                        int candidateY = y;
                        if (side == 1) {
                            if (dir != 4 && dir != 8) {
                                candidateY -= 4;
                            } else {
                                candidateX -= 4;
                            }
                        }
                        addCandidate(candidateX, candidateY);
                    }
                }
                if (dir == 1) {
                    x += 4;
                } else if (dir == 2) {
                    x -= 4;
                } else if (dir == 4) {
                    y += 4;
                } else {
                    y -= 4;
                }
            }
        }
    }

    /**
     * False for floor or opening cells (256 or 1024).
     */
    private static boolean isOpen(int index) {
        if ((genFlags[index] & 0x500) != 0) {
            return false;
        }
        return true;
    }

    /**
     * For each side (two for a wide path), walks the segments cyclically from a random one. The
     * first is always processed, and the others and each 4-cell step on them pass a chance roll.
     * Each cut writes an opening record (type 11), which load applies after the line blocks to
     * remove them, and reserves a 3-wide band around it.
     */
    private static final void placeWalls(boolean wide) {
        if (lastSegment >= 0) {
            int sides = 1;
            if (wide) {
                sides = 2;
            }
            int offset = randomNext();
            int side = sides;
            while (--side >= 0) {
                boolean first = true;
                for (int i = 0; i <= lastSegment; i++) {
                    if (first || (randomNext() & 0x7f) < params[2]) {
                        byte[] segment;
                        byte dir = (segment = segments[(offset + i) % (lastSegment + 1)])[SEG_DIR];
                        byte length;
                        int steps = (length = segment[SEG_LEN]) / 4;
                        int x = segment[SEG_X];
                        int y = segment[SEG_Y];
                        if (side == 1) {
                            if (dir != 8 && dir != 4) {
                                y -= 4;
                            } else {
                                x -= 4;
                            }
                        }
                        if (dir == 8) {
                            y -= steps * 4;
                        } else if (dir == 2) {
                            x -= steps * 4;
                        }
                        int dx = 1;
                        int dy = 0;
                        if (dir == 4 || dir == 8) {
                            dx = 0;
                            dy = 1;
                        }
                        for (int step = 0; step < steps; step++) {
                            if (first || (randomNext() & 0x7f) < params[2]) {
                                int range;
                                if ((range = params[4] - params[3]) > 0) {
                                    range = randomNext() % range;
                                }
                                int maxLength = range + params[3];
                                int span;
                                int blocks = (span = Math.min((randomNext() % (steps - step) + 1) * 4, maxLength)) / 4;
                                if (span % 4 != 0) {
                                    blocks++;
                                }
                                // Starts one cell past the node and extends while cells are open
                                // and no line runs alongside, up to the chosen length.
                                int along = step * 4 + 1;
                                int cx = x + along * dx;
                                int cy = y + along * dy;
                                int run = 0;
                                int index;
                                while (run < blocks * 4 && cx < mapWidth - 1 && cy < mapHeight - 1 && isOpen(index = cx + cy * mapWidth)
                                        && (cy <= 0 || cx <= 0 || cy >= mapHeight - 1 || cx >= mapWidth - 1 || (dx == 1
                                        ? (genFlags[index + mapWidth] & 0x40) == 0 && (genFlags[index - mapWidth] & 0x40) == 0
                                        : (genFlags[index + 1] & 0x40) == 0 && (genFlags[index - 1] & 0x40) == 0))) {
                                    cx += dx;
                                    cy += dy;
                                    run++;
                                }
                                if (run != 0) {
                                    int wallLength;
                                    int usedBlocks = (wallLength = Math.min(maxLength, run)) / 4;
                                    // A length that is an exact multiple of 4 is shortened by one
                                    // so the opening stops before the next node.
                                    if (wallLength % 4 != 0) {
                                        usedBlocks++;
                                    } else {
                                        wallLength--;
                                    }
                                    int w = wallLength;
                                    int h = 1;
                                    if (dx == 1) {
                                        cx = x + along;
                                    } else {
                                        cy = y + along;
                                        w = 1;
                                        h = wallLength;
                                    }
                                    writeRecord(new int[]{11, cx, cy, w, h, 1});
                                    setGenFlags(cx, cy, w, h, 3328);
                                    int reserveX;
                                    int reserveY;
                                    int reserveW;
                                    int reserveH;
                                    if (w == 1 && h == 1) {
                                        reserveX = cx - 1;
                                        reserveY = cy - 1;
                                        reserveW = 3;
                                        reserveH = 3;
                                    } else if (dx == 0) {
                                        reserveX = cx - 1;
                                        reserveY = cy;
                                        reserveW = 3;
                                        reserveH = h;
                                    } else {
                                        reserveX = cx;
                                        reserveY = cy - 1;
                                        reserveW = w;
                                        reserveH = 3;
                                    }
                                    setGenFlags(reserveX, reserveY, reserveW, reserveH, 32);
                                    // Some openings are refilled: flagged as line again and lined
                                    // with objects, with a stretch of decorated tiles when the
                                    // roll allows and the opening is long enough.
                                    if ((randomNext() & 0x7f) < params[5]) {
                                        setGenFlags(cx, cy, w, h, 64);
                                        int count = decorTable[levelType][0].length;
                                        boolean decorated = !(!first && (randomNext() & 0x7f) >= params[6] || wallLength < count);
                                        int decorStart = 0;
                                        if (wallLength > count) {
                                            decorStart = randomNext() % (wallLength - count);
                                        }
                                        for (int pos = 0; pos < wallLength; pos++) {
                                            byte tile = decorTable[levelType][1][0];
                                            if (decorated && (levelType == 1 || pos >= decorStart && pos < decorStart + count)) {
                                                tile = decorTable[levelType][0][(cx + cy) % count];
                                            }
                                            placeObject(mapId(tile + dx, 1), cx, cy);
                                            cx += dx;
                                            cy += dy;
                                        }
                                    }
                                    first = false;
                                    // Skips the steps the opening already covered.
                                    step += usedBlocks - 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether a path may step from node (x, y) in dir. The target must stay inside the grid, must
     * be a wide-grid node when wide, and must have the dir bit. Non-candidate nodes also need an
     * interior link bit for that axis.
     */
    private static final boolean canStep(int x, int y, int dir, boolean wide) {
        int index = y * mapWidth + x;
        if ((genFlags[index] & 0x10) == 0) {
            boolean blocked = (genFlags[index] & 0xc) == 0;
            if (dir == 4 || dir == 8) {
                blocked = (genFlags[index] & 3) == 0;
            }
            if (blocked) {
                return false;
            }
        }
        int target;
        if (dir == 2) {
            if (x - stepSize < 1) {
                return false;
            }
            target = index - stepSize;
        } else if (dir == 1) {
            if (x + stepSize >= mapWidth) {
                return false;
            }
            target = index + stepSize;
        } else if (dir == 4) {
            if (y + stepSize >= mapHeight) {
                return false;
            }
            target = index + mapWidth * stepSize;
        } else {
            if (y - stepSize < 1) {
                return false;
            }
            target = index - mapWidth * stepSize;
        }
        if (wide && (genFlags[target] & 0x80) == 0) {
            return false;
        }
        if ((genFlags[target] & dir) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds a node once, while capacity remains and only when it has some but not all of the four
     * link bits, so dead or fully unlinked nodes are skipped.
     */
    private static final void addCandidate(int x, int y) {
        int i = candidateCount;
        while (--i >= 0) {
            if (x == candidates[i][0] && y == candidates[i][1]) {
                return;
            }
        }
        if (candidateCount < candidates.length) {
            int index = y * mapWidth + x;
            if ((genFlags[index] & 0xf) != 0 && (genFlags[index] & 0xf) != 15) {
                byte[] candidate;
                (candidate = new byte[2])[0] = (byte) x;
                candidate[1] = (byte) y;
                candidates[candidateCount++] = candidate;
            }
        }
    }

    /**
     * Drops the node from the list by compacting it and clears its candidate flag. Coordinates are
     * unique, so the count drops by at most one.
     */
    private static final void removeCandidate(int x, int y) {
        int kept = 0;
        int i;
        for (i = 0; i < candidateCount; i++) {
            candidates[kept] = candidates[i];
            if (candidates[i][0] == x && candidates[i][1] == y) {
                clearGenFlags(x, y, 1, 1, 16);
            } else {
                kept++;
            }
        }
        if (kept < i) {
            candidateCount--;
        }
    }

    /**
     * Writes each value as one byte (DataOutputStream.write keeps the low 8 bits), so ids and
     * coordinates must fit in 0-255. It counts the record for load; an IOException is swallowed.
     */
    private static final void writeRecord(int[] values) {
        try {
            int i = 0;
            while (i < values.length) {
                dataOut.write(values[i++]);
            }
            remainingRecords++;
        } catch (IOException e) {
        }
    }

    /**
     * Reads a level and rebuilds the map. It seeks to the level's entry, reads size and record
     * count, and seeds the generator from the level number so random placements repeat. Immediate
     * commands (header, triggers, scripts, groups, travel) are handled while reading; the rest are
     * cached and applied afterwards in a fixed order, after which fixEdges runs and the generator
     * is reseeded from the clock.
     */
    public static final void load(DataInputStream stream, int level, Actor[] actors, short[][] types, Image[] spriteImages,
            Image[] rightImages, Image[] leftImages) throws IOException {
        actorDefs = types;
        TileMap.actors = actors;
        int left = 0;
        int top = 33;
        // Skips a leading byte and the 4-byte entries of earlier levels, then skips forward by the
        // value in this level's entry.
        stream.skip(1 + (level << 2));
        stream.skip(stream.readInt());
        mapWidth = stream.read();
        mapHeight = stream.read();
        remainingRecords = stream.readShort();
        recordCount = 0;
        setSeed(19088743 + level);
        while (remainingRecords > 0) {
            int command = stream.read();
            // Number of bytes to keep for later, -1 when the record is handled here
            int length = -1;
            switch (command) {
                case 0: {
                    DCWasabi.nextLevel = stream.read();
                    levelType = stream.read();
                    levelVariant = stream.read();
                    stream.read();
                    spawnX = stream.read();
                    if (spawnX == 255) {
                        spawnX = -1;
                    }
                    spawnY = stream.read();
                    if (spawnY == 255) {
                        spawnY = -1;
                    }
                    // A nonzero flag means the level is generated: the stream is replaced by
                    // generateLevel's output, whose first three bytes are read below as the
                    // entrance record.
                    if (stream.read() != 0) {
                        params = new int[18];
                        for (int i = 0; i < 18; i++) {
                            params[i] = stream.read();
                        }
                        stream.close();
                        System.gc();
                        stream = generateLevel();
                        params = null;
                    }
                    // The map view leaves a 33-pixel band at the top and bottom of the screen.
                    setupView(spriteImages, rightImages, leftImages, left, top, GameScreen.getScreenWidth() - left,
                            GameScreen.getScreenHeight() - (top << 1), mapWidth, mapHeight);
                    typeEnabled = new boolean[39];
                    shapeEnabled = new boolean[32];
                    enableType(36);
                    enableType(levelType == 3 ? 2 : 1);
                    enableType(0);
                    records = new byte[remainingRecords][];
                    extraRecords = new byte[256][];
                    // The record count includes the header record handled here, so records has one
                    // spare slot.
                    addExtraRecord(stream.read(), stream.read(), stream.read(), 0);
                    break;
                }
                case 1:
                    DCWasabi.addTriggerZone(new byte[]{stream.readByte(), stream.readByte(), stream.readByte(),
                            stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte()});
                    break;
                case 2:
                case 4:
                    DCWasabi.addScript(new byte[]{(byte) command, stream.readByte(), stream.readByte(), stream.readByte()});
                    break;
                case 3:
                    DCWasabi.addScript(new byte[]{3, stream.readByte()});
                    break;
                case 5:
                case 6:
                    DCWasabi.addScript(new byte[]{(byte) command, stream.readByte(), stream.readByte()});
                    break;
                case 7: {
                    byte first = stream.readByte();
                    // left and top are reused as scratch here and in cases 8 and 111; the header
                    // record must come first, because setupView reads them.
                    left = stream.read();
                    byte[] data;
                    (data = new byte[2 + left])[0] = 7;
                    data[1] = first;
                    for (top = 0; top < left; top++) {
                        data[top + 2] = stream.readByte();
                    }
                    DCWasabi.addScript(data);
                    break;
                }
                case 8: {
                    left = stream.read();
                    top = stream.read();
                    int width = stream.read();
                    int height = stream.read();
                    int levels = 1;
                    int[] shapes;
                    (shapes = new int[3])[0] = entryCodes[stream.read()];
                    shapes[1] = stream.read();
                    shapes[2] = stream.read();
                    enableType(6);
                    enableShape(shapes[0]);
                    // A stored value of 0 means the level is absent; otherwise value - 1 indexes
                    // entryCodes, so 2 selects entry 1.
                    if (shapes[1]-- != 0) {
                        levels = 2;
                        shapes[1] = entryCodes[shapes[1]];
                        enableShape(shapes[1]);
                        if (shapes[2]-- != 0) {
                            levels = 3;
                            shapes[2] = entryCodes[shapes[2]];
                            enableShape(shapes[2]);
                        }
                    }
                    placeGroup(left, top, width, height, levels, 6, shapes[0], shapes, stream.read(), stream.read() == 1);
                    for (int i = 0; i < 3; i++) {
                        int count = stream.read();
                        int gap = stream.read();
                        int shape = stream.read();
                        if (i < levels && count != 0) {
                            // Stripe specs are read for all three levels even when unused, so the
                            // stream stays aligned.
                            placeStripes(left, top, width, height, count, gap, exitCodes[shape], i);
                        }
                    }
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 112:
                    length = 5;
                    break;
                case 20:
                    // The first byte is the category count; it is consumed here and not stored,
                    // and with each pair taking 2 bytes plus 4 bytes for the area, 5 categories
                    // give 14.
                    length = stream.read() * 2 + 4;
                    break;
                case 32:
                case 33:
                case 108:
                case 109:
                case 126:
                    length = 3;
                    break;
                case 89:
                case 113:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 123:
                case 124:
                case 125:
                case 127:
                case 128:
                case 129:
                    length = 4;
                    break;
                case 110:
                    length = 6;
                    break;
                case 119:
                case 120:
                case 121:
                case 122:
                    length = 2;
                    break;
                case 111: {
                    byte first = stream.readByte();
                    byte[] data;
                    (data = new byte[left = 1 + stream.read() * 3])[0] = first;
                    for (int i = 1; i < left; i++) {
                        data[i] = stream.readByte();
                    }
                    DCWasabi.addTravel(data);
                    break;
                }
                default: {
                    // Other commands are object ids: types with def[11] == 1 take three bytes at
                    // once, and others are cached with two.
                    int type = mapId(command, 1);
                    if (actorDefs[type][11] == 1) {
                        addExtraRecord(stream.read(), stream.read(), stream.read(), type);
                    } else {
                        length = 2;
                    }
                    break;
                }
            }
            if (length >= 0) {
                readRecord(command, length, stream);
            }
            remainingRecords--;
        }
        stream.close();
        if (dataBytes != null) {
            dataBytes.close();
            dataOut.close();
            dataBytes = null;
            dataOut = null;
        }
        System.gc();
        // Order matters: line blocks (9) come before the openings (11) that clear them, and floors
        // and item groups before the type and slot overrides. The final unfiltered pass applies
        // whatever is left.
        applyRecords(9);
        applyRecords(11);
        applyRecords(112);
        applyRecords(20);
        applyRecords(117);
        applyRecords(118);
        applyRecords(113);
        applyRecords(114);
        applyRecords(115);
        applyRecords(116);
        applyRecords(119);
        applyRecords(120);
        applyRecords(121);
        applyRecords(122);
        applyRecords(124);
        applyRecords(125);
        applyRecords(127);
        applyRecords(128);
        applyRecords(129);
        applyRecords(89);
        applyRecords(32);
        applyRecords(33);
        applyRecords(-1);
        records = null;
        fixEdges();
        setSeed(System.currentTimeMillis());
    }

    /**
     * Sets sprites at one level over the rectangle, alternating between the two entries of the
     * chosen pattern cell by cell; the toggle carries across rows.
     */
    private static final void fillPattern(int x, int y, int w, int h, int level, int pattern) {
        byte[][] patterns = {{4, 5}, {19, 19}, {21, 22}, {23, 24}};
        int right = w + x;
        int toggle = 0;
        int bottom = h + y;
        while (--bottom >= y) {
            int col = right;
            while (--col >= x) {
                setCellSlot(col, bottom, level, patterns[pattern][toggle]);
                enableShape(patterns[pattern][toggle]);
                toggle = toggle + 1 & 1;
            }
        }
    }

    /**
     * Along the right column and bottom row, without the corners, repeats count cells of the shape
     * followed by gap untouched cells.
     */
    private static final void placeStripes(int x, int y, int w, int h, int count, int gap, int shape, int level) {
        int pos = 0;
        int period = gap + count;
        for (int row = y + 1; row < y + h - 1; row++) {
            if (pos < count) {
                setCellSlot(x + w - 1, row, level, shape);
            }
            pos = (pos + 1) % period;
        }
        int colPos = 0;
        for (int col = x + 1; col < x + w - 1; col++) {
            if (colPos < count) {
                setCellSlot(col, y + h - 1, level, shape);
            }
            colPos = (colPos + 1) % period;
        }
        enableShape(shape);
    }

    /**
     * Caches a record as the command byte followed by length bytes.
     */
    private static final void readRecord(int command, int length, DataInputStream stream) throws IOException {
        byte[] record;
        (record = new byte[length + 1])[0] = (byte) command;
        for (int i = 1; i <= length; i++) {
            record[i] = stream.readByte();
        }
        records[recordCount++] = record;
    }

    /**
     * Applies cached records, newest first, whose command matches filter, or all of them for -1.
     * The inner switch clears the records it handles, while those handled by the outer cases stay
     * and run again in the unfiltered pass.
     */
    private static final void applyRecords(int filter) {
        int i = recordCount;
        while (--i >= 0) {
            byte[] record;
            if ((record = records[i]) != null) {
                int command = record[0] & 0xff;
                int shape = -1;
                if (filter != -1 && command != filter) {
                    continue;
                }
                switch (command) {
                    case 10:
                        fillPattern(record[1], record[2], record[3], record[4], 0, record[5]);
                        continue;
                    case 108:
                        shape = 18;
                        break;
                    case 109:
                        break;
                    case 110:
                        fillPattern(record[1], record[2], record[3], record[4], record[5], record[6]);
                        continue;
                    // These cases fall through so each can pick its shape, often by whether the
                    // area is wider than tall, and end in one setRegionType call.
                    case 117:
                        shape = 0;
                    case 113:
                        if (shape == -1) {
                            shape = 22;
                            if (record[3] > record[4]) {
                                shape = 20;
                            }
                        }
                    case 114:
                        if (shape == -1) {
                            shape = 27;
                            if (record[3] > record[4]) {
                                shape = 25;
                            }
                        }
                    case 115:
                        if (shape == -1) {
                            shape = 33;
                            if (record[3] > record[4]) {
                                shape = 32;
                            }
                        }
                    case 116:
                        if (shape == -1) {
                            shape = 23;
                        }
                    case 123:
                        if (shape == -1) {
                            shape = 19;
                            if (record[3] > record[4]) {
                                shape = 18;
                            }
                        }
                    case 124:
                        if (shape == -1) {
                            shape = 3;
                        }
                    case 125:
                        if (shape == -1) {
                            shape = 17;
                        }
                    case 127:
                        if (shape == -1) {
                            shape = 14;
                        }
                    case 128:
                        if (shape == -1) {
                            shape = 6;
                        }
                    case 129:
                        if (shape == -1) {
                            shape = 15;
                        }
                    case 118:
                        if (shape == -1) {
                            shape = 34;
                            if (record[3] > record[4]) {
                                shape = 35;
                            }
                        }
                        setRegionType(record[1], record[2], record[3], record[4], shape);
                        enableType(shape);
                        continue;
                    // Same fall-through pattern for single cells.
                    case 119:
                        shape = 28;
                    case 120:
                        if (shape == -1) {
                            shape = 29;
                        }
                    case 121:
                        if (shape == -1) {
                            shape = 30;
                        }
                    case 122:
                        if (shape == -1) {
                            shape = 31;
                        }
                        setCellType(record[1], record[2], shape);
                        enableType(shape);
                        continue;
                    default:
                        switch (command) {
                            case 9:
                                placeRoutePieces(record[1], record[2], record[3], record[4], 1, record[5]);
                                enableShape(record[5]);
                                break;
                            case 11:
                                placeGroupRegion(record[1], record[2], record[3], record[4], record[5]);
                                break;
                            case 20: {
                                int length = record.length;
                                byte height = record[--length];
                                byte width = record[--length];
                                byte top = record[--length];
                                byte left = record[--length];
                                boolean[] used = new boolean[width * height];
                                int pos = 1;
                                int groups = length - 1 >> 1;
                                while (--groups >= 0) {
                                    byte type = record[pos++];
                                    int count = record[pos++];
                                    while (--count >= 0) {
                                        int tries = 2;
                                        while (--tries >= 0) {
                                            int dx = randomNext() % width;
                                            int dy = randomNext() % height;
                                            // Each item gets two tries at a random unused cell of
                                            // the area that no sized actor covers.
                                            if (!used[dx + dy * width] && !isMarked(left + dx + (top + dy) * mapWidth)) {
                                                used[dx + dy * width] = true;
                                                addExtraRecord(left + dx, top + dy, -1, type);
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 33:
                                // Outside level type 2, these records also put shape 12 at two
                                // cells on either side: in the row for 33, in the column for 32.
                                if (levelType != 2) {
                                    setCellSlot(record[1] + 1, record[2], 0, 12);
                                    setCellSlot(record[1] - 2, record[2], 0, 12);
                                }
                            case 32:
                                addExtraRecord(record[1], record[2], record[3], mapId(command, 1));
                                if (levelType != 2) {
                                    enableShape(12);
                                    if (command == 32) {
                                        setCellSlot(record[1], record[2] + 1, 0, 12);
                                        setCellSlot(record[1], record[2] - 2, 0, 12);
                                    }
                                }
                                break;
                            case 89:
                                setCellSlot(record[1], record[2], record[4], record[3]);
                                enableShape(record[3]);
                                break;
                            case 112: {
                                byte type = record[5];
                                setRegionType(record[1], record[2], record[3], record[4], type);
                                enableType(type);
                                break;
                            }
                            case 126: {
                                byte type = record[3];
                                setCellType(record[1], record[2], type);
                                enableType(type);
                                break;
                            }
                            default:
                                // Objects 65 and 66 are dropped when a level-0 block stands on
                                // their cell.
                                if (command != 65 && command != 66 || !hasBlockAt(record[1] + record[2] * mapWidth, 0)) {
                                    addExtraRecord(record[1], record[2], -1, mapId(command, 1));
                                }
                                break;
                        }
                        records[i] = null;
                        continue;
                }
                if (shape == -1) {
                    shape = 20;
                }
                setCellSlot(record[1], record[2], record[3], shape);
                enableShape(shape);
            }
        }
    }

    /**
     * Clears blocks over the rectangle, then gives cells inside a group rectangle that group's
     * floor type; cells outside keep type 0 from clearAndMark.
     */
    private static final void placeGroupRegion(int x, int y, int w, int h, int levels) {
        clearAndMark(x, y, w, h, levels, 0);
        int right = w + x;
        int bottom = h + y;
        while (--bottom >= y) {
            int col = right;
            while (--col >= x) {
                int type;
                if ((type = groupTypeAt(col, bottom)) != -1) {
                    setCellType(col, bottom, type);
                }
            }
        }
    }

    /**
     * Record that a shape or type index is used, so its sprite is known to be needed.
     */
    private static final void enableShape(int shape) {
        shapeEnabled[shape] = true;
    }

    private static final void enableType(int type) {
        typeEnabled[type] = true;
    }

    /**
     * Stores a placement in the first free of 256 slots, with a fourth byte when extra is not -1.
     */
    private static final void addExtraRecord(int x, int y, int extra, int type) {
        for (int i = 0; i < 256; i++) {
            if (extraRecords[i] == null) {
                byte[] record = new byte[3];
                if (extra != -1) {
                    (record = new byte[4])[3] = (byte) extra;
                }
                record[0] = (byte) type;
                record[1] = (byte) x;
                record[2] = (byte) y;
                extraRecords[i] = record;
                return;
            }
        }
    }

    // Replaces floor tiles just below blocks with their edge variants
    private static final void fixEdges() {
        // Maps each floor type to its edge variant; types without a pair map to themselves.
        byte[] edgeTypes = new byte[39];
        byte type = 39;
        while (--type >= 1) {
            edgeTypes[type] = type;
        }
        for (int i = 0; i < cellTypePairs.length; i += 2) {
            edgeTypes[cellTypePairs[i]] = cellTypePairs[i | 1];
        }
        int x = mapWidth;
        while (--x >= 0) {
            // Scans down each column: a block sets a counter to its height, and cells within that
            // many rows below get the edge variant. A block of height 2 at y = 3 changes y = 4 and
            // y = 5. Inside a group, only the first cell below changes.
            int shadow = 0;
            int index = x;
            for (int y = 0; y < mapHeight; y++) {
                shadow--;
                if (hasBlockAt(index, 0)) {
                    shadow = blockHeight(index);
                } else if (shadow >= 0) {
                    if (findGroup(x, y, 0, 0) != 0) {
                        shadow = 0;
                    }
                    byte edge = edgeTypes[getCellType(x, y, 0)];
                    setCellType(x, y, edge);
                    enableType(edge);
                }
                index += mapWidth;
            }
        }
    }

    // Linear congruential generator using the constants of java.util.Random
    private static void setSeed(long seed) {
        randomSeed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    /**
     * Returns 24 bits of the state, always non-negative, so callers can use % and & directly as
     * indexes.
     */
    public static final int randomNext() {
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 16) & 0xffffff;
    }
}
