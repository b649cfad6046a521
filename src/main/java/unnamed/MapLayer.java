/*
 * Defines what each map layer does for TileMap. load reads the layer's own data from the map
 * stream, draw and drawArea render it relative to a view offset, and update runs after every layer
 * is drawn. getTileFlags answers queries in column and row units.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class MapLayer {
  protected TileMap map;

  public MapLayer(final TileMap map) {
    this.map = map;
  }

  /**
   * Must read exactly this layer's bytes, because the next layer's type byte follows directly in
   * the same stream.
   */
  public abstract void load(final DataInputStream in) throws IOException;

  public abstract void draw(final Graphics g, final int viewX, final int viewY, final int viewWidth, final int viewHeight);

  public abstract void drawArea(final Graphics g, final int viewX, final int viewY, final int viewWidth, final int viewHeight,
                                         final int clipX, final int clipY, final int clipX2, final int clipY2);

  public abstract void drawOverlay(final Graphics g, final int viewX, final int viewY);

  protected abstract void update();

  public abstract int getTileFlags(final int col, final int row);

  public abstract void release();
}
