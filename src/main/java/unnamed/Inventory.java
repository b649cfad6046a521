/*
 * Keeps a list of at most 30 inventory entries for a BattleScene owner and converts them to and
 * from fixed-size byte images. addEntry and addCount find a stack through findIndex, which leaves
 * its match in foundIndex, and then re-sort the list. Equipment records stay ordered by
 * sortByPriority and stacks by sortById. useEntry marks a record active and then has the owner
 * recalculate its stats. toBytes and readFromBytes use 14-byte equipment records, and
 * toCompactBytes and readFromCompactBytes use 6-byte stacks, all through one static buffer and
 * little-endian helpers.
 */
package unnamed;

import hello.PropPath;
import java.io.IOException;
import java.util.Vector;

/**
 * Entries are either int[7] equipment records (addEntry with typeId below 2000, setEntry) or Object[2]
 * stacks of {Integer typeId, Integer count}. sortByPriority, loadItem, useEntry and toBytes cast
 * every entry to int[], while sortById, consume and toCompactBytes cast to Object[], so one
 * instance can hold only one kind.
 */
public final class Inventory {
    /**
     * Initial Vector capacity is 500, but the number of entries is limited by maxItems, which
     * every add method checks first.
     */
    private Vector items;
    /**
     * Checked against size before any insert, so once 30 entries exist even a merge into an
     * existing stack is refused.
     */
    private int    maxItems = 0;
    /**
     * Written by findIndex and getCount. addEntry and addCount read it right after findIndex
     * succeeds, so no other lookup may run in between.
     */
    private int    foundIndex;
    private BattleScene     owner;
    public final void           clear() { items.removeAllElements(); }
    public final int            size()                                            { return items.size(); }
    public static short         equipmentBytesSize         = 420;
    /**
     * Shared by every instance and returned as is by toBytes and toCompactBytes, so a later call
     * on any instance overwrites bytes an earlier caller still holds. Its 420 bytes fit 30 records
     * of 14 bytes.
     */
    private static byte[]       buffer             = new byte[equipmentBytesSize];
    
    /**
     * 180 bytes hold 30 records of 6 bytes, one for each entry the limit allows.
     */
    public static short         compactBytesSize         = 180;

    /**
     * Sets the entry limit to 30 and keeps battleScene as the owner whose recalcStats useEntry
     * calls.
     */
    public Inventory(int capacity, BattleScene battleScene)
    {
        this.items    = new Vector(500);
        this.maxItems = 30;
        this.owner    = battleScene;
    }

    /**
     * Returns false when the list is full. Types below 2000 are read as Crop and stored as
     * records. Other types add one to a stack that is under 100 or start a new stack of 1.
     */
    public final boolean addEntry(EntityDef entity)
    {
        if (entity.typeId < 2000)
        {
            if (this.items.size() < this.maxItems)
            {
                // Layout: [0] typeId, [1] bonusAttack, [2] bonusDefense, [3] bonusHp, [4] bonusMp,
                // [5] equipped as 1 or 0, [6] refineLevel. toBytes and readFromBytes use the same
                // order.
                int[] inventoryEntry    = new int[7];

                inventoryEntry[0]       = entity.typeId;
                inventoryEntry[1]       = ((Crop) entity).bonusAttack;
                inventoryEntry[2]       = ((Crop) entity).bonusDefense;
                inventoryEntry[3]       = ((Crop) entity).bonusHp;
                inventoryEntry[4]       = ((Crop) entity).bonusMp;
                inventoryEntry[5]       = ((Crop) entity).equipped ? 1 : 0;
                inventoryEntry[6]       = ((Crop) entity).refineLevel;
                this.items.addElement(inventoryEntry);
                // Keeps active records at the front, so the first four slots that useEntry checks
                // hold the active ones.
                this.sortByPriority();

                return true;
            }
        }
        else if (this.items.size() < this.maxItems)
        {
            // Stacks of 100 or more are skipped, so a type can spread over several stacks.
            if (this.findIndex(entity.typeId) != -1)
            {
                Object[] itemEntry      = getEntry(this.foundIndex);
                int itemCount           = ((Integer) itemEntry[1]).intValue();

                itemEntry[1] = new Integer(itemCount + 1);
                this.items.setElementAt(itemEntry, this.foundIndex);
            }
            else
            {
                Object[] itemEntry      = new Object[2];

                itemEntry[0] = new Integer(entity.typeId);
                itemEntry[1] = new Integer(1);
                this.items.addElement(itemEntry);
            }

            // Orders stacks by typeId from high to low. For example, 2003 and 2010 end up as 2010,
            // 2003.
            this.sortById();
            return true;
        }

        return false;
    }

    /**
     * Like the stack branch of addEntry, but adds count at once. The found stack only has to be
     * under 100 beforehand, so 99 plus 5 leaves 104 in one stack.
     */
    public final boolean addCount(int typeId, int count)
    {
        if (this.items.size() < this.maxItems)
        {
            if (this.findIndex(typeId) != -1)
            {
                Object[] itemEntry  = getEntry(this.foundIndex);
                int itemCount       = ((Integer) itemEntry[1]).intValue();

                itemEntry[1] = new Integer(itemCount + count);
                this.items.setElementAt(itemEntry, this.foundIndex);
            }
            else
            {
                Object[] itemEntry = new Object[2];

                itemEntry[0] = new Integer(typeId);
                itemEntry[1] = new Integer(count);
                this.items.addElement(itemEntry);
            }

            this.sortById();
            return true;
        }

        return false;
    }


    // Finds a stack of the given type that still holds fewer than 100 items
    public final int findIndex(int typeId)
    {
        for (int entryIndex = 0; entryIndex < this.items.size(); entryIndex++)
        {
            // Casts each entry to Object[], so this only works on a stack list. For type 2005 with
            // stacks [2005,100] then [2005,40], it returns the index of the second.
            if (((Integer) getEntry(entryIndex)[0]).intValue() == typeId && ((Integer) getEntry(entryIndex)[1]).intValue() < 100)
            {
                this.foundIndex = entryIndex;
                return this.foundIndex;
            }
        }

        return -1;
    }

    /**
     * Returns the count of the first stack of this type, not the total over all stacks, and 0 when
     * no stack matches. It also moves foundIndex.
     */
    public final int getCount(int typeId)
    {
        for (int entryIndex = 0; entryIndex < this.items.size(); entryIndex++)
        {
            if (((Integer) getEntry(entryIndex)[0]).intValue() == typeId)
            {
                this.foundIndex = entryIndex;
                return ((Integer) getEntry(entryIndex)[1]).intValue();
            }
        }

        return 0;
    }

    private Object[] getEntry(int index)
    {
        return (Object[]) this.items.elementAt(index);
    }

    /**
     * Builds a Crop from the variant-0 resource of the record's typeId and copies the record's
     * values into it, narrowed to short. A negative index is not checked and throws from
     * elementAt.
     */
    public final Crop loadItem(int selectedIndex)
    {

        if (selectedIndex >= items.size()) return null;

        int[] record        = (int[]) this.items.elementAt(selectedIndex);
        Crop entity         = (Crop)  ResourceManager2.getInstance().acquire(PropPath.propPath(record[0],0));

        entity.bonusAttack     = (short) record[1];
        entity.bonusDefense    = (short) record[2];
        entity.bonusHp     = (short) record[3];
        entity.bonusMp  = (short) record[4];
        entity.equipped     = record[5] == 1;
        entity.refineLevel     = (short) record[6];

        return entity;
    }

    /**
     * Looks up the variant-1 resource for a stack's typeId. Indexes outside the list return null.
     */
    public final Entity loadEntry(int selectedIndex)
    {
        if (selectedIndex < this.items.size() && selectedIndex >= 0)
        {
            Object[] inventoryEntry     = (Object[]) this.items.elementAt(selectedIndex);

            return (Entity) ResourceManager2.getInstance().acquire(
                   PropPath.propPath(((Integer) inventoryEntry[0]).intValue(), 1));
        }

        return null;
    }

    /**
     * Does not read the inventory. Only typeIds 2000 through 2017 resolve, and any other typeId
     * returns null.
     */
    public static Entity loadSpecial(int typeId)
    {
        if (typeId <= 2017 && typeId >= 2000)
        {
            return (Entity) ResourceManager2.getInstance().acquire(
                   PropPath.propPath(typeId, 1));
        }

        return null;
    }

    /**
     * Fails when the stack holds fewer than itemCount. For example, a count of 5 with itemCount 3
     * leaves 2, while itemCount 5 removes the stack.
     */
    public final boolean consume(int selectedIndex, int itemCount)
    {
        if(selectedIndex >= 0 && selectedIndex < this.items.size())
        {
            Object[] inventoryEntry = getEntry(selectedIndex);
            int currentCount        = ((Integer) inventoryEntry[1]).intValue();

            if(currentCount >= itemCount)
            {
                int newCount        = currentCount - itemCount;

                if (newCount <= 0)
                {
                    this.items.removeElementAt(selectedIndex);
                    this.sortById();
                }
                else
                {
                    inventoryEntry[1] = new Integer(newCount);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Leaves the order of the others unchanged and does not re-sort. A negative index throws from
     * removeElementAt.
     */
    public final boolean removeAt(int selectedIndex)
    {
        if (selectedIndex >= this.items.size())
        {
            return false;
        }      
        this.items.removeElementAt(selectedIndex);
        return true;
     }


    /**
     * Marks the record at selectedIndex active (index 5 = 1). If another active record of the
     * same equipSlot sits in one of the first four slots, the two records swap slots and flags, so
     * only one of that equipSlot stays active.
     */
    public final void useEntry(int selectedIndex)
    {
        try
        {
            // Runs inside the try, so an index out of range is only printed and nothing changes.
            int[] inventoryEntry    = (int[]) this.items.elementAt(selectedIndex);
            int entryCount          = this.items.size();
            Crop selectedEntry      = (Crop)  ResourceManager2.getInstance().acquire(
                                      PropPath.propPath(inventoryEntry[0], 0));
            Crop checkEntry         = null;

            // Only the first four slots can hold an active entry; swap with one of the same equipSlot
            for (int slotIndex = 0; slotIndex < 4; slotIndex++)
            {
                // Keeps lists shorter than four entries from being read past their end.
                if (slotIndex < entryCount)
                {
                    int[] itemEntry     = (int[]) this.items.elementAt(slotIndex);
                    checkEntry          = (Crop)  ResourceManager2.getInstance().acquire(
                                          PropPath.propPath(itemEntry[0], 0));

                    // The selected slot is excluded, so a record never swaps with itself.
                    if (slotIndex != selectedIndex && itemEntry[5] == 1
                            && selectedEntry.equipSlot == checkEntry.equipSlot)
                    {
                        inventoryEntry[5] = 1;
                        itemEntry[5] = 0;
                        // For example, with the selected record at 6 and an active record of the
                        // same equipSlot at 1, the selected one moves to 1 as active and the old
                        // one goes to 6 as inactive.
                        this.items.setElementAt(inventoryEntry, slotIndex);
                        this.items.setElementAt(itemEntry, selectedIndex);
                        this.sortByPriority();
                        this.owner.recalcStats(false);
                        return;
                    }
                }
            }

            // No active record of the same equipSlot was found, so the record is only flagged.
            // sortByPriority then moves it forward.
            inventoryEntry[5] = 1;
            this.sortByPriority();
            this.owner.recalcStats(false);
        }
        catch (Exception e)
        {
            // A failed acquire throws. Flags change only after every lookup in an iteration
            // has succeeded, so on failure nothing is marked and owner is not notified.
            e.printStackTrace();
        }
    }

    /**
     * The first pass puts active records before inactive ones and sorts each group by typeId from
     * high to low. The second pass reorders active pairs within the first four slots from low to
     * high. For example, 5 active, 9 active, 3 inactive becomes 9, 5, 3 and then 5, 9, 3.
     */
    public final void sortByPriority()
    {
        int passIndex;
        int swapIndex;

        for (passIndex = 0; passIndex < this.items.size() - 1; passIndex++)
        {
            for (swapIndex = 0; swapIndex < (this.items.size() - 1 - passIndex); swapIndex++)
            {
                int[] cropA            = (int[]) this.items.elementAt(swapIndex);
                int[] cropB            = (int[]) this.items.elementAt(swapIndex + 1);

                if (cropA[5] < cropB[5])
                {
                    this.items.setElementAt(cropB, swapIndex);
                    this.items.setElementAt(cropA, swapIndex + 1);
                }
                else if (cropA[5] == cropB[5] && cropA[0] < cropB[0])
                {
                    this.items.setElementAt(cropB, swapIndex);
                    this.items.setElementAt(cropA, swapIndex + 1);
                }
            }
        }

        for (passIndex = 0; passIndex < 3; passIndex++)
        {
            if (passIndex < this.items.size())
            {
                for (swapIndex = 0; swapIndex < 3 - passIndex; swapIndex++)
                {
                    // Keeps the second pass within the list when it has fewer than four entries.
                    if (swapIndex + 1 <= this.items.size() - 1)
                    {
                        int[] cropA    = (int[]) this.items.elementAt(swapIndex);
                        int[] cropB    = (int[]) this.items.elementAt(swapIndex + 1);

                        if (cropA[5] == 1 && cropB[5] == 1 && cropA[0] > cropB[0])
                        {
                            this.items.setElementAt(cropB, swapIndex);
                            this.items.setElementAt(cropA, swapIndex + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every pass runs across the whole list. Swaps happen only on a strictly smaller typeId, so
     * stacks of the same type keep their relative order.
     */
    public final void sortById()
    {
        for (int passIndex = 0; passIndex < this.items.size() - 1; passIndex++)
        {
            for (int swapIndex = 0; swapIndex < this.items.size() - 1; swapIndex++)
            {
                Object[] idA      = (Object[]) this.items.elementAt(swapIndex);
                Object[] idB      = (Object[]) this.items.elementAt(swapIndex + 1);

                if (((Integer) idA[0]).intValue() < ((Integer) idB[0]).intValue())
                {
                    this.items.setElementAt(idB, swapIndex);
                    this.items.setElementAt(idA, swapIndex + 1);
                }
            }
        }
    }

    /**
     * Overwrites the record in place without re-sorting, so a changed equipped flag is not moved
     * forward. A negative index throws from setElementAt.
     */
    public final boolean     setEntry(EntityDef entity, int selectedIndex) {

        if (selectedIndex < this.items.size()) {

            int[] inventoryEntry    = new int[7];

            inventoryEntry[0]       = entity.typeId;
            inventoryEntry[1]       = ((Crop) entity).bonusAttack;
            inventoryEntry[2]       = ((Crop) entity).bonusDefense;
            inventoryEntry[3]       = ((Crop) entity).bonusHp;
            inventoryEntry[4]       = ((Crop) entity).bonusMp;
            inventoryEntry[5]       = ((Crop) entity).equipped ? 1 : 0;
            inventoryEntry[6]       = ((Crop) entity).refineLevel;

            this.items.setElementAt(inventoryEntry, selectedIndex);

            return true;
        }

        return false;
    }

    // 6-byte records: id (4 bytes), count (2 bytes); the rest is filled with -1
    public final byte[] toCompactBytes()
    {
        // Counts are written in 2 bytes and read back through a short, so 104 survives but
        // anything above 32767 does not.
        int currentPos = 0;
        int currentIndex;
        int nullFillIndex;

        for (currentIndex = 0; currentIndex < this.items.size(); currentIndex++) {
            Object[] inventoryEntry = (Object[]) this.items.elementAt(currentIndex);

            writeInt  (buffer, ((Integer) inventoryEntry[0]).intValue(), currentPos, 4); currentPos  += 4;
            writeInt  (buffer, ((Integer) inventoryEntry[1]).intValue(), currentPos, 2); currentPos  += 2;
        }

        // A -1 in the first byte of a record tells readFromCompactBytes where the data ends.
        for (nullFillIndex = currentPos; nullFillIndex < Inventory.compactBytesSize; nullFillIndex++) {
            buffer[nullFillIndex] = -1;
        }

        return buffer;
    }

    // 14-byte records: id (4 bytes), four 2-byte values, two 1-byte values; the rest is filled with -1
    public final byte[] toBytes()
    {
        // Each record's flag and refineLevel take one byte each, and the four bonus values take
        // two bytes each.
        int currentPos = 0;
        int currentIndex;
        int nullFillIndex;

        for (currentIndex = 0; currentIndex < this.items.size(); currentIndex++)
        {
            int[] inventoryEntry = (int[]) this.items.elementAt(currentIndex);

            writeInt  (buffer, inventoryEntry[0], currentPos, 4); currentPos  += 4;
            writeInt  (buffer, inventoryEntry[1], currentPos, 2); currentPos  += 2;
            writeInt  (buffer, inventoryEntry[2], currentPos, 2); currentPos  += 2;
            writeInt  (buffer, inventoryEntry[3], currentPos, 2); currentPos  += 2;
            writeInt  (buffer, inventoryEntry[4], currentPos, 2); currentPos  += 2;
            writeInt  (buffer, inventoryEntry[5], currentPos, 1); currentPos  += 1;
            writeInt  (buffer, inventoryEntry[6], currentPos, 1); currentPos  += 1;
        }

        for (nullFillIndex = currentPos; nullFillIndex < Inventory.equipmentBytesSize; nullFillIndex++)
        {
            buffer[nullFillIndex] = -1;
        }

        return buffer;
    }

    public final void readFromBytes(byte[] byteData, int offset)
    {
        // Clears the list first and adds records in their stored order without sorting. At most
        // 420 bytes, or 30 records, are read.
        int readPos = 0;

        this.items.removeAllElements();

        while (readPos < Inventory.equipmentBytesSize && byteData[offset + readPos] != -1)
        {
            int[] inventoryEntry    = new int[7];

            inventoryEntry[0]       = readInt(byteData, offset + readPos); readPos += 4;
            // readInt returns four bytes, and the short cast keeps the low two. For example, bytes
            // 0x34 0x12 give 0x1234 whatever follows.
            inventoryEntry[1]       = (short) readInt(byteData, offset + readPos); readPos += 2;
            inventoryEntry[2]       = (short) readInt(byteData, offset + readPos); readPos += 2;
            inventoryEntry[3]       = (short) readInt(byteData, offset + readPos); readPos += 2;
            inventoryEntry[4]       = (short) readInt(byteData, offset + readPos); readPos += 2;
            // Single bytes are read as signed, so these fields come back in the range -128 to 127.
            inventoryEntry[5]       = byteData[offset + readPos]; readPos += 1;
            inventoryEntry[6]       = byteData[offset + readPos]; readPos += 1;

            this.items.addElement(inventoryEntry);
        }
    }
    public final void readFromCompactBytes(byte[] byteData, int offset)
    {
        int readPos = 0;

        this.items.removeAllElements();

        // Clears the list and reads 6-byte stacks until a record starts with a -1 byte or 180
        // bytes have been read.
        while (readPos < Inventory.compactBytesSize && byteData[offset + readPos] != -1) {
            Object[] inventoryEntry     = new Object[2];

            inventoryEntry[0]           = new Integer(readInt(byteData, offset + readPos)); readPos += 4;
            inventoryEntry[1]           = new Integer((short) readInt(byteData, offset + readPos)); readPos += 2;

            this.items.addElement(inventoryEntry);
        }
    }

    // Little-endian write of the lowest num bytes
    private static void writeInt(byte[] buffer, int val, int off, int num)
    {
        for (int byteIndex = 0; byteIndex < num; byteIndex++)
        {
            // byteIndex << 3 shifts by 0, 8, 16, 24. Example: 0x1234 with num 2 writes 0x34, then 0x12.
            buffer[off + byteIndex] = (byte) (val >> (byteIndex << 3));
        }
    }

    // Little-endian read of four bytes; returns what was read so far if the buffer ends early
    private static int readInt(byte[] buffer, int off)
    {
        int result = 0;
        try {
            // The mask keeps the lowest byte unsigned, so bytes such as 0xFF add 255 rather than
            // -1.
            result |= (buffer[off++] & 255);
            result |= (buffer[off++] << 8);
            result |= (buffer[off++] << 16);
            result |= (buffer[off++] << 24);
        } catch (Exception ex) {
        }
        return result;
    }
}
