/*
 * The class serves two purposes. Static helpers decode a tagged binary format from a
 * DataInputStream, where each value is one tag byte followed by its payload. The typed readers
 * hand any other tag to readValue, so that field is still consumed. Instances wrap one named MIDP
 * record store: the two-argument constructor creates it and seeds placeholder records. After that,
 * readRecord, writeRecord and hasData each open the store, scan its records and close it again
 * within the same call, so no store handle is kept between calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage {
   /**
    * Name of the record store that every instance method opens; only the two-argument constructor
    * sets it, so with the no-argument constructor it stays null.
    */
   private String storeName;
   /**
    * Number of placeholder records seeded into an empty store; the two-argument constructor sets
    * it to 2.
    */
   private int initialRecords;

   public RecordStorage() {
   }

   /**
    * Reads a tag byte. Tag 4 is followed by one byte, and any nonzero value means true. For any
    * other tag, readValue consumes that tag's payload so the next read starts at the next field,
    * and false is returned; for example, tag 1 makes readValue skip four int bytes.
    */
   public static boolean readBoolean(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 4) {
         return stream.readByte() != 0;
      } else {
         readValue(stream, tag);
         return false;
      }
   }

   /**
    * Same tag-then-payload scheme with tag 3 and one raw byte; another tag yields 0 after
    * readValue handles its payload.
    */
   public static byte readTaggedByte(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 3) {
         return stream.readByte();
      } else {
         readValue(stream, tag);
         return 0;
      }
   }

   /**
    * Tag 13 is followed by a short-length-prefixed byte array; another tag yields null after
    * readValue handles its payload.
    */
   public static byte[] readBytes(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 13) {
         return readByteArray(stream);
      } else {
         readValue(stream, tag);
         return null;
      }
   }

   /**
    * Tag 2 is followed by a two-byte short; another tag yields 0.
    */
   public static short readShort(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 2) {
         return stream.readShort();
      } else {
         readValue(stream, tag);
         return 0;
      }
   }

   /**
    * Tag 12 is followed by a length-prefixed short array; another tag yields null.
    */
   public static short[] readShorts(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 12) {
         return readShortArray(stream);
      } else {
         readValue(stream, tag);
         return null;
      }
   }

   /**
    * Tag 1 is followed by a four-byte int; another tag yields 0.
    */
   public static int readInt(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 1) {
         return stream.readInt();
      } else {
         readValue(stream, tag);
         return 0;
      }
   }

   /**
    * Tag 11 is followed by a length-prefixed int array; another tag yields null.
    */
   public static int[] readInts(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 11) {
         return readIntArray(stream);
      } else {
         readValue(stream, tag);
         return null;
      }
   }

   /**
    * Tag 8 is followed by a readUTF string, that is a two-byte length and then modified UTF-8
    * bytes; another tag yields null.
    */
   public static String readString(DataInputStream stream) throws IOException {
      int tag;
      if((tag = stream.readByte()) == 8) {
         return stream.readUTF();
      } else {
         readValue(stream, tag);
         return null;
      }
   }

   // Reads a value of the given type tag; unknown tags consume nothing and yield null.
   public static Object readValue(DataInputStream stream, int tag) throws IOException {
      // Tags 1 to 5 are boxed scalars, with tag 5 an eight-byte long. Tag 8 is a string. Tags 11
      // to 15 and 18 are arrays that share the short length prefix read by the helpers below.
      switch(tag) {
      case 1:
         return new Integer(stream.readInt());
      case 2:
         return new Short(stream.readShort());
      case 3:
         return new Byte(stream.readByte());
      case 4:
         return new Boolean(stream.readByte() != 0);
      case 5:
         return new Long(stream.readLong());
      case 6:
      case 7:
      case 9:
      case 10:
      case 16:
      case 17:
      default:
         return null;
      case 8:
         return stream.readUTF();
      case 11:
         return readIntArray(stream);
      case 12:
         return readShortArray(stream);
      case 13:
         return readByteArray(stream);
      case 14:
         return readBooleanArray(stream);
      case 15:
         return readLongArray(stream);
      case 18:
         return readStringArray(stream);
      }
   }

   /**
    * Applies to every array helper here: the length is a signed short, so at most 32767 elements,
    * and a negative prefix makes the allocation throw NegativeArraySizeException. Here each
    * element is one byte, and nonzero means true.
    */
   private static boolean[] readBooleanArray(DataInputStream stream) throws IOException {
      short length = stream.readShort();
      boolean[] values = new boolean[length];

      for(int i = 0; i < length; ++i) {
         values[i] = stream.readByte() != 0;
      }

      return values;
   }

   private static byte[] readByteArray(DataInputStream stream) throws IOException {
      short length = stream.readShort();
      byte[] values = new byte[length];

      for(int i = 0; i < length; ++i) {
         values[i] = stream.readByte();
      }

      return values;
   }

   private static short[] readShortArray(DataInputStream stream) throws IOException {
      short length = stream.readShort();
      short[] values = new short[length];

      for(int i = 0; i < length; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }

   private static int[] readIntArray(DataInputStream stream) throws IOException {
      short length = stream.readShort();
      int[] values = new int[length];

      for(int i = 0; i < length; ++i) {
         values[i] = stream.readInt();
      }

      return values;
   }

   private static long[] readLongArray(DataInputStream stream) throws IOException {
      short length = stream.readShort();
      long[] values = new long[length];

      for(int i = 0; i < length; ++i) {
         values[i] = stream.readLong();
      }

      return values;
   }

   /**
    * Each element is read with readUTF, so every string carries its own two-byte length after the
    * array's count.
    */
   private static String[] readStringArray(DataInputStream stream) throws IOException {
      short length = stream.readShort();
      String[] values = new String[length];

      for(int i = 0; i < length; ++i) {
         values[i] = stream.readUTF();
      }

      return values;
   }

   /**
    * Opens the store, creating it if absent, and seeds it only when it has no records. In a newly
    * created MIDP store the first records get ids 1 and 2, which is why hasData looks at record 1
    * and treats a one-byte record as empty.
    */
   public RecordStorage(String name, int count) {
      this.storeName = name;
      this.initialRecords = 2;

      RecordStore store = null;
      RecordEnumeration enumeration;
      try {
         // A new store is filled with one-byte placeholder records.
         if(!(enumeration = (store = RecordStore.openRecordStore(this.storeName, true)).enumerateRecords(null, null, false)).hasNextElement()) {
            byte[] placeholder = new byte[1];

            for(int i = 0; i < this.initialRecords; ++i) {
               store.addRecord(placeholder, 0, placeholder.length);
            }
         }

         // The enumeration is destroyed before the store is closed. An exception skips both lines,
         // and closeAfterError closes the store instead.
         enumeration.destroy();
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
         closeAfterError(store);
      }
   }

   // Closes a store that an exception left open; a failure to close is let be.
   private static void closeAfterError(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
      }
   }

   /**
    * Opens the existing store without creating it and walks the enumeration until the id matches,
    * returning that record's bytes. Returns null when no record has that id, when the store is
    * missing, or on any exception, since all exceptions are caught.
    */
   public byte[] readRecord(int recordId) {
      byte[] data = null;
      RecordStore store = null;

      try {
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore(this.storeName, false)).enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            int nextId = enumeration.nextRecordId();
            if(nextId == recordId) {
               data = store.getRecord(nextId);
               break;
            }
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         closeAfterError(store);
      }

      return data;
   }

   /**
    * Overwrites the record only if the enumeration finds its id; when no record matches, nothing
    * is written and true is still returned. False means a RecordStoreException arose, for instance
    * for a missing store. A null data array throws NullPointerException out of the method, since
    * only RecordStoreException is caught.
    */
   public boolean writeRecord(byte[] data, int recordId) {
      RecordStore store = null;
      try {
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore(this.storeName, false)).enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            int nextId = enumeration.nextRecordId();
            if(nextId == recordId) {
               store.setRecord(recordId, data, 0, data.length);
               break;
            }
         }

         enumeration.destroy();
         store.closeRecordStore();
         return true;
      } catch (RecordStoreException e) {
         e.printStackTrace();
         closeAfterError(store);
         return false;
      }
   }

   // True when record 1 holds more than the one-byte placeholder.
   public boolean hasData(int recordId) {
      RecordStore store = null;
      try {
         // Opening with create set to true means a missing store is created empty, so the scan
         // then finds no records and returns false.
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore(this.storeName, true)).enumerateRecords(null, null, false);

         int nextId;
         byte[] data;
         do {
            if(!enumeration.hasNextElement()) {
               enumeration.destroy();
               store.closeRecordStore();
               return false;
            }
         } while((nextId = enumeration.nextRecordId()) != 1 || (data = store.getRecord(1)) == null);

         enumeration.destroy();
         store.closeRecordStore();
         return data.length != 1;
      } catch (Exception e) {
         e.printStackTrace();
         closeAfterError(store);
         return false;
      }
   }
}
