package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite layer that splits the map into cells of viewWidth by viewHeight pixels. Each cell keeps
 * the indices of the sprites near it, so drawing one cell only tests that cell's list instead of
 * every sprite.
 */
public final class SpriteGrid extends MapLayer {

    // Data loaded from level file
    private short[] imageIds;
    private short[] xs;
    private short[] ys;
    /**
     * The index is row * gridCols + col. Each entry lists sprite indices in ascending order,
     * because load scans the sprites in file order.
     */
    private short[][] cells;   // spatial grid: each cell holds indices of sprites overlapping it

    // Pending sprites (checked for overlap against later sprites)
    private short[][] pending;
    /**
     * Both lists hold rows of {sprite index, slot in the current cell list} and have room for 100
     * rows. A 101st distinct sprite throws ArrayIndexOutOfBoundsException.
     */
    private int pendingCount;

    // Overlay sprites (drawn in the overlay pass)
    private short[][] overlay;
    /**
     * Reset only by update, so sprites from several drawArea calls collect here until the next
     * update.
     */
    private int overlayCount;

    public SpriteGrid(TileMap mapRef) {
        super(mapRef);
    }

    public final void release() {
        // After this, draw, drawArea and markOverlaps throw NullPointerException until load runs
        // again.
        imageIds = null;
        xs = null;
        ys = null;
        for (int i = 0; i < map.getPixelHeight() / map.viewHeight; i++) {
            cells[i] = null;
        }
        cells = null;
        pending = null;
        overlay = null;
    }

    /**
     * Draws every sprite of one grid cell that overlaps the region starting at (xOffset, yOffset).
     * cellWidth and cellHeight must equal the viewWidth and viewHeight that load used, or the cell
     * index points at the wrong list.
     */
    public final void draw(Graphics g, int xOffset, int yOffset, int cellWidth, int cellHeight) {
        int totalWidth = map.getPixelWidth();
        int totalHeight = map.getPixelHeight();
        int gridCols = totalWidth / cellWidth;

        int cellRow = yOffset / cellHeight;
        int cellCol = xOffset / cellWidth;

        // Clamp to last row/col
        if (cellRow > 0 && yOffset + cellHeight > totalHeight) {
            // A region running past the map edge has no cell of its own. The previous cell covers
            // it because load extends each cell one cell right and down. Example: height 500 and
            // cell 160 give rows 0-2; yOffset 480 maps to row 3, which becomes row 2, covering y
            // 320 to 640.
            cellRow--;
        }
        if (cellCol > 0 && xOffset + cellWidth > totalWidth) {
            cellCol--;
        }

        short[] cellIndices = cells[cellRow * gridCols + cellCol];
        int count = cellIndices.length;

        for (int i = 0; i < count; i++) {
            int spriteIdx = cellIndices[i];

            int packed = imageIds[spriteIdx];
            int absX = xs[spriteIdx];
            int absY = ys[spriteIdx];

            // The low 12 bits of an image id select the image and the top 4 bits hold flip flags, so
            // 0x1005 is image 5 mirrored horizontally.
            Image spriteImg = map.imageObjects[packed & 0xfff].image;
            int spriteW = spriteImg.getWidth();
            int spriteH = spriteImg.getHeight();
            int rightX = xs[spriteIdx] + spriteW;
            int bottomY = ys[spriteIdx] + spriteH;

            // Check overlap with the cell region
            boolean inRegion = (rightX > xOffset)
                    && (absX < xOffset + cellWidth)
                    && (bottomY > yOffset)
                    && (absY < yOffset + cellHeight);

            // The edges here are strict while load uses inclusive ones, so a sprite that only
            // touches the region is listed but not drawn.
            if (inRegion) {
                int flipBits = packed & 0xf000;
                // Draw at local position relative to the region
                drawImage(g, 0, 0, spriteW, spriteH,
                        absX - xOffset, absY - yOffset, spriteImg, flipBits);
            }
        }
    }
    //  drawArea collects the sprites of one cell that touch the clip area:
    //  kind 2 sprites go to the overlay list, other sprites whose y plus
    //  anchor lies past clipY2 go to the pending list. Pending sprites are
    //  drawn at once; the overlay list is drawn later by drawOverlay.
    //
    public final void drawArea(Graphics g, int xOffset, int yOffset,
                               int cellWidth, int cellHeight,
                               int clipX, int clipY, int clipX2, int clipY2) {
        // Allocated once and reused. update must have allocated overlay before the first call, or
        // addOverlay throws NullPointerException.
        if (pending == null) {
            pending = new short[100][2];
        }
        pendingCount = 0;

        int totalWidth = map.getPixelWidth();
        int totalHeight = map.getPixelHeight();
        int gridCols = totalWidth / cellWidth;

        int cellRow = yOffset / cellHeight;
        int cellCol = xOffset / cellWidth;

        // Clamp to last row/col
        if (cellRow > 0 && yOffset + cellHeight > totalHeight) {
            cellRow--;
        }
        if (cellCol > 0 && xOffset + cellWidth > totalWidth) {
            cellCol--;
        }

        short[] cellIndices = cells[cellRow * gridCols + cellCol];
        int count = cellIndices.length;

        for (int i = 0; i < count; i++) {
            int spriteIdx = cellIndices[i];
            int imgIdx = imageIds[spriteIdx] & 0xfff;

            // Skip sprites of kind 0
            if (map.imageObjects[imgIdx].kind == 0) {
                continue;
            }

            Image spriteImg = map.imageObjects[imgIdx].image;
            int absX = xs[spriteIdx];
            int absY = ys[spriteIdx];
            int rightX = xs[spriteIdx] + spriteImg.getWidth();
            int bottomY = ys[spriteIdx] + spriteImg.getHeight();

            // Must overlap with both the cell region AND the visible clip area
            boolean inCell = (rightX > xOffset)
                    && (absX < xOffset + cellWidth)
                    && (bottomY > yOffset)
                    && (absY < yOffset + cellHeight);
            boolean inClip = (rightX > clipX)
                    && (absX < clipX2)
                    && (bottomY > clipY)
                    && (absY < clipY2);

            if (inCell && inClip) {
                if (map.imageObjects[imgIdx].kind == 2) {
                    // Kind 2: drawn later by drawOverlay
                    addOverlay(spriteIdx, i);
                } else if (absY + map.imageObjects[imgIdx].anchorY > clipY2) {
                    // Anchor lies past the clip bottom: drawn now
                    addPending(spriteIdx, i);
                }
            }
        }

        // Pull in overlapping sprites, then sort both lists by sprite index
        if (pendingCount > 0) {
            // Sorting must follow this call, because sortByKey moves only the sprite index column
            // and the cell slots no longer belong to their rows afterwards. Ascending index is
            // file order, so later sprites are drawn over earlier ones.
            markOverlaps(cellIndices, 0, xOffset, yOffset, cellWidth, cellHeight);
            sortByKey(pendingCount, pending);
        }
        // The overlay list also holds sprites from earlier drawArea calls of this frame.
        sortByKey(overlayCount, overlay);

        // Draw the pending list now
        drawList(g, xOffset, yOffset, pendingCount, pending);

    }

    //  Draws the overlay list collected by drawArea.
    //
    public final void drawOverlay(Graphics g, int xOffset, int yOffset) {
        drawList(g, xOffset, yOffset, overlayCount, overlay);
    }

    /**
     * Starts a new frame by clearing the overlay list that drawArea fills and drawOverlay draws.
     */
    protected final void update() {
        // Reset overlay list and lazy-allocate if needed

        if (overlay == null) {
            overlay = new short[100][2];
        }
        overlayCount = 0;
    }

    private void markOverlaps(short[] cellIndices, int startIdx, int xOffset, int yOffset, int cellWidth, int cellHeight) {
        int i = startIdx;
        while (true) {
            int spriteIdx = pending[i][0];

            // Current sprite's placement and image
            int packedA = imageIds[spriteIdx];
            Image imgA = map.imageObjects[packedA & 0xfff].image;
            int x1 = xs[spriteIdx];
            int y1 = ys[spriteIdx];
            int x2 = xs[spriteIdx] + imgA.getWidth();
            int y2 = ys[spriteIdx] + imgA.getHeight();

            // Check against all sprites later in the cell's index list
            for (int j = pending[i][1] + 1; j < cellIndices.length; j++) {
                int otherIdx = cellIndices[j];
                int packedB = imageIds[otherIdx];
                Image imgB = map.imageObjects[packedB & 0xfff].image;

                int bx1 = xs[otherIdx];
                int by1 = ys[otherIdx];
                int bx2 = xs[otherIdx] + imgB.getWidth();
                int by2 = ys[otherIdx] + imgB.getHeight();

                // Sprite B must overlap this cell region
                boolean bInRegion = (bx2 > xOffset) && (bx1 < xOffset + cellWidth)
                        && (by2 > yOffset) && (by1 < yOffset + cellHeight);

                if (!bInRegion) {
                    continue;
                }

                // Check bounding box overlap between the two sprites
                boolean overlapX = (bx2 > x1) && (bx1 < x2);
                boolean overlapY = (by2 > y1) && (by1 < y2);

                if (overlapX && overlapY) {
                    // Overlapping sprite B goes to the appropriate list
                    if (map.imageObjects[packedB & 0xfff].kind == 2) {
                        // Kind 2 sprites join the overlay list but are not expanded further, since
                        // only pending entries are walked.
                        addOverlay(otherIdx, j);
                    } else {
                        addPending(otherIdx, j);
                    }
                }
            }

            if (i + 1 >= pendingCount) {
                break;
            }
            i++;
        }
    }

    /**
     * Draws the whole image of each listed sprite at its position relative to the offset, in list
     * order.
     */
    private void drawList(Graphics g, int xOffset, int yOffset, int count, short[][] list) {
        for (int i = 0; i < count; i++) {
            int spriteIdx = list[i][0];

            int packed = imageIds[spriteIdx];
            Image spriteImg = map.imageObjects[packed & 0xfff].image;
            int absX = xs[spriteIdx];
            int absY = ys[spriteIdx];
            int flipBits = packed & 0xf000;

            drawImage(g, 0, 0, spriteImg.getWidth(), spriteImg.getHeight(),
                    absX - xOffset, absY - yOffset, spriteImg, flipBits);
        }
    }

    /**
     * Selection sort of a [spriteIndex][cellSlot] pair list, ascending by
     * sprite index. Only the sprite index column is moved.
     */
    private static void sortByKey(int count, short[][] list) {
        // Quadratic, which stays small with at most 100 rows.
        for (int i = 0; i < count - 1; i++) {
            int minIdx = i;
            for (int j = i + 1; j < count; j++) {
                if (list[j][0] < list[minIdx][0]) {
                    minIdx = j;
                }
            }
            if (i != minIdx) {
                short tmp = list[i][0];
                list[i][0] = list[minIdx][0];
                list[minIdx][0] = tmp;
            }
        }
    }

    /**
     * Adds a sprite to the pending list unless it is already present.
     */
    private void addPending(int spriteIdx, int cellSlot) {
        // The linear search keeps each sprite once even when several pending sprites overlap it.
        for (int i = 0; i < pendingCount; i++) {
            if (pending[i][0] == spriteIdx) {
                return;  // already in list
            }
        }
        pending[pendingCount][0] = (short) spriteIdx;
        pending[pendingCount][1] = (short) cellSlot;
        pendingCount++;
    }

    /**
     * Adds a sprite to the overlay list unless it is already present.
     */
    private void addOverlay(int spriteIdx, int cellSlot) {
        for (int i = 0; i < overlayCount; i++) {
            if (overlay[i][0] == spriteIdx) {
                return;  // already in list
            }
        }
        overlay[overlayCount][0] = (short) spriteIdx;
        overlay[overlayCount][1] = (short) cellSlot;
        overlayCount++;
    }

    public final void load(DataInputStream dis) {
        // Reads a short count followed by that many {image id, x, y} short triples, then builds the
        // grid. map.imageObjects must already be loaded, because sprite sizes come from the
        // images. A negative count throws NegativeArraySizeException. Checked exceptions pass
        // through unchanged via rethrow.
        try {
            // Read flat sprite list
            short spriteCount = dis.readShort();
            imageIds = new short[spriteCount];
            xs = new short[spriteCount];
            ys = new short[spriteCount];

            for (int i = 0; i < spriteCount; i++) {
                imageIds[i] = dis.readShort();
                xs[i] = dis.readShort();
                ys[i] = dis.readShort();
            }

            int totalWidth = map.getPixelWidth();
            int totalHeight = map.getPixelHeight();
            int cellWidth = map.viewWidth;
            int cellHeight = map.viewHeight;
            // Integer division drops a partial last column and row. The extended regions below
            // still cover that strip.
            int gridCols = totalWidth / cellWidth;
            int gridRows = totalHeight / cellHeight;

            // Allocate spatial grid
            cells = new short[gridCols * gridRows][];

            // Temporary array used during build
            short[] tempList = new short[imageIds.length];

            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    // Region boundaries for this cell (extended by one extra cell
                    // to the right and down to catch sprites that overhang the cell)
                    int regionLeft = col * cellWidth;
                    int regionTop = row * cellHeight;
                    // Example: with viewWidth 240, col 1 spans x 240 to 720 inclusive. The build
                    // does cells times sprites image lookups.
                    int regionRight = (col + 2) * cellWidth;
                    int regionBottom = (row + 2) * cellHeight;

                    int count = 0;

                    // Check every sprite for overlap with this region
                    for (int i = 0; i < imageIds.length; i++) {
                        int packed = imageIds[i];
                        Image spriteImg = map.imageObjects[packed & 0xfff].image;

                        int sx1 = xs[i];
                        int sy1 = ys[i];
                        int sx2 = xs[i] + spriteImg.getWidth();
                        int sy2 = ys[i] + spriteImg.getHeight();

                        // Bounding box overlap test
                        boolean overlapX = (sx2 >= regionLeft) && (sx1 <= regionRight);
                        boolean overlapY = (sy2 >= regionTop) && (sy1 <= regionBottom);

                        if (overlapX && overlapY) {
                            tempList[count++] = (short) i;
                        }
                    }

                    // Store the collected indices in the grid cell
                    cells[row * gridCols + col] = new short[count];
                    System.arraycopy(tempList, 0, cells[row * gridCols + col], 0, count);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int getTileFlags(int x, int y) {
        // This layer holds no tile flags, so -1 is the answer for every position.
        return -1;
    }

    private static void drawImage(Graphics g, int srcX, int srcY,
                                  int srcW, int srcH, int dstX, int dstY, Image img, int flipBits) {
        // A flip takes the source origin from the opposite edge so the same srcW by srcH part is
        // shown; callers here pass full image sizes, so it stays 0. A vertical flip is a mirror plus
        // a half turn.
        int regionX = 0;
        int regionY = 0;

        // Default transform: no flip
        int transform = 0;

        int imgW = img.getWidth();
        int imgH = img.getHeight();

        // Bit 12 (0x1000) = horizontal flip
        // Bit 13 (0x2000) = vertical flip
        if ((flipBits & 0x1000) != 0 && (flipBits & 0x2000) != 0) {
            // Both flips: rotate 180 degrees
            transform = Sprite.TRANS_ROT180;
            regionX = imgW - srcW;
            regionY = imgH - srcH;
        } else if ((flipBits & 0x1000) != 0) {
            // Horizontal flip only
            transform = Sprite.TRANS_MIRROR;
            regionX = imgW - srcW;
        } else if ((flipBits & 0x2000) != 0) {
            // Vertical flip only
            transform = Sprite.TRANS_MIRROR_ROT180;
            regionY = imgH - srcH;
        }

        // 20 = TOP | LEFT alignment flags
        g.drawRegion(img, regionX, regionY, srcW, srcH, transform, dstX, dstY, 20);
    }

    /**
     * The unchecked cast to a type variable is erased, so checked exceptions escape without a
     * throws clause. It never returns; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
