/*
 * Serializable rule record whose stream layout depends on two discriminators. ruleKind decides
 * whether a link block follows the fixed header, and conditionType decides which optional fields
 * follow after that. readFrom and writeTo walk the fields in the same order and must agree on
 * which condition types carry each field. A field absent from the stream keeps its constructor
 * default. The fired flag is never read or written.
 */
package app.board.grid;

import java.io.IOException;
import game.data.io.DataReader;
import game.data.io.DataWriter;

public class Rule {
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_9 = 9;
    public static final byte FLAG_1 = 1;
    public static final byte FLAG_2 = 2;
    public static final byte FLAG_3 = 3;
    public static final byte FLAG_4 = 4;
    public static final byte FLAG_5 = 5;
    public boolean enabled;
    public Position position;

    public short ruleId;
    public short requiredRuleId;

    public short ruleKind;
    public int ruleValue;
    public byte conditionType;
    public byte rewardType;
    public short nextRuleId;
    public short amount;
    public boolean fired;
    public short[] argList;
    public byte nextMap;
    public short itemId;
    public static final byte FLAG_2B = 2;
    public static final byte FLAG_3B = 3;
    public static final byte FLAG_1B = 1;

    /**
     * -1 marks each id, type and count as unset until readFrom fills it; any field a condition
     * type does not carry keeps this value.
     */
    public Rule() {
        this.ruleId = -1;
        this.ruleKind = -1;
        this.amount = -1;
        this.conditionType = -1;
        this.requiredRuleId = -1;
        this.nextMap = -1;
        this.nextRuleId = -1;
        this.rewardType = -1;
        this.fired = false;
        this.ruleValue = -1;
    }

    /**
     * The header comes first: ruleId as a short, ruleKind as one byte, ruleValue as an int, then
     * conditionType. The position object is always allocated, so it exists whatever the condition
     * type.
     */
    public void readFrom(DataReader stream) throws IOException {
        this.position = new Position();
        this.ruleId = stream.readShort();
        this.ruleKind = (short) stream.readByte();
        this.ruleValue = stream.readInt();
        this.conditionType = stream.readByte();
        // Only kind 1 carries the link block of requiredRuleId, nextMap and nextRuleId.
        if (this.ruleKind == 1) {
            this.requiredRuleId = stream.readShort();
            this.nextMap = stream.readByte();
            this.nextRuleId = stream.readShort();
        }
        // The optional blocks below run in a fixed order. Condition 11, for example, reads the
        // position, then argList, then itemId.
        if (this.conditionType == 1 || this.conditionType == 3 || this.conditionType == 3 || this.conditionType == 5 || this.conditionType == 11) {
            this.position.readFrom(stream);
        } else {
            // With no stored position, row and column become -1, the same marker that
            // Position.clear uses, so isInside fails for any grid.
            this.position.row = -1;
            this.position.column = -1;
        }
        if (this.conditionType == 2 || this.conditionType == 6) {
            this.enabled = stream.readBoolean();
        }
        if (this.conditionType == 3 || this.conditionType == 5 || this.conditionType == 2 || this.conditionType == 6 || this.conditionType == 11 || this.conditionType == 9 || this.conditionType == 10) {
            this.argList = stream.readShortArray();
        }
        if (this.conditionType == 4 || this.conditionType == 11) {
            this.itemId = stream.readShort();
        }
        if (this.conditionType == 7 || this.conditionType == 8 || this.conditionType == 9 || this.conditionType == 10) {
            this.amount = stream.readShort();
        }
        // Conditions 9 and 10 carry the most fields: argList, amount and this trailing byte.
        if (this.conditionType == 9 || this.conditionType == 10) {
            this.rewardType = stream.readByte();
        }
    }

    /**
     * Mirror of readFrom. For each condition type that writes position or argList, that field must
     * hold a value before this runs.
     */
    public void writeTo(DataWriter stream) throws IOException {
        stream.writeShort(this.ruleId);
        // ruleKind is held in a short but goes out through writeByte and comes back through
        // readByte, so it takes one byte on the stream.
        stream.writeByte(this.ruleKind);
        stream.writeInt(this.ruleValue);
        stream.writeByte(this.conditionType);
        if (this.ruleKind == 1) {
            stream.writeShort(this.requiredRuleId);
            stream.writeByte(this.nextMap);
            stream.writeShort(this.nextRuleId);
        }
        if (this.conditionType == 1 || this.conditionType == 3 || this.conditionType == 5 || this.conditionType == 11) {
            this.position.writeTo(stream);
        }
        if (this.conditionType == 2 || this.conditionType == 6) {
            stream.writeBoolean(this.enabled);
        }
        if (this.conditionType == 3 || this.conditionType == 5 || this.conditionType == 2 || this.conditionType == 11 || this.conditionType == 6 || this.conditionType == 11 || this.conditionType == 10 || this.conditionType == 9) {
            stream.writeShortArray(this.argList);
        }
        if (this.conditionType == 4 || this.conditionType == 11) {
            stream.writeShort(this.itemId);
        }
        // amount is on the stream for conditions 7 through 10; only 9 and 10 add the rewardType
        // byte after it.
        if (this.conditionType == 7 || this.conditionType == 8 || this.conditionType == 9 || this.conditionType == 10) {
            stream.writeShort(this.amount);
        }
        if (this.conditionType == 9 || this.conditionType == 10) {
            stream.writeByte(this.rewardType);
        }
    }
}
