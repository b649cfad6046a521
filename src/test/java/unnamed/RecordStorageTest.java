/*
 * Checks RecordStorage's static readers against a hand-built stream in which every value follows a
 * one-byte tag. Also checks that writing to a save slot and querying it leave its record store
 * closed; that second test runs only inside the game harness.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStorageTest {
  @Test
  public void readsTaggedValuesAndSkipsAMismatchedOne() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Tags as written here: 1 before an int, 8 before a modified-UTF-8 string, 12 before a short
    // array and 4 before a boolean.
    out.writeByte(1); out.writeInt(123456);
    out.writeByte(8); out.writeUTF("剑");
    // A short array is its count followed by the elements: count 2, then 7 and -3.
    out.writeByte(12); out.writeShort(2); out.writeShort(7); out.writeShort(-3);
    out.writeByte(1); out.writeInt(99);          // an int where a string is expected
    out.writeByte(4); out.writeByte(1);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(123456, RecordStorage.readInt(in));
    assertEquals("剑", RecordStorage.readString(in));
    short[] s = RecordStorage.readShorts(in);
    assertEquals(2, s.length);
    assertEquals(-3, s[1]);
    // The mismatched int yields null, and readBoolean then finding tag 4 shows that the int's four
    // value bytes were skipped.
    assertNull(RecordStorage.readString(in));
    assertEquals(true, RecordStorage.readBoolean(in));
  }

  @Test
  public void askingASlotForItsSaveLeavesTheStoreClosed() throws Throwable {
    if (GameHarness.outside(this, "askingASlotForItsSaveLeavesTheStoreClosed")) {
      return;
    }
    RecordStorage slot = new RecordStorage("slotTest", 2);
    assertTrue(slot.writeRecord(new byte[] {1, 2, 3}, 1));
    assertTrue(slot.hasData(1));
    RecordStore.deleteRecordStore("slotTest");         // the saves are wiped: an empty slot
    assertFalse(slot.hasData(1));
    RecordStore.deleteRecordStore("slotTest");         // refused while the store is open
  }
}
