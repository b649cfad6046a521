/*
 * Loads a tile map resource and draws it. parseData first loads the child resources, keeping
 * animations as tile sheets and ImageObjects apart, then reads the grid size, the tile size and
 * each layer, and each layer loads its own data. draw paints an optional fixed background and a
 * horizontally repeating parallax strip. It then draws every layer at the shared static camera
 * position and finally lets each layer update. queryLayers converts pixel coordinates to tiles and
 * asks the layers for flags in order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Resource {
  protected Animation[] tileSheets;
  protected ImageObject[] imageObjects;
  public MapLayer[] layers;
  public int columns;
  public int rows;
  public int tileWidth;
  public int tileHeight;
  public int layerCount;
  public static int cameraX;
  public static int cameraY;
  public int viewWidth;
  public int viewHeight;
  /**
   * Screen space kept below the map view, which makes the view 240 by 282.
   */
  private int hudHeight = 38;
  private Image background;
  private Image scrollImage;
  private int scrollY;
  private int scrollDivisor;

  public TileMap(final String path, final int type, final int subtype) {
    super(path, type, subtype);
    viewWidth = 240;
    viewHeight = 320 - hudHeight;
  }

  /**
   * The int after the first image and the last int are not stored. scrollY is used as the y
   * position of scrollImage.
   */
  public final void setBackground(final Image background, final int backgroundY, final Image scrollImage, final int scrollY,
                                  final int n2) {
    this.background = background;
    this.scrollImage = scrollImage;
    this.scrollY = scrollY;
    // The strip scrolls at a fifth of the camera speed.
    scrollDivisor = 5;
  }

  /**
   * Call only after parseData has filled tileSheets and imageObjects.
   */
  public final void release() {
    super.release();
    // Layers release their own data before their references are dropped. Tile sheets are only
    // unreferenced, while image objects are also released.
    for (int i = 0; i < layerCount; ++i) {
      layers[i].release();
      layers[i] = null;
    }
    layers = null;
    for (int j = 0; j < tileSheets.length; ++j) {
      tileSheets[j] = null;
    }
    tileSheets = null;
    for (int k = 0; k < imageObjects.length; ++k) {
      imageObjects[k].release();
      imageObjects[k] = null;
    }
    imageObjects = null;
    childPaths = null;
    childTypes = null;
    childFlags = null;
    // Asks the VM to collect the freed map data right away.
    System.gc();
  }

  protected final void parseData(final DataInputStream dataInputStream) throws IOException {
    int sheetCount = 0;
    int imageObjectCount = 0;
    // The counts size the arrays from declared child types 1 and 22, while the loop below places
    // children by their loaded class.
    for (int i = 0; i < childTypes.length; ++i) {
      if (childTypes[i] == 1) {
        ++sheetCount;
      } else if (childTypes[i] == 22) {
        ++imageObjectCount;
      }
    }
    tileSheets = new Animation[sheetCount];
    imageObjects = new ImageObject[imageObjectCount];
    sheetCount = 0;
    imageObjectCount = 0;
    Object child = null;
    for (int i = 0; i < childPaths.length; ++i) {
      if ((child = loadChild(i)) instanceof Animation) {
        tileSheets[sheetCount] = (Animation) child;
        tileSheets[sheetCount].splitFrames(null, 0, 0, 1);
        ++sheetCount;
      } else if (child instanceof ImageObject) {
        imageObjects[imageObjectCount] = (ImageObject) child;
        ++imageObjectCount;
      }
    }
    // The grid size is read as shorts, and the tile size and layer count as signed bytes. Each
    // layer then has a type byte followed by its own data.
    columns = dataInputStream.readShort();
    rows = dataInputStream.readShort();
    tileWidth = dataInputStream.readByte();
    tileHeight = dataInputStream.readByte();
    layerCount = dataInputStream.readByte();
    layers = new MapLayer[layerCount];
    for (int i = 0; i < layerCount; ++i) {
      // Types 0 and 1 build a layer. Any other type leaves the slot null and reads nothing for it.
      switch (dataInputStream.readByte()) {
        case 0: {
          layers[i] = new TileLayer(this);
          break;
        }
        case 1: {
          layers[i] = new SpriteGrid(this);
          break;
        }
      }
      if (layers[i] != null) {
        layers[i].load(dataInputStream);
      }
    }
  }

  public final void draw(final Graphics g) {
    if (background != null) {
      g.drawImage(background, 0, 0, 20);
    }
    if (scrollImage != null) {
      // Offset into the strip, taken from the camera. Example: cameraX 1100 with a 200-pixel strip
      // gives 220 % 200 = 20. Copies are drawn at x -20 and 180, and the loop ends at 380 for a
      // view 240 wide.
      int offset = cameraX / scrollDivisor % scrollImage.getWidth();
      int offset2 = offset + 30;
      int x = 0;
      // the second cursor only keeps the loop going, nothing is drawn with it
      int x2 = 0;
      while (x < viewWidth || x2 < viewWidth) {
        if (x < viewWidth) {
          g.drawImage(scrollImage, x - offset, scrollY, 20);
        }
        final int step = scrollImage.getWidth() - offset;
        final int step2 = scrollImage.getWidth() - offset2;
        x += step;
        x2 += step2;
        offset = 0;
        offset2 = 0;
      }
    }
    // Layers are drawn in file order, so later ones paint over earlier ones. Updates run only
    // after all layers are drawn.
    for (int i = 0; i < layerCount; ++i) {
      layers[i].draw(g, cameraX, cameraY, viewWidth, viewHeight);
    }
    for (int i = 0; i < layerCount; ++i) {
      layers[i].update();
    }
  }

  public final int getPixelWidth() {
    return tileWidth * columns;
  }

  public final int getPixelHeight() {
    return tileHeight * rows;
  }

  /**
   * Example: with 16-pixel tiles, pixel (40, 70) asks for column 2, row 4. If no layer reports a
   * positive value, the last layer's result is returned, or 0 when there are no layers.
   */
  public final int queryLayers(final int x, final int y) {
    int flags = 0;
    // stops at the first layer that reports positive flags
    for (int i = 0; i < layerCount && (flags = layers[i].getTileFlags(x / tileWidth, y / tileHeight)) <= 0; ++i) {
    }
    return flags;
  }

  /**
   * The camera is static, so every map shares it; draw reads it.
   */
  public static void setCamera(final int cameraX, final int cameraY) {
    TileMap.cameraX = cameraX;
    TileMap.cameraY = cameraY;
  }
}
