package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Frames come either from a palette image (subtype 101) or from encoded image bytes decoded per
 * frame.
 */
public final class Animation extends Resource {

    public Image[] frames;
    private PaletteImage header;
    private byte[] frameData;
    private int frameWidth;
    private int frameHeight;
    private boolean looping = false;

    public Animation(String path, int type, int subtype) {
        super(path, type, subtype);
    }

    protected final void parseData(DataInputStream dis) throws IOException {
        if (subtype == 101) {
            // Palette-index based animation
            header = new PaletteImage();
            header.read(dis, true);
            frameWidth = header.getWidth();
            frameHeight = header.getHeight();
        } else {
            // Raw image bytes of the first frame
            frameData = new byte[fileLength - 14];
            dis.readFully(frameData);
        }
    }

    public final void splitFrames(byte[] pixelData, int dataLen, int frameSize, int frameCount) {
        if (subtype == 101) {
            // PaletteImage-based: nothing to split
            return;
        }
        // Frame f overwrites frameSize bytes at offset dataLen - 14 with slice f-1 of pixelData,
        // then decodes the shared buffer again. With frameSize 64, frame 2 uses
        // pixelData[64..127]. frameCount must be at least 1.
        frames = new Image[frameCount];
        frames[0] = Image.createImage(frameData, 0, frameData.length);
        for (int f = 1; f < frameCount; f++) {
            System.arraycopy(pixelData, frameSize * (f - 1), frameData, dataLen - 14, frameSize);
            frames[f] = Image.createImage(frameData, 0, frameData.length);
        }
        frameWidth = frames[0].getWidth();
        frameHeight = frames[0].getHeight();
    }

    public final void release() {
        // For subtypes other than 101, splitFrames must have run first, or frames is null here.
        if (subtype != 101) {
            for (int f = 0; f < frames.length; f++) {
                frames[f] = null;
            }
            frames = null;
        } else {
            header.clear();
            header = null;
        }
        frameWidth = 0;
        frameHeight = 0;
        super.release();
    }
}
