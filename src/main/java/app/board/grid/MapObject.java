/*
 * Reads and writes board objects as tagged binary records over DataReader and DataWriter. Each
 * record body starts with the header from readHeader/writeHeader. The tag then picks the tail: tag
 * 2 gets damage, index and delay; tag 3 gets three booleans; tag 4 gets the long combat tail; tag
 * 1 gets nothing and is built as a Unit. readObjects and writeObjects handle a whole list behind a
 * short count, and tag 0 stands for a null entry. computeDelay and scaleDamage derive values from
 * the fields filled by these reads.
 */
package app.board.grid;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import game.data.io.DataReader;
import game.data.io.DataWriter;

public class MapObject {
    public static final int TYPE_MAP = 2;
    public static final byte TYPE_OBJECT = 2;
    public static final int BLOCK_SIZE = 16;
    public static final int TYPE_FRAME = 3;
    public static final byte TYPE_CHAR = 2;
    public static final byte TYPE_ITEM = 1;
    public static final byte TYPE_EVENT = 1;
    public static final byte NO_FLAGS = 0;
    public static final int ZERO_OFFSET = 0;
    public static final int UNIT_SIZE = 1;
    public static final int TYPE_NPC = 4;
    public Position header = new Position();
    /**
     * Only types 2 and 4 get defaults here, unlocked and enabled; other types keep false for both
     * until a read method fills them.
     */
    public MapObject(int type) {
        this.type = type;
        switch (type) {
            case TYPE_NPC:
            case TYPE_MAP:
                this.locked = false;
                this.enabled = true;
                break;
            case 0:
            default:
                break;
        }
    }
    public int index;
    public int delay;
    public byte speed;
    public byte actionCost;
    public int damage;
    public byte range;
    public int flags;
    public boolean visible;
    public boolean enabled;
    public boolean locked;
    public int type;
    public int count;
    public int value;
    /**
     * The field order must match writeHeader exactly, since the stream carries no field names.
     */
    public void readHeader(DataReader stream) throws IOException {
        header.row = stream.readByte();
        header.column = stream.readByte();
        flags = stream.readShort();
        count = stream.readByte();
        value = stream.readInt();
    }
    public void readObject(DataReader stream) throws IOException {
        readHeader(stream);
        damage = stream.readShort();
        index = stream.readByte();
        delay = stream.readInt();
    }
    public void readFlagged(DataReader stream) throws IOException {
        readHeader(stream);
        visible = stream.readBoolean();
        enabled = stream.readBoolean();
        locked = stream.readBoolean();
    }
    /**
     * A negative count makes the Vector constructor throw IllegalArgumentException. An unknown tag
     * aborts the read with IOException, and the partly built list is lost.
     */
    public static Vector readObjects(DataReader stream) throws IOException {
        int size = stream.readShort();
        Vector<MapObject> list = new Vector(size, 10);
        for (int i = 0; i < size; i++) {
            byte type = stream.readByte();
            MapObject object;
            switch (type) {
                // TYPE_OBJECT and TYPE_MAP share the value 2, so writeObjects emits this tag for
                // objects whose type is TYPE_MAP.
                case TYPE_OBJECT:
                    object = new MapObject(type);
                    object.readObject(stream);
                    break;
                case TYPE_FRAME:
                    object = new MapObject(type);
                    object.readFlagged(stream);
                    break;
                case TYPE_ITEM:
                    object = new Unit();
                    object.readHeader(stream);
                    break;
                case TYPE_NPC:
                    object = new MapObject(type);
                    object.readExtended(stream);
                    break;
                // A null entry with no body keeps list positions aligned with the written list.
                case 0:
                    list.addElement(null);
                    continue;
                default:
                    throw new IOException("Wrong MapObject type " + type);
            }
            // Every element, including the Unit, ends up carrying the tag it was read with.
            object.type = type;
            list.addElement(object);
        }
        return list;
    }
    public void readExtended(DataReader stream) throws IOException {
        readHeader(stream);
        index = stream.readByte();
        delay = stream.readInt();
        speed = stream.readByte();
        actionCost = stream.readByte();
        damage = stream.readShort();
        range = stream.readByte();
    }
    /**
     * range must not be zero or the division throws ArithmeticException. Multiplication runs
     * before integer division: damage 10, value 3, range 2 gives 20 - 30/2 = 5.
     */
    public int scaleDamage(int value) {
        return damage * 2 - damage * value / range;
    }
    /**
     * Integer steps run left to right: (2 - type) * damage * speed * base / count / 500, plus 1,
     * floored at 0. For example, type 1, damage 10, speed 5, base 100 and count 2 give 5000 / 2 /
     * 500 = 5, so the result is 6. Type 3 gives -4, which is clamped to 0. A count of 0 throws
     * ArithmeticException.
     */
    public int computeDelay(int base, int count, int type) {
        return Math.max(0, 1 + (2 - type) * damage * speed * base / count / 500);
    }
    /**
     * Shifting by 14 leaves only the top two bits of a 16-bit value: 0x4000 gives 1. A negative
     * value keeps its sign under >>, so -16384 gives -1.
     */
    public final int getStateIndex() {
        return flags >> 14;
    }
    public void writeHeader(DataWriter stream) throws IOException {
        stream.writeByte(header.row);
        stream.writeByte(header.column);
        stream.writeShort(flags);
        stream.writeByte(count);
        stream.writeInt(value);
    }
    public void writeObject(DataWriter stream) throws IOException {
        writeHeader(stream);
        stream.writeShort(damage);
        stream.writeByte(index);
        stream.writeInt(delay);
    }
    public void writeFlagged(DataWriter stream) throws IOException {
        writeHeader(stream);
        stream.writeBoolean(visible);
        stream.writeBoolean(enabled);
        stream.writeBoolean(locked);
    }
    /**
     * Each element must be a MapObject or null, or the cast throws ClassCastException. A null is
     * written as tag 0 with no body.
     */
    public static void writeObjects(DataWriter stream, Vector objects) throws IOException {
        stream.writeShort(objects.size());
        Enumeration e = objects.elements();
        while (e.hasMoreElements()) {
            MapObject object = (MapObject) e.nextElement();
            if (object == null) {
                stream.writeByte(0);
            } else {
                // The Unit check runs first, so a Unit is always written as tag 1 with only the
                // header, whatever its type field holds.
                if (object instanceof Unit) {
                    stream.writeByte(TYPE_ITEM);
                } else {
                    if (object.type == TYPE_NPC) {
                        stream.writeByte(TYPE_NPC);
                        object.writeExtended(stream);
                        continue;
                    } else if (object.type == TYPE_FRAME) {
                        stream.writeByte(TYPE_FRAME);
                        object.writeFlagged(stream);
                        continue;
                    } else if (object.type == TYPE_MAP) {
                        stream.writeByte(TYPE_MAP);
                        object.writeObject(stream);
                        continue;
                    }
                }
                object.writeHeader(stream);
            }
        }
    }
    public void writeExtended(DataWriter stream) throws IOException {
        writeHeader(stream);
        stream.writeByte(index);
        stream.writeInt(delay);
        stream.writeByte(speed);
        stream.writeByte(actionCost);
        stream.writeShort(damage);
        stream.writeByte(range);
    }
}
