package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of a TileMap, created and loaded by TileMap.parseData in file order.
 */
public abstract class MapLayer {
  protected TileMap map;

  public MapLayer(final TileMap map) {
    this.map = map;
  }

  public abstract void load(final DataInputStream p0) throws IOException;

  public abstract void draw(final Graphics p0, final int p1, final int p2, final int p3, final int p4);

  public abstract void drawArea(final Graphics p0, final int p1, final int p2, final int p3, final int p4,
                                         final int p5, final int p6, final int p7, final int p8);

  public abstract void drawOverlay(final Graphics p0, final int p1, final int p2);

  protected abstract void update();

  /**
   * Takes a tile column and row, not pixels; TileMap.queryLayers treats a positive result as a
   * hit.
   */
  public abstract int getTileFlags(final int p0, final int p1);

  public abstract void release();
}
