/*
 * Records the last pointer gesture as bit flags and ignores the coordinates. A press sets 1, a
 * drag adds 4, and a release adds 8 after a drag or else sets 2. So press, drag, release leaves
 * 13, and press, release leaves 2.
 */
package unnamed;

public final class PointerState {
  private static PointerState instance;
  private int state;

  public static PointerState getInstance() {
    if (instance == null) {
      instance = new PointerState();
    }
    return instance;
  }

  /**
   * Replaces any earlier flags, starting a new gesture.
   */
  public final void onPress(final int x, final int y) {
    this.state = 1;
  }

  public final void onRelease(final int x, final int y) {
    if ((this.state & 0x4) != 0x0) {
      this.state |= 0x8;
    } else {
      this.state = 2;
    }
  }

  public final void onDrag(final int x, final int y) {
    this.state |= 0x4;
  }
}
