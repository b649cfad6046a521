package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageObject extends Resource {
  public int paletteIndex;
  public Image image;
  public int type2;

  public ImageObject(final String s, final int n, final int n2) {
    super(s, n, n2);
  }

  public final void release() {
    super.release();
    image = null;
  }

  /**
   * Layout: a type byte, an unsigned palette byte only when the type is 1, a skipped int, then
   * image data read to the end.
   */
  protected final void parseData(final DataInputStream dataInputStream) {
    try {
      type2 = dataInputStream.readByte();
      if (type2 == 1) {
        // Adding 256 keeps stored bytes 128-255 from turning negative.
        if ((paletteIndex = dataInputStream.readByte()) < 0) {
          paletteIndex += 256;
        }
      }
      dataInputStream.readInt();
      image = Image.createImage(dataInputStream);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // passes checked exceptions through without declaring them
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
