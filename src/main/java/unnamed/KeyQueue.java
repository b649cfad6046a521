package unnamed;

/**
 * Ring buffer of three slots that holds at most two unread key states; head equal to tail means
 * empty.
 */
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
    capacity = 3;
    tail = 0;
    head = 0;
    keyBuffer = new int[3];
  }

  /**
   * Key codes without a case map to state 0, which is still stored and queued.
   */
  public final void recordKey(final int n) {
    int keyState = 0;
    switch (n) {
      case -7:
        keyState = 524288;
        break;
      case 57:
        keyState = 131072;
        break;
      case -6:
        keyState = 262144;
        break;
      case 55:
        keyState = 32768;
        break;
      case -5:
      case 53:
        keyState = 16;
        break;
      case -4:
      case 5:
      case 54:
        keyState = 2;
        break;
      case -3:
      case 2:
      case 52:
        keyState = 1;
        break;
      case -1:
      case 1:
      case 50:
        keyState = 4;
        break;
      case 48:
        keyState = 512;
        break;
      case 49:
        keyState = 1024;
        break;
      case 51:
        keyState = 4096;
        break;
      case 35:
        keyState = 64;
        break;
      case 42:
        keyState = 32;
        break;
      case -2:
      case 6:
      case 56:
        keyState = 8;
        break;
    }
    final int keyState2;
    // keyState keeps only the latest press, apart from the queue.
    this.keyState = (keyState2 = keyState);
    this.keyBuffer[this.head] = keyState2;
    if (++this.head >= this.capacity) {
      this.head = 0;
    }
    // When a write catches up with tail, tail moves on and the oldest unread state is dropped.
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
   * Empties the queue without clearing the stored entries.
   */
  public final void reset() {
    this.tail = 0;
    this.head = 0;
    this.keyState = 0;
  }

  public final int pollKey() {
    // Returns 0 both when empty and for a queued unmapped key.
    if (this.head == this.tail) {
      return 0;
    }
    final int n = this.keyBuffer[this.tail];
    if (++this.tail == this.capacity) {
      this.tail = 0;
    }
    return n;
  }
}
