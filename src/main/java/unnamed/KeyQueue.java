/*
 * Turns raw key codes into bit values and keeps them in two ways. The latest value is a held state
 * that a release clears, and a small ring buffer keeps presses that pollKey drains in order.
 * Keypad digits, star and pound each get their own bit. Codes 1, 2, 5 and 6 and several negative
 * codes share the direction and fire bits of keypad 2, 4, 6, 8 and 5.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyQueue {
  private static KeyQueue instance;
  private int capacity;
  private int[] keyBuffer;
  private int tail;
  private int head;
  private int keyState;

  public static KeyQueue getInstance() {
    if (instance == null) {
      instance = new KeyQueue();
    }
    return instance;
  }

  private KeyQueue() {
    // There are three slots, but head equal to tail means empty, so at most two presses wait.
    capacity = 3;
    tail = 0;
    head = 0;
    keyBuffer = new int[3];
  }

  public final void recordKey(final int keyCode) {
    // Unlisted codes map to 0, which is still queued and still overwrites the held state.
    int keyState = 0;
    switch (keyCode) {
      case -7:
        keyState = 524288;
        break;
      case Canvas.KEY_NUM9:
        keyState = 131072;
        break;
      case -6:
        keyState = 262144;
        break;
      case Canvas.KEY_NUM7:
        keyState = 32768;
        break;
      case -5:
      case Canvas.KEY_NUM5:
        keyState = 16;
        break;
      case -4:
      case 5:
      case Canvas.KEY_NUM6:
        keyState = 2;
        break;
      case -3:
      case 2:
      case Canvas.KEY_NUM4:
        keyState = 1;
        break;
      case -1:
      case 1:
      case Canvas.KEY_NUM2:
        keyState = 4;
        break;
      case Canvas.KEY_NUM0:
        keyState = 512;
        break;
      case Canvas.KEY_NUM1:
        keyState = 1024;
        break;
      case Canvas.KEY_NUM3:
        keyState = 4096;
        break;
      case Canvas.KEY_POUND:
        keyState = 64;
        break;
      case Canvas.KEY_STAR:
        keyState = 32;
        break;
      case -2:
      case 6:
      case Canvas.KEY_NUM8:
        keyState = 8;
        break;
    }
    this.keyState = keyState;
    this.keyBuffer[this.head] = keyState;
    if (++this.head >= this.capacity) {
      this.head = 0;
    }
    // A full buffer drops its oldest entry. If A, B and C are recorded with none polled, the tail
    // moves past A, so pollKey returns B and then C.
    if (this.head == this.tail && ++this.tail >= this.capacity) {
      this.tail = 0;
    }
  }

  public final void releaseKey() {
    this.keyState = 0;
  }

  public final int getKeyState() {
    return this.keyState;
  }

  public final void clearKeyState() {
    this.keyState = 0;
  }

  /**
   * Drops all queued presses by moving the indices; the buffer contents are left as they are.
   */
  public final void reset() {
    this.tail = 0;
    this.head = 0;
    this.keyState = 0;
  }

  public final int pollKey() {
    // Returns 0 when empty, the same value as a queued unmapped key.
    if (this.head == this.tail) {
      return 0;
    }
    final int key = this.keyBuffer[this.tail];
    if (++this.tail == this.capacity) {
      this.tail = 0;
    }
    return key;
  }
}
