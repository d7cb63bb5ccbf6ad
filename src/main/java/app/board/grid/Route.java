/*
 * Describes how a unit moves as a kind byte plus one kind-specific payload. readFrom and writeTo
 * share one layout: kind byte, payload, then the int ticks. A change to either method must be
 * mirrored in the other. nextWaypoint walks the waypoint list as a loop.
 */
package app.board.grid;

import java.io.IOException;
import game.data.io.DataReader;
import game.data.io.DataWriter;

/**
 * Path descriptor of a unit: depending on {@link #kind} it holds a list of
 * waypoints, a target position, a byte value or a short value.
 */
public class Route {
    public static final byte KIND_FOLLOW = 5;
    public static final byte KIND_WEAKEST = 4;
    public static final byte KIND_NEAREST = 3;
    public static final byte KIND_NONE = 0;
    public static final byte KIND_TARGET = 2;
    public static final byte KIND_WAYPOINTS = 1;
    public int ticks;
    public Position[] waypoints;
    public byte waypointIndex = 0;   // index of current waypoint in the path

    public Position target;
    public byte kind;
    public short shortValue;
    public byte byteValue;

    /**
     * KIND_NONE and any kind not listed read no payload and go straight to ticks. For waypoints
     * the count is a single byte read before the positions.
     */
    public void readFrom(DataReader stream) throws IOException {
        this.kind = stream.readByte();
        switch (this.kind) {
            case KIND_WAYPOINTS: {
                this.waypoints = new Position[stream.readByte()];
                for (int i = 0; i < this.waypoints.length; ++i) {
                    this.waypoints[i] = new Position();
                    this.waypoints[i].readFrom(stream);
                }
                break;
            }
            case KIND_TARGET: {
                this.target = new Position();
                this.target.readFrom(stream);
                break;
            }
            case KIND_NEAREST:
            case KIND_WEAKEST: {
                this.byteValue = stream.readByte();
                break;
            }
            case KIND_FOLLOW: {
                this.shortValue = stream.readShort();
                break;
            }
        }
        this.ticks = stream.readInt();
    }

    /**
     * Advances only when the unit stands on the current waypoint, and wraps to the first after the
     * last, so the path repeats. With three waypoints, index 2 and current equal to waypoints[2],
     * the index becomes 3, wraps to 0, and waypoints[0] is returned. Needs a non-empty list and an
     * index inside it.
     */
    public Position nextWaypoint(Position current) {
        if (this.waypoints[this.waypointIndex].equals(current)) {
            ++this.waypointIndex;
            if (this.waypointIndex >= this.waypoints.length) {
                this.waypointIndex = 0;
            }
        }
        return this.waypoints[this.waypointIndex];
    }

    /**
     * Writes only the payload of the current kind, so for KIND_WAYPOINTS the array must be set and
     * for KIND_TARGET the target must be set. The waypoint count goes out as one byte, which
     * readFrom reads back as the array length.
     */
    public void writeTo(DataWriter stream) throws IOException {
        stream.writeByte(this.kind);
        switch (this.kind) {
            case KIND_WAYPOINTS: {
                stream.writeByte(this.waypoints.length);
                for (int i = 0; i < this.waypoints.length; ++i) {
                    this.waypoints[i].writeTo(stream);
                }
                break;
            }
            case KIND_TARGET: {
                this.target.writeTo(stream);
                break;
            }
            case KIND_NEAREST:
            case KIND_WEAKEST: {
                stream.writeByte(this.byteValue);
                break;
            }
            case KIND_FOLLOW: {
                stream.writeShort(this.shortValue);
                break;
            }
        }
        stream.writeInt(this.ticks);
    }
}
