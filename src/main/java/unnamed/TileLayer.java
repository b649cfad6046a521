package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends MapLayer {
  private short[] tiles;
  private byte[][] rowData;
  private int rowCount;
  private int rowDataSize;
  /**
   * Slots are shared by all layers: id (-1 marks free), first and last column, first and last row.
   */
  private static int[][] regionSlots;

  static {
    TileLayer.regionSlots = new int[8][5];
  }

  public TileLayer(final TileMap map) {
    super(map);
    // Every new TileLayer frees all slots, so regions added before are dropped.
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

  /**
   * The view is clipped to the map and its start snapped down to a tile edge. Example: with
   * 16-pixel tiles, camera x 37 starts at 32 and draws at x -5. A tile of -1 is empty.
   */
  public final void draw(final Graphics g, final int n, final int n2, final int n3, final int n4) {
    final int pixelWidth = map.getPixelWidth();
    final int pixelHeight = map.getPixelHeight();
    final int tileWidth = map.tileWidth;
    final int tileHeight = map.tileHeight;
    final int columns = map.columns;
    int min = Math.max(n, 0);
    int min2 = Math.max(n2, 0);
    final int min3 = Math.min(min + n3, pixelWidth);
    final int min4 = Math.min(min2 + n4, pixelHeight);
    min -= min % tileWidth;
    for (min2 -= min2 % tileHeight; min2 < min4; min2 += tileHeight) {
      for (int i = min; i < min3; i += tileWidth) {
        final short n5;
        if ((n5 = tiles[(min2 / tileHeight * columns + i / tileWidth)]) != -1) {
          drawTile(g, n5, i - n, min2 - n2);
        }
      }
    }
  }

  /**
   * Redraws only tiles flagged 18 or 19 inside the pixel box n5..n8 whose run of the same flag
   * down the column ends below pixel n8, counting one extra row unless the run reaches the map
   * edge. The range n..n+n3, n2..n2+n4 is not clamped and must lie within the map.
   */
  public final void drawArea(final Graphics g, final int n, final int n2, final int n3,
                             final int n4, final int n5, final int n6, final int n7, final int n8) {
    final int tileWidth = map.tileWidth;
    final int tileHeight = map.tileHeight;
    final int columns = map.columns;
    final int n9 = n / tileWidth;
    final int n10 = n2 / tileHeight;
    final int n11 = (n + n3) / tileWidth;
    final int n12 = (n2 + n4) / tileHeight;
    for (int i = n10; i <= n12; ++i) {
      for (int j = n9; j <= n11; ++j) {
        final short n13;
        if ((n13 = tiles[i * columns + j]) != -1) {
          final int tileFlags = getTileFlags(j, i);
          if ((tileFlags == 18 || tileFlags == 19) && j >= n5 / tileWidth && j <= n7 / tileWidth
              && i >= n6 / tileHeight && i <= n8 / tileHeight) {
            int n14 = i;
            int n15;
            while (n14 < map.rows && getTileFlags(j, n14) == tileFlags) {
              ++n14;
            }
            if (n14 < map.rows) {
              n15 = n14 + 1;
            } else {
              n15 = n14;
            }
            if (n15 * map.tileHeight > n8) {
              drawTile(g, n13, j * tileWidth - n, i * tileHeight - n2);
            }
          }
        }
      }
    }
  }

  public final void drawOverlay(final Graphics g, final int n, final int n2) {
  }

  protected final void update() {
  }

  /**
   * Layout: columns*rows tile shorts, two skipped bytes, row size, row count, then per row a type
   * byte. Type 0 has no data, type 1 has rowDataSize bytes, and type 2 has an unsigned run count
   * and that many byte pairs.
   */
  public final void load(final DataInputStream dataInputStream) throws IOException {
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
        rowData[i] = new byte[1 + rowDataSize];
        dataInputStream.readFully(rowData[i], 1, rowDataSize);
        rowData[i][0] = 1;
      } else {
        int runCount;
        if ((runCount = dataInputStream.readByte()) < 0) {
          runCount += 256;
        }
        // Two header bytes plus the pairs, so 3 runs take 8 bytes. Byte 0 holds the row type, and
        // byte 1 stays unused so pairs start at index 2.
        rowData[i] = new byte[(runCount + 1) << 1];
        dataInputStream.readFully(rowData[i], 2, runCount << 1);
        rowData[i][0] = 2;
      }
    }
  }

  /**
   * Reuses the first slot that has the same id or is free, whichever comes first, and returns
   * false when all 8 are taken. Pixel bounds are divided by 16 whatever map.tileWidth is, so 40
   * becomes tile 2.
   */
  public static boolean addRegion(final int n, final int n2, final int n3, final int n4, final int n5) {
    int i = 0;
    int n7;
    for (n7 = -1; i < TileLayer.regionSlots.length; ++i) {
      if (TileLayer.regionSlots[i][0] == n || TileLayer.regionSlots[i][0] == -1) {
        n7 = i;
        break;
      }
    }
    if (n7 == -1) {
      return false;
    }
    TileLayer.regionSlots[n7][0] = n;
    TileLayer.regionSlots[n7][1] = n2 / 16;
    TileLayer.regionSlots[n7][2] = n3 / 16;
    TileLayer.regionSlots[n7][3] = n4 / 16;
    TileLayer.regionSlots[n7][4] = n5 / 16;
    return true;
  }

  /**
   * Frees only the first slot with this id.
   */
  public static boolean removeRegion(final int n) {
    int i;
    int n2;
    for (i = 0, n2 = -1; i < TileLayer.regionSlots.length; ++i) {
      if (TileLayer.regionSlots[i][0] == n) {
        n2 = i;
        break;
      }
    }
    if (n2 == -1) {
      return false;
    }
    TileLayer.regionSlots[n2][0] = -1;
    return true;
  }

  /**
   * Column and row are tile indices. A region covering the tile, a tile off the map, or a row past
   * rowData all give 1.
   */
  public final int getTileFlags(final int n, final int n2) {
    int i = 0;
    final int n3 = 0;
    int n4;
    while (true) {
      n4 = n3;
      if (i >= TileLayer.regionSlots.length) {
        break;
      }
      if (TileLayer.regionSlots[i][0] != -1 && n >= TileLayer.regionSlots[i][1]
          && n <= TileLayer.regionSlots[i][2] && n2 >= TileLayer.regionSlots[i][3]
          && n2 <= TileLayer.regionSlots[i][4]) {
        n4 = 1;
        break;
      }
      ++i;
    }
    if (n4 != 0) {
      return 1;
    }
    if (n >= 0 && n2 >= 0 && n < map.columns && n2 < map.rows) {
      if (n2 >= rowData.length) {
        return 1;
      }
      if (rowData[n2][0] == 0) {
        return 0;
      }
      // Plain rows hold one byte per column from index 1. Run-length rows hold (value, length) byte
      // pairs from index 2, with unsigned lengths. Example: pairs (5,3),(0,4) give 5 for columns 0-2
      // and 0 for columns 3-6. Reading past the row end returns 1.
      try {
        if (rowData[n2][0] == 1) {
          return rowData[n2][n + 1];
        }
        int j = 2;
        int n5 = 0;
        do {
          n5 += rowData[n2][j + 1];
          if (rowData[n2][j + 1] < 0) {
            n5 += 256;
          }
          j += 2;
        } while (n5 < n + 1);
        j -= 2;
        return rowData[n2][j];
      } catch (Exception ex) {
        ex.printStackTrace();
        return 1;
      }
    }
    return 1;
  }

  /**
   * Bits 12-15 pick the actor sheet and bits 0-7 the tile in it, counted row by row. 0x100 mirrors
   * horizontally, 0x200 vertically, and both rotate 180. Example: a 64-pixel sheet with 16-pixel
   * tiles takes tile 6 from (32, 16).
   */
  private void drawTile(final Graphics g, final int n, final int n2, final int n3) {
    final int n4 = n >> 12 & 0xF;
    final int n5 = n & 0xF00;
    final int n6 = n & 0xFF;
    final Image image;
    final int n7 = (image = map.actors[n4].frames[0]).getWidth() / map.tileWidth;
    final int n8 = n6 % n7 * map.tileWidth;
    final int n9 = n6 / n7 * map.tileHeight;
    int n10 = 0;
    if ((n5 & 0x100) != 0x0 && (n5 & 0x200) != 0x0) {
      n10 = 3;
    } else if ((n5 & 0x100) != 0x0) {
      n10 = 2;
    } else if ((n5 & 0x200) != 0x0) {
      n10 = 1;
    }
    g.drawRegion(image, n8, n9, map.tileWidth, map.tileHeight, n10, n2, n3, 20);
  }
}
