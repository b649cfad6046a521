package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageObject extends Resource {
  public int anchorY;
  public Image image;
  public int kind;

  public ImageObject(final String path, final int type, final int subtype) {
    super(path, type, subtype);
  }

  public final void release() {
    super.release();
    image = null;
  }

  /**
   * Layout: a type byte, an unsigned anchor byte only when the kind is 1, a skipped int, then
   * image data read to the end.
   */
  protected final void parseData(final DataInputStream dataInputStream) {
    try {
      kind = dataInputStream.readByte();
      if (kind == 1) {
        // Adding 256 keeps stored bytes 128-255 from turning negative.
        if ((anchorY = dataInputStream.readByte()) < 0) {
          anchorY += 256;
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
