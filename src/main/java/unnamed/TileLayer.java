/*
 * Holds one grid layer of a TileMap: a row-major array of tile codes drawn from the map's tile
 * sheets, plus per-row flag data read through getTileFlags. load fills both from the map stream.
 * draw renders the visible tiles, and drawArea redraws selected flagged tiles inside a clip box.
 * Regions in a static table shared by every TileLayer force a flag of 1 over the tiles they cover,
 * ahead of the row data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer extends MapLayer {
  /**
   * Holds one code per tile at index row * columns + col; -1 means no tile.
   */
  private short[] tiles;
  /**
   * Byte 0 of each row tells its form: 0 for an all-zero row, 1 for plain bytes, 2 for run-length
   * pairs.
   */
  private byte[][] rowData;
  private int rowCount;
  private int rowDataSize;
  /**
   * Eight slots of {id, firstCol, lastCol, firstRow, lastRow}; an id of -1 marks a free slot.
   */
  private static int[][] regionSlots;

  static {
    TileLayer.regionSlots = new int[8][5];
  }

  public TileLayer(final TileMap map) {
    super(map);
    // The table is shared, so constructing any TileLayer frees every region added before it.
    for (int i = 0; i < TileLayer.regionSlots.length; ++i) {
      for (int j = 0; j < 5; ++j) {
        TileLayer.regionSlots[i][j] = -1;
      }
    }
  }

  public final void release() {
    tiles = null;
    for (int i = 0; i < rowCount; ++i) {
      rowData[i] = null;
    }
    rowData = null;
  }

  public final void draw(final Graphics g, final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
    final int pixelWidth = map.getPixelWidth();
    final int pixelHeight = map.getPixelHeight();
    final int tileWidth = map.tileWidth;
    final int tileHeight = map.tileHeight;
    final int columns = map.columns;
    // The view is clamped to the map and its start snapped down to a tile edge. Tiles are then
    // drawn at their offset from the unclamped view. Example: with 16-pixel tiles and viewX 37,
    // columns start at x 32 and the first one is drawn at -5.
    int startX = Math.max(viewX, 0);
    int y = Math.max(viewY, 0);
    final int endX = Math.min(startX + viewWidth, pixelWidth);
    final int endY = Math.min(y + viewHeight, pixelHeight);
    startX -= startX % tileWidth;
    for (y -= y % tileHeight; y < endY; y += tileHeight) {
      for (int x = startX; x < endX; x += tileWidth) {
        final short tile;
        if ((tile = tiles[(y / tileHeight * columns + x / tileWidth)]) != -1) {
          drawTile(g, tile, x - viewX, y - viewY);
        }
      }
    }
  }

  /**
   * Redraws only tiles flagged 18 or 19 inside the pixel box clipX..clipY2 whose run of the same flag
   * down the column ends below pixel clipY2, counting one extra row unless the run reaches the map
   * edge. The range viewX..viewX+viewWidth, viewY..viewY+viewHeight is not clamped and must lie within the map.
   */
  public final void drawArea(final Graphics g, final int viewX, final int viewY, final int viewWidth,
                             final int viewHeight, final int clipX, final int clipY, final int clipX2, final int clipY2) {
    final int tileWidth = map.tileWidth;
    final int tileHeight = map.tileHeight;
    final int columns = map.columns;
    final int firstCol = viewX / tileWidth;
    final int firstRow = viewY / tileHeight;
    final int lastCol = (viewX + viewWidth) / tileWidth;
    final int lastRow = (viewY + viewHeight) / tileHeight;
    for (int i = firstRow; i <= lastRow; ++i) {
      for (int j = firstCol; j <= lastCol; ++j) {
        final short tile;
        if ((tile = tiles[i * columns + j]) != -1) {
          final int tileFlags = getTileFlags(j, i);
          if ((tileFlags == 18 || tileFlags == 19) && j >= clipX / tileWidth && j <= clipX2 / tileWidth
              && i >= clipY / tileHeight && i <= clipY2 / tileHeight) {
            // runEnd becomes the first row below this column's run of equal flags. Unless the run
            // reaches the bottom row, one more row is counted before the comparison with clipY2.
            // Example: with 16-pixel tiles and flag 18 in rows 3 and 4 only, runEnd is 5 and
            // endRow is 6, so the tile is drawn when clipY2 is below 96.
            int runEnd = i;
            int endRow;
            while (runEnd < map.rows && getTileFlags(j, runEnd) == tileFlags) {
              ++runEnd;
            }
            if (runEnd < map.rows) {
              endRow = runEnd + 1;
            } else {
              endRow = runEnd;
            }
            if (endRow * map.tileHeight > clipY2) {
              drawTile(g, tile, j * tileWidth - viewX, i * tileHeight - viewY);
            }
          }
        }
      }
    }
  }

  public final void drawOverlay(final Graphics g, final int viewX, final int viewY) {
  }

  protected final void update() {
  }

  public final void load(final DataInputStream dataInputStream) throws IOException {
    // Layout: columns * rows shorts of tile codes, two skipped bytes, the plain-row size and the
    // row count as shorts, then each row led by its type byte.
    final int tileCount = map.columns * map.rows;
    tiles = new short[tileCount];
    for (int i = 0; i < tileCount; ++i) {
      tiles[i] = dataInputStream.readShort();
    }
    dataInputStream.readByte();
    dataInputStream.readByte();
    rowDataSize = dataInputStream.readShort();
    rowCount = dataInputStream.readShort();
    rowData = new byte[rowCount][];
    for (int i = 0; i < rowCount; ++i) {
      final byte rowType;
      if ((rowType = dataInputStream.readByte()) == 0) {
        rowData[i] = new byte[1];
        rowData[i][0] = 0;
      } else if (rowType == 1) {
        // Index 0 keeps the type, so getTileFlags reads column c at index c + 1.
        rowData[i] = new byte[1 + rowDataSize];
        dataInputStream.readFully(rowData[i], 1, rowDataSize);
        rowData[i][0] = 1;
      } else {
        int runCount;
        // The pair count is read as unsigned, so it can be up to 255. The array keeps the type at
        // index 0, leaves index 1 unused and stores pairs from index 2. Example: 3 pairs give 8
        // bytes, filled at indices 2 to 7.
        if ((runCount = dataInputStream.readByte()) < 0) {
          runCount += 256;
        }
        rowData[i] = new byte[(runCount + 1) << 1];
        dataInputStream.readFully(rowData[i], 2, runCount << 1);
        rowData[i][0] = 2;
      }
    }
  }

  public static boolean addRegion(final int id, final int x1, final int x2, final int y1, final int y2) {
    int i = 0;
    int slot;
    // Coordinates are pixels, divided by 16 into tile units whatever the map's tile size. The
    // first slot that holds this id or is free is taken. So a free slot ahead of an existing entry
    // with the same id gets a second entry. Returns false when all eight slots hold other ids.
    for (slot = -1; i < TileLayer.regionSlots.length; ++i) {
      if (TileLayer.regionSlots[i][0] == id || TileLayer.regionSlots[i][0] == -1) {
        slot = i;
        break;
      }
    }
    if (slot == -1) {
      return false;
    }
    TileLayer.regionSlots[slot][0] = id;
    TileLayer.regionSlots[slot][1] = x1 / 16;
    TileLayer.regionSlots[slot][2] = x2 / 16;
    TileLayer.regionSlots[slot][3] = y1 / 16;
    TileLayer.regionSlots[slot][4] = y2 / 16;
    return true;
  }

  /**
   * Frees only the first slot with this id, and returns false if there is none.
   */
  public static boolean removeRegion(final int id) {
    int i;
    int slot;
    for (i = 0, slot = -1; i < TileLayer.regionSlots.length; ++i) {
      if (TileLayer.regionSlots[i][0] == id) {
        slot = i;
        break;
      }
    }
    if (slot == -1) {
      return false;
    }
    TileLayer.regionSlots[slot][0] = -1;
    return true;
  }

  public final int getTileFlags(final int col, final int row) {
    int i = 0;
    int inRegion;
    while (true) {
      inRegion = 0;
      // A tile inside any active region returns 1 before row data is read. Coordinates outside the
      // map, or rows beyond those loaded, also return 1.
      if (i >= TileLayer.regionSlots.length) {
        break;
      }
      if (TileLayer.regionSlots[i][0] != -1 && col >= TileLayer.regionSlots[i][1]
          && col <= TileLayer.regionSlots[i][2] && row >= TileLayer.regionSlots[i][3]
          && row <= TileLayer.regionSlots[i][4]) {
        inRegion = 1;
        break;
      }
      ++i;
    }
    if (inRegion != 0) {
      return 1;
    }
    if (col >= 0 && row >= 0 && col < map.columns && row < map.rows) {
      if (row >= rowData.length) {
        return 1;
      }
      if (rowData[row][0] == 0) {
        return 0;
      }
      // Plain rows hold one byte per column from index 1. Run-length rows hold (value, length) byte
      // pairs from index 2, with unsigned lengths. Example: pairs (5,3),(0,4) give 5 for columns 0-2
      // and 0 for columns 3-6. Reading past the row end returns 1.
      try {
        if (rowData[row][0] == 1) {
          // The byte is signed, so stored values above 127 come back negative.
          return rowData[row][col + 1];
        }
        int j = 2;
        int runEnd = 0;
        do {
          runEnd += rowData[row][j + 1];
          if (rowData[row][j + 1] < 0) {
            runEnd += 256;
          }
          j += 2;
        } while (runEnd < col + 1);
        j -= 2;
        return rowData[row][j];
      } catch (Exception ex) {
        ex.printStackTrace();
        return 1;
      }
    }
    return 1;
  }

  /**
   * Bits 12-15 pick the tile sheet and bits 0-7 the tile in it, counted row by row. 0x100 mirrors
   * horizontally, 0x200 vertically, and both rotate 180. Example: a 64-pixel sheet with 16-pixel
   * tiles takes tile 6 from (32, 16).
   */
  private void drawTile(final Graphics g, final int tile, final int x, final int y) {
    // tile arrives sign-extended from a short, so the mask after the shift keeps bits 12-15 as a
    // value from 0 to 15.
    final int sheet = tile >> 12 & 0xF;
    final int flipBits = tile & 0xF00;
    final int index = tile & 0xFF;
    final Image image;
    // Only frame 0 of the sheet is used, and its width gives the number of tiles per sheet row.
    final int tilesPerRow = (image = map.tileSheets[sheet].frames[0]).getWidth() / map.tileWidth;
    final int srcX = index % tilesPerRow * map.tileWidth;
    final int srcY = index / tilesPerRow * map.tileHeight;
    int transform = 0;
    // Both bits are tested first, because either bit alone selects a different transform.
    if ((flipBits & 0x100) != 0x0 && (flipBits & 0x200) != 0x0) {
      transform = Sprite.TRANS_ROT180;
    } else if ((flipBits & 0x100) != 0x0) {
      transform = Sprite.TRANS_MIRROR;
    } else if ((flipBits & 0x200) != 0x0) {
      transform = Sprite.TRANS_MIRROR_ROT180;
    }
    // Anchor 20 is TOP | LEFT, which places the tile's top-left corner at x, y.
    g.drawRegion(image, srcX, srcY, map.tileWidth, map.tileHeight, transform, x, y, 20);
  }
}
