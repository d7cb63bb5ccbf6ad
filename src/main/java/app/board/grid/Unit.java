/*
 * Board unit that holds combat stats, a list of carried pieces with a selected index, movement
 * routes, four queues of positions and a short target list. Loading runs readHeader, which reads
 * the fixed definition and ends in reset to derive stats. readStats then overwrites the runtime
 * values and needs the route that readHeader created. writeHeader and writeStats mirror that
 * order. Attacks go through attackAt, which checks range and action points against the selected
 * piece and passes each hit to resolveAttack, which updates health, experience and the board.
 * Maximum health and action points are recomputed from vitality and moveRange, scaled by the slot
 * and mode flags on MenuScreen.
 */
package app.board.grid;

import Main.LogUtil;
import Main.Main;
import game.data.io.DataReader;
import game.data.io.DataWriter;
import app.battle.ui.GameCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class Unit extends MapObject {
    public static final int RANK_LOW = 2;
    public static final int RANK_HIGH = 3;
    public static final int RANK_MID = 1;

    public static final int RANK_ELITE = 2;
    public static final int RANK_NONE = 0;

    public int unitIndex;
    public int maxActionPoints;
    public int actionPoints;

    /**
     * Two rows of ten status bytes, overwritten in place by setStatus.
     */
    public byte[][] statusGrid;
    public int reserve;

    public int moveRange;
    public Route targetPath;
    /**
     * Carried MapObjects. pieceIndex selects the current one, and addPiece refuses new pieces once
     * the count reaches pieceLimit.
     */
    public Vector pieces;
    public int pieceLimit;
    public boolean moved;
    public int pieceIndex;
    public int facingX;
    public int experience;
    public int maxHealth;
    public int health;
    public int age;
    public boolean ready;
    public int facingY;
    public Route route;
    public Position cursor;
    public int attackPower;
    /**
     * Four Vectors of Position entries. fireQueued aims at the last entry of a queue, and
     * indexInQueue searches only queue 0.
     */
    public Vector[] queues;
    public int turnsIdle;
    public int attacksThisTurn;
    public int attackRange;
    public boolean wounded;
    public int damageTaken;
    public int damageFlag;
    private static final Random random = new Random();
    public int vitality;

    /**
     * Slots 0 to 2 hold the targets found by readObject; slot 3 is scratch space for a candidate
     * being sorted in.
     */
    public Unit targets[] = new Unit[4];

    public int targetCount = 0;
    public int kind;
    /**
     * Counts carried pieces of type 4; addPiece, removeCurrentPiece and reset keep it in step with
     * the list.
     */
    public int stock;

    public Unit() {
        super(1);
        this.queues = new Vector[4];
        this.statusGrid = new byte[2][10];
        this.wounded = false;
        this.cursor = new Position();
        // Each queue starts with capacity 1 and grows by 10 entries at a time.
        for (int i = 0; i < 4; ++i) {
            this.queues[i] = new Vector(1, 10);
        }
    }

    // Applies damage to the target; when its health runs out it dies and drops its pieces.
    private void resolveAttack(Unit target, int damage, Board board) {
        if (damage > 0 && target.kind == Board.KIND_SQUAD) {
            Main.vibrate(300);
        }
        // A lethal hit credits only the health the target had left. A target with 30 health hit
        // for 50 adds 30 experience, drops to 0 and sheds its pieces onto its cell.
        if (target.health <= damage) {
            this.experience += target.health;
            board.dirty = true;
            board.redraw = true;
            target.health = 0;
            target.unloadPieces(board);
            target.moved = false;
            // Unless the tile's state kind is already 3, the tile gets a state timer of 5 for an
            // enemy and 6 for any other kind.
            if (Board.stateKind(board.tiles[target.header.row][target.header.column]) != 3) {
                board.tiles[target.header.row][target.header.column] = Board.withStateTimer(board.tiles[target.header.row][target.header.column], target.kind == Board.KIND_ENEMY ? 5 : 6);
            }
            Main.playSound("Death.midi", 1, false);
            board.refreshActiveLevels();
            if (target.kind == Board.KIND_CIVILIAN) {
                --board.score;
            }
            if (target.kind == Board.KIND_SQUAD) {
                board.setMarked(target.header, false);
                GameCanvas.confirmTime = System.currentTimeMillis();
            } else if (Main.optionFlags[Main.hintsOption]) {
                GameCanvas.confirmTime = System.currentTimeMillis() + 1500L;
            }
            GameCanvas.confirmBlocked = true;
        } else {
            // A surviving target stores the negative of the damage in damageTaken and is flagged
            // as wounded.
            this.experience += damage;
            target.health -= damage;
            target.wounded = true;
            target.damageTaken = (damage * -1);
            target.damageFlag = 0;
            GameCanvas.inputLocked = true;
        }
    }

    /**
     * The current piece's range is the maximum whole-cell distance, and its actionCost is the action
     * point cost. Both checks run before any points are spent, and a shot at a cell with no living
     * unit gives the points back.
     */
    public boolean attackAt(Position target, Board board) {
        // Distance is taken as integerSqrt of the squared gap. From (0,0) to (3,4) the square is
        // 25, giving 5, so a piece with range 4 is refused.
        MapObject current = (MapObject) this.pieces.elementAt(this.pieceIndex);
        int distance = Position.integerSqrt(target.distanceSquared(this.header));
        if (distance > current.range) {
            board.showHints(Main.identityLines(Main.OUT_OF_RANGE), this.header, true);
            return false;
        }
        if (this.actionPoints < current.actionCost) {
            board.showHints(Main.identityLines(Main.OUT_OF_ACTION_POINTS), this.header, true);
            return false;
        }
        this.actionPoints -= current.actionCost;
        int power = current.scaleDamage(distance);
        int dist;
        int damage;
        // Piece index 0 is the area attack; any other piece hits at most the single unit on the
        // target cell.
        if (current.index == 0) {
            // Area attack: hits every living unit and piece within the blast radius.
            MenuScreen.instance.setScene(target);
            // A squared radius of 4 reaches two cells along a row or column but only one
            // diagonally, since (1,1) gives 2 and (2,1) gives 5.
            dist = 4;
            Unit unit = null;
            for (int i = 0; i < board.levels.length; ++i) {
                unit = board.levels[i];
                if (target.distanceSquared(unit.header) <= dist && unit.health > 0) {
                    // Each unit in the blast gets its own roll, built as in the single-target case
                    // from computeDelay capped at power.
                    damage = current.computeDelay(this.moveRange, unit.moveRange, board.changed ? 1 : 0);
                    int dmgRange = Math.min(damage, power);
                    int dmg = Main.randomRange(dmgRange, power - dmgRange);
                    this.resolveAttack(unit, dmg, board);
                }
            }
            Enumeration pieceEnum = board.pieces.elements();
            MapObject obj;
            while (pieceEnum.hasMoreElements()) {
                obj = (MapObject) pieceEnum.nextElement();
                // Visible type 3 pieces in the blast are hidden and their count is raised. They
                // are unlocked only while the count stays below 62.
                if (obj != null && obj.type == 3 && obj.visible && obj.header.distanceSquared(target) <= dist) {
                    ++obj.count;
                    if (obj.count < 62) {
                        obj.locked = false;
                    }
                    obj.visible = false;
                }
            }
            Main.playSound("Granade.midi", 1, false);
            Main.vibrate(1000);
            // The area piece is used up. It is removed and the selection moves to the last
            // remaining piece, which leaves pieceIndex at -1 once the list is empty.
            if (this.pieces.size() > this.pieceIndex) {
                this.pieces.removeElementAt(this.pieceIndex);
            }
            this.pieceIndex = this.pieces.size() - 1;
            return true;
        }
        Unit target2 = board.unitAt(target);
        if (target2 == null) {
            this.actionPoints += current.actionCost;
            return false;
        }
        int delay = current.computeDelay(this.moveRange, target2.moveRange, board.changed ? 1 : 0);
        int dmgRange = Math.min(delay, power);
        // Ranged pieces start both sprite actions and sleep 100 ms on the calling thread before
        // the damage is applied.
        if (current.range > 1) {
            Main.playSound("Fire.midi", 1, false);
            MenuScreen.instance.startSpriteAction(target2, 1);
            MenuScreen.instance.startSpriteAction(this, 0);
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
        int dmg = Main.randomRange(dmgRange, power - dmgRange);
        this.resolveAttack(target2, dmg, board);
        return true;
    }

    /**
     * The field order must match writeHeader exactly. reset runs last because it derives the
     * maxima from vitality and moveRange and refills health and action points; readStats may then
     * overwrite those.
     */
    public void readHeader(DataReader stream) throws IOException {
        super.readHeader(stream);
        this.vitality = stream.readByte();
        this.moveRange = stream.readByte();
        this.attackRange = stream.readByte();
        this.moved = stream.readBoolean();
        this.kind = stream.readByte();
        this.attackPower = stream.readByte();
        this.pieces = MapObject.readObjects(stream);
        this.route = new Route();
        this.route.readFrom(stream);
        this.reset();
    }

    /**
     * Must follow readHeader: the last byte goes into route.waypointIndex, and route is only
     * created there.
     */
    public void readStats(DataReader stream) throws IOException {
        this.maxActionPoints = stream.readShort();
        this.maxHealth = stream.readShort();
        this.experience = stream.readInt();
        this.age = stream.readByte();
        this.stock = stream.readByte();
        this.actionPoints = stream.readShort();
        this.health = stream.readShort();
        this.facingX = stream.readByte();
        this.facingY = stream.readByte();
        this.pieceIndex = stream.readByte();
        this.pieceLimit = stream.readByte();
        this.route.waypointIndex = stream.readByte();
    }

    /**
     * Places every carried piece on the unit's cell, whatever placePiece returns, then empties the
     * list; resolveAttack calls it when the unit dies.
     */
    private boolean unloadPieces(Board board) {
        Enumeration pieceEnum = this.pieces.elements();
        while (pieceEnum.hasMoreElements()) {
            MapObject piece = (MapObject) pieceEnum.nextElement();
            board.placePiece(piece, this.header);
        }
        this.pieces.removeAllElements();
        this.pieceIndex = 0;
        return true;
    }

    /**
     * Nothing changes if the board refuses the piece. Otherwise the selection is kept in range:
     * with three pieces and index 2, removal leaves two pieces and index 1.
     */
    public boolean removeCurrentPiece(Board board) {
        MapObject current = (MapObject) this.pieces.elementAt(this.pieceIndex);
        if (!board.placePiece(current, this.header)) {
            return false;
        }
        this.pieces.removeElementAt(this.pieceIndex);
        if (current.type == 4) {
            --this.stock;
        }
        if (this.pieceIndex >= this.pieces.size() && this.pieceIndex > 0) {
            --this.pieceIndex;
        }
        return true;
    }

    /**
     * Copies element by element into the existing 2x10 grid, so the source must be no larger in
     * either dimension.
     */
    public void setStatus(byte[][] other) {
        for (int row = 0; row < other.length; ++row) {
            for (int col = 0; col < other[row].length; ++col) {
                this.statusGrid[row][col] = other[row][col];
            }
        }
    }

    /**
     * One level per 1500 experience, offset by 350: 1150 experience gives (1150+350)/1500 = 1,
     * while 1149 still gives 0.
     */
    public int getLevel() {
        return (this.experience + 350) / 1500;
    }

    /**
     * The expression base + reduced >> 1 means (base + reduced) >> 1, because addition binds
     * first. With base 40 and delay 30, reduced is 30 and mid is 35. If this unit's health is at
     * least 40, the hit chance is 100 and adds 100^3/1000 = 1000, so the result is attackPower *
     * 1035.
     */
    public int computeDamage(MapObject piece, int distance, Unit target, int height) {
        int base = piece.scaleDamage(distance);
        int delay = piece.computeDelay(target.moveRange, this.moveRange, height);
        int reduced = Math.min(base, delay);
        int mid = base + reduced >> 1;
        int accuracy = this.computeHitChance(reduced, base);
        return this.attackPower * (mid + accuracy * accuracy * accuracy / 1000);
    }

    // 100 at or above maxHealth, 0 at or below minHealth, scaled in between.
    public int computeHitChance(int minHealth, int maxHealth) {
        // When minHealth is at least maxHealth, every health value meets one of the two early
        // returns, so the division below always has a positive divisor.
        if (this.health >= maxHealth) {
            return 100;
        }
        if (this.health <= minHealth) {
            return 0;
        }
        // For example, with minHealth 10, maxHealth 50 and health 40: 100*30/40 = 75.
        return 100 * (this.health - minHealth) / (maxHealth - minHealth);
    }

    public void reset() {
        this.ready = false;
        this.pieceIndex = 0;
        // recalculateStats must run before restoreStats, which copies the new maxima into health
        // and action points.
        this.recalculateStats();
        this.restoreStats();
        this.actionPoints = this.maxActionPoints;
        this.stock = 0;
        // Counts only the leading run of type 4 pieces and stops at the first piece of another
        // type.
        for (int i = 0; i < this.pieces.size(); ++i) {
            if (((MapObject) this.pieces.elementAt(i)).type != 4) {
                break;
            }
            ++this.stock;
        }
        try {
            // Picks one of the same four facingX/facingY pairs that faceTowards uses. Math.abs of
            // Integer.MIN_VALUE stays negative, but that value is divisible by 4, so the switch
            // still sees 0.
            int direction = Math.abs(Unit.random.nextInt()) % 4;
            switch (direction) {
                case 0: {
                    this.facingX = 3;
                    this.facingY = 2;
                    break;
                }
                case 1: {
                    this.facingX = 0;
                    this.facingY = 1;
                    break;
                }
                case 2: {
                    this.facingX = 2;
                    this.facingY = 0;
                    break;
                }
                case 3: {
                    this.facingX = 1;
                    this.facingY = 3;
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        // The cursor starts on the unit's own cell.
        this.cursor.copyFrom(this.header);
    }

    public boolean isAlive() {
        return this.health > 0;
    }

    /**
     * Linear search of queue 0 using Position.equals; returns the matching entry's index, or -1
     * when none matches.
     */
    public int indexInQueue(Position target) {
        int idx = 0;
        Enumeration queueEnum = this.queues[0].elements();
        while (queueEnum.hasMoreElements()) {
            if (target.equals(queueEnum.nextElement())) {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    /**
     * Same range and action point test as attackAt, but only for a selected type 4 piece, and
     * nothing is spent.
     */
    public boolean canCapture(Position targetPos) {
        MapObject current = (MapObject) this.pieces.elementAt(this.pieceIndex);
        if (current.type != 4) {
            return false;
        }
        int distance = Position.integerSqrt(targetPos.distanceSquared(this.header));
        return distance <= current.range && this.actionPoints >= current.actionCost;
    }

    /**
     * resolveAttack sets health to exactly 0 on a kill, which is the value tested here.
     */
    public boolean isDead() {
        return this.health == 0;
    }

    
    /**
     * Each shot costs 2 action points. With prevent and purge both set, the last entry is popped
     * and unmarked before firing, so the shot goes at the entry below it. With purge alone, the
     * entry that was aimed at is popped after firing.
     */
    public boolean fireQueued(int queueIndex, boolean purge, boolean prevent) {
        if (prevent && purge && this.actionPoints >= 2 && this.queues[queueIndex].size() > 0) {
            Position last = (Position) this.queues[queueIndex].elementAt(this.queues[queueIndex].size() - 1);
            MenuScreen.instance.game.setQueued(last, false);
            this.queues[queueIndex].removeElementAt(this.queues[queueIndex].size() - 1);
        }
        if (this.actionPoints < 2 || this.queues[queueIndex].size() <= 0) {
            return false;
        }
        this.actionPoints -= 2;
        this.attacksThisTurn = 0;
        GameCanvas.inputLocked = true;
        this.cursor.copyFrom((Position) this.queues[queueIndex].lastElement());
        try {
            // directionTo throws for the unit's own cell, and stepDirection throws for that cell
            // and for any non-adjacent one. The catch leaves the fields not yet set and
            // progressStep unchanged, and the shot still counts.
            this.facingX = this.header.directionTo(this.cursor);
            this.facingY = this.header.stepDirection(this.cursor);
            if (this.facingY == 5 || this.facingY == 4) {
                Board.progressStep = 15;
            } else {
                Board.progressStep = 25;
            }
        } catch (Exception ex) {
        }
        if (!prevent && purge) {
            this.queues[queueIndex].removeElementAt(this.queues[queueIndex].size() - 1);
        }
        return true;
    }

    /**
     * The field order must stay identical to readHeader.
     */
    public void writeHeader(DataWriter stream) throws IOException {
        super.writeHeader(stream);
        stream.writeByte(this.vitality);
        stream.writeByte(this.moveRange);
        stream.writeByte(this.attackRange);
        stream.writeBoolean(this.moved);
        stream.writeByte(this.kind);
        stream.writeByte(this.attackPower);
        MapObject.writeObjects(stream, this.pieces);
        this.route.writeTo(stream);
    }

    public void writeStats(DataWriter stream) throws IOException {
        stream.writeShort(this.maxActionPoints);
        stream.writeShort(this.maxHealth);
        stream.writeInt(this.experience);
        stream.writeByte(this.age);
        stream.writeByte(this.stock);
        stream.writeShort(this.actionPoints);
        stream.writeShort(this.health);
        stream.writeByte(this.facingX);
        stream.writeByte(this.facingY);
        stream.writeByte(this.pieceIndex);
        stream.writeByte(this.pieceLimit);
        stream.writeByte(this.route.waypointIndex);
    }

    /**
     * Turns along the axis with the larger absolute gap; a tie goes to the row axis. From (5,5)
     * toward (2,4), the row gap of 3 beats the column gap of 1 and the row difference is not
     * negative, so the facing becomes 0 and 1.
     */
    public void faceTowards(Position other) {
        int dx = this.header.row - other.row;
        int dy = this.header.column - other.column;
        dx = (dx >= 0) ? dx : (dx * -1);
        dy = ((dy >= 0) ? dy : (dy * -1));
        if (dx >= dy) {
            if (this.header.row - other.row >= 0) {
                this.facingX = 0;
                this.facingY = 1;
            } else {
                this.facingX = 2;
                this.facingY = 0;
            }
        } else if (this.header.column - other.column >= 0) {
            this.facingX = 1;
            this.facingY = 3;
        } else {
            this.facingX = 3;
            this.facingY = 2;
        }
    }

    /**
     * Fails without any change when the pack already holds pieceLimit pieces or the board does not
     * release the piece. After recalculateStats, pieceLimit equals vitality.
     */
    public boolean addPiece(Board board, MapObject piece) {
        if (this.pieceLimit <= this.pieces.size()) {
            board.showHints(Main.identityLines(Main.BACKPACK_FULL), null, false);
            return false;
        }
        if (!board.removePiece(piece)) {
            return false;
        }
        this.pieces.addElement(piece);
        if (piece.type == 4) {
            ++this.stock;
        }
        return true;
    }

    public void restoreStats() {
        this.actionPoints = this.maxActionPoints;
        this.health = this.maxHealth;
    }

    // Collects up to the three nearest living armed units in attack range, sorted by distance.
    public boolean readObject(Board board) {
        // Squared distance is compared with attackRange squared, so range 3 admits squared
        // distances up to 9. Line of sight is checked only when savedSlot is 0.
        this.targetCount = 0;
        for (int i = 0; i < board.levels.length; ++i) {
            Unit other = board.levels[i];
            if (other.attackPower > 0 && other.health > 0 && other.header.distanceSquared(this.header) <= this.attackRange * this.attackRange) {
                if (MenuScreen.savedSlot == 0 && !board.lineOfSight(this.header.row, this.header.column, other.header.row, other.header.column)) {
                    continue;
                }
                if (this.targetCount >= 3) {
                    // A fourth candidate goes into slot 3. One left-to-right swap pass then
                    // carries the farthest of the four into that slot, where it is dropped, so
                    // slots 0 to 2 keep the three nearest.
                    this.targets[3] = other;
                    for (int j = 0; j < 3; ++j) {
                        if (this.targets[j].header.distanceSquared(this.header) > this.targets[j + 1].header.distanceSquared(this.header)) {
                            Unit tmp = this.targets[j];
                            this.targets[j] = this.targets[j + 1];
                            this.targets[j + 1] = tmp;
                        }
                    }
                } else {
                    this.targets[this.targetCount++] = other;
                }
            }
        }
        return this.targetCount > 0;
    }

    public void heal(int amount) {
        // The amount is scaled to 100, 175 or 300 percent by savedSlot, then capped at maxHealth:
        // 20 in slot 1 gives 35.
        this.health += amount * ((MenuScreen.savedSlot == 0) ? 100 : ((MenuScreen.savedSlot == 1) ? 175 : 300)) / 100;
        this.health = ((this.health > this.maxHealth) ? this.maxHealth : this.health);
        // Healing uses up the selected piece, and the selection steps back unless it is already 0.
        if (this.pieces.size() > 0) {
            this.pieces.removeElementAt(this.pieceIndex);
            this.pieceIndex -= ((this.pieceIndex != 0) ? 1 : 0);
        }
    }

    public void recalculateStats() {
        this.pieceLimit = this.vitality;
        // Units other than the squad, outside continueMode 1, scale with savedSlot: moveRange 5
        // and vitality 3 in slot 1 give 15 action points and 270 health. The squad, and every unit
        // in continueMode 1, use the fixed multipliers 2 and 100. pieceLimit always follows
        // vitality.
        if (this.kind != Board.KIND_SQUAD && MenuScreen.continueMode != 1) {
            int apMult = (MenuScreen.savedSlot == 0) ? 2 : ((MenuScreen.savedSlot == 1) ? 3 : 4);
            int hpMult = (MenuScreen.savedSlot == 0) ? 70 : ((MenuScreen.savedSlot == 1) ? 90 : 120);
            this.maxActionPoints = this.moveRange * apMult;
            this.maxHealth = this.vitality * hpMult;
        } else {
            this.maxActionPoints = this.moveRange * 2;
            this.maxHealth = this.vitality * 100;
        }
    }

    public void growUp() {
        ++this.moveRange;
        ++this.age;
        // Action points keep their share of the maximum: 6 of 10 with a new maximum of 12 become
        // 6*12/10 = 7 after integer division. oldMax has to be saved before recalculateStats
        // replaces it.
        int oldMax = this.maxActionPoints;
        this.recalculateStats();
        this.actionPoints = this.actionPoints * this.maxActionPoints / oldMax;
    }

    public void levelUp() {
        ++this.vitality;
        ++this.age;
        this.recalculateStats();
        // Raising vitality lifts maxHealth and pieceLimit. Health is refilled to the new maximum,
        // but action points are left as they were.
        this.health = this.maxHealth;
    }
}
