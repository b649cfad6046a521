package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyQueueTest {
  @Test
  public void mapsPhoneKeysToStatesAndDropsTheOldestUnreadKey() {
    KeyQueue q = KeyQueue.getInstance();
    q.reset();
    q.recordKey(-1);   // up
    q.recordKey(-5);   // fire
    q.recordKey(-7);   // right soft key
    assertEquals(524288, q.getKeyState());
    // three slots hold two unread keys: the up press is gone
    assertEquals(16, q.pollKey());
    assertEquals(524288, q.pollKey());
    assertEquals(0, q.pollKey());
    q.recordKey(56);   // '8' is down
    assertEquals(8, q.pollKey());
    q.releaseKey();
    assertEquals(0, q.getKeyState());
  }
}
