/*
 * Holds one loaded battle map and runs its rules: a grid of packed tile states, the units in
 * levels, the pieces on the board and the Rule triggers. loadMap reads a map stream, or through
 * restoreState a map plus a save written by saveState, then builds the lookup tables and fill
 * buffers and marks cells; the grid methods read the arrays it creates. Movement works in three
 * steps: floodFill writes breadth-first distances into fillGrid, advancePath walks them back into
 * a unit's queue, and computeBestFit with searchPath scores attack plans for KIND_ENEMY units.
 * advanceLevels uses these to drive one unit at a time. The tick methods advance 0-to-100
 * animation counters and set redraw and dirty for the canvas.
 */
package app.board.grid;

import Main.LogUtil;
import Main.Main;
import game.data.io.DataReader;
import game.data.io.DataWriter;
import app.battle.ui.BattleView;
import app.battle.ui.GameCanvas;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Coordinates: a Position's row indexes the first array dimension, bounded by width, and its
 * column the second, bounded by height, in tiles, fillGrid and every bounds check here.
 */
public class Board {

    public static final int PENALTY_A = -10;
    public static final int PENALTY_B = -10;
    /**
     * Unit kinds compared with Unit.kind; KIND_THREE is instead compared with the stateKind of a
     * tile in markFlagged.
     */
    public static final int KIND_CIVILIAN = 2;
    public static final int KIND_ENEMY = 1;
    public static final int KIND_THREE = 3;
    public static final int KIND_SQUAD = 0;

    public static final int FLAG_ONE = 1;
    public static final int FLAG_THREE = 3;
    public static final int FLAG_ZERO = 0;
    public static final int FLAG_TWO = 2;
    
    public static final boolean ENABLED = true;
    public static final boolean VISIBLE = true;
    /**
     * NONE marks an unvisited fillGrid cell and INVALID a wall or an off-map cell; both are
     * negative, so no distance can equal them. A maxDepth of NONE also makes floodFill stop at its
     * target.
     */
    public static final int NONE = -1;
    public static final int INVALID = -2;

    public static final int GRID_LIMIT = 127;


    /**
     * The unit whose plan computeBestFit is scoring; searchPath reads its pieces, targets and
     * stock and writes the best plan back to it.
     */
    private Unit solver;

    /**
     * Path toward the target being searched, taken from the solver's queue for that target;
     * searchPath indexes it from the end, so step 0 is the last element, the cell next to the
     * unit.
     */
    private Vector history;

    /**
     * Cell from which searchPath measures range and sight; move steps shift it along history and
     * restore it when they return.
     */
    private Position cursor;

    /**
     * Plan under construction: row 0 holds, per step, the index of the piece used or solver.stock
     * for a move step, and row 1 holds the target slot. Ten steps fit, as in sizes.
     */
    public byte[][] tileFlags;

    public int start;

    /**
     * Index into levels of the unit whose turn advanceLevels is running; resetLevels sets it back
     * to 0.
     */
    int levelIndex;

    /**
     * Unit now taking its turn in advanceLevels, or null between units.
     */
    public Unit activeLevel;

    /**
     * Set when the active KIND_ENEMY unit took an attack plan. While it is set, advanceLevels
     * skips replanning and moving and waits for unitIndex to reach reserve; it is cleared when the
     * next unit is picked.
     */
    boolean paused = false;

    /**
     * Row and column offsets: the first four entries are orthogonal and the next four diagonal, so
     * loops of 4 move orthogonally and loops of 8 also move diagonally; the final {0, 0} entry is
     * not reached by those loops.
     */
    public static final int[][] DIRECTIONS = {
            {0, 1},
            {0, -1},
            {1, 0},
            {-1, 0},
            {-1, -1},
            {-1, 1},
            {1, -1},
            {1, 1},
            {0, 0}
    };

    /**
     * Units whose moved flag is set, rebuilt by refreshActiveLevels; trigger kind 1 compares its
     * size with the count of such units it finds.
     */
    public Vector activeLevels;
    public int counter;

    /**
     * Unit whose queue 0 playHint rebuilds and clearAllFlags marks on the grid.
     */
    public Unit currentLevel;

    public static final int STEP_DEFAULT = 25;
    public static final int HIGHLIGHT_STEP = 15;
    /**
     * Not final, so callers may change how many ticks tickAttack and tickPending take: at 25, four
     * ticks reach 100.
     */
    public static int progressStep = 25;
    
    
    
    public int startingPieces;
    public int totalPieces;

    /**
     * Rounded distance from cursor to each target slot, refreshed whenever cursor moves; it has
     * three slots, so targetCount must not exceed 3.
     */
    private int[] scratch;
    

    /**
     * One packed short per cell, indexed [row][column]; stateKind describes the layout of its
     * bits.
     */
    public short[][] tiles;
    public GameCanvas canvas;

    public int height;
    public int score;


    
    public static final int FADE_STEP = 15;

    
    public boolean loaded;
    public int mapId;
    

    /**
     * Highest plan total found by the current computeBestFit run; it starts at Integer.MIN_VALUE,
     * so the first complete plan is always kept.
     */
    public int bestScore;


    /**
     * Rules read by readTriggers in stream order; applyMove looks them up by ruleId, and
     * restoreState reloads their fired flags by the same index.
     */
    public Rule[] triggers;

    /**
     * Unit whose move tickPending animates; tickPending reads it without a null check, so it must
     * be set before that call.
     */
    public Unit pending;

    public boolean dirty;


    public boolean redraw;

    public boolean changed;
    /**
     * Score of each step of the plan in tileFlags; a leaf of searchPath sums the first fill
     * entries.
     */
    public int[] sizes; 
    
    /**
     * Pieces on the board, each with a header position; cells holding one get the 0x2000 mark.
     */
    public Vector pieces;

    /**
     * Lookup by the low 10 bits of a tile state: true for states that isFlagged reports as walls
     * to the fill. It is static, so every Board shares it, and each loadMap rebuilds it.
     */
    public static final boolean[] flagsHigh = new boolean[1024];
    /**
     * floodFill's frontier buffers of (row, column) byte pairs: undoBuf collects the next ring and
     * redoBuf holds a copy of the ring being expanded. growRegion enlarges both together.
     */
    byte[][] undoBuf;
    byte[][] redoBuf;
    /**
     * Target slot that computeBestFit is searching; a winning plan stores depth + 1, the queue
     * slot of its path.
     */
    int depth;

    public Position focus;

    public int viewX;
    public int viewY;

    /**
     * Number of steps in the plan under construction, which is also searchPath's recursion depth.
     */
    private int fill;
    /**
     * Scroll offsets subtracted from doubled grid coordinates before BattleView converts them to
     * screen positions; centerOn recomputes them.
     */
    public int offsetX;
    public int offsetY;

    public int solutionLength;
    public int nullCount;

    public static boolean hintShown = false;
    public static long startTime;
    public boolean busy = false;
    
    /**
     * Number of target slots, copied from the solver's targetCount.
     */
    int targetCount;

    /**
     * Lines of the help box, filled by splitHintText or replaced by showHints.
     */
    public static String[] hints = new String[2];

    public static final long TIMEOUT_MS = 5000L;
    /**
     * Holds the limit of the last kind-7 trigger evaluated; loadMap sets it to -1 so the first
     * evaluation also requests a redraw.
     */
    public int moveCount;

    /**
     * Lookup by tile state: true where isFilled lets line of sight pass. It is built together with
     * flagsHigh in loadMap.
     */
    public static final boolean[] flagsLow = new boolean[1024];


    /**
     * Compared with the limit of kind-7 triggers; loadMap zeroes it and save data restores it.
     */
    public int timer;

    /**
     * Every unit on the map in stream order, dead ones included; advanceLevels gives turns in this
     * order.
     */
    public Unit[] levels;
    /**
     * Distances written by floodFill: 0 at the start, then the ring number, NONE if never reached
     * and INVALID for walls and occupied cells. Values stay below 125, within byte range.
     */
    public byte[][] fillGrid;


    public int width;


    /**
     * The buffers sized here bound the search to ten plan steps and three target distances. tiles,
     * levels, pieces and the fill buffers stay null until loadMap runs.
     */
    public Board(GameCanvas args) {
        this.loaded = false;
        this.changed = false;
        this.dirty = true;
        this.redraw = true;

        this.tileFlags = new byte[2][10];
        this.sizes = new int[10];
        this.scratch = new int[3];
        this.cursor = new Position();

        this.activeLevels = new Vector();
        this.canvas = args;
    }

    /**
     * Splits text into chunks of BattleView.gameTick characters, stored from hints[index] on;
     * chunks past the end of hints are dropped. For example, with gameTick 10, a 25-character text
     * and two hint slots, hints[0] gets characters 0-9, hints[1] gets 10-19, and the last five are
     * lost.
     */
    private static void splitHintText(String text, int index) {
        if (text.length() <= BattleView.gameTick) {
            if (index < hints.length) {
                hints[index++] = text;
            }
        } else {
            if (index < hints.length) {
                hints[index++] = text.substring(0, BattleView.gameTick);
                splitHintText(text.substring(BattleView.gameTick), index);
            }
        }
    }

    /**
     * Runs the rule chain for id with effects applied. -1 stands for no rule, so an absent
     * requiredRuleId or nextRuleId link ends here with false.
     */
    public boolean tryMoveById(int id) {
        if (id != -1) {
            return applyMove(id, true);
        }
        return false;
    }

    /**
     * Evaluates the last trigger whose ruleId is id. requiredRuleId names a trigger that must hold
     * first. nextRuleId names a follow-up evaluated when this one fires, and its result is ignored.
     * Both links recurse, so these chains must not form a loop.
     */
    public boolean applyMove(int id, boolean applyEffects) {
        // The loop does not stop at a match, so with duplicate ruleIds the last one wins.
        int index = -1;
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i].ruleId == id) {
                index = i;
            }
        }
        if (index == -1) {
            return false;
        }
        // The required rule runs through tryMoveById, so its effects apply even when this call has
        // applyEffects false.
        if (triggers[index].requiredRuleId != -1 && !tryMoveById(triggers[index].requiredRuleId)) {
            return false;
        }
        // fired latches the one-shot kinds 5, 9 and 11.
        switch (triggers[index].conditionType) {
            // Holds when the living moved units found in the 3x3 block centred on position number
            // exactly activeLevels.size(). With no moved units at all, both counts are 0 and it
            // holds.
            case 1:
                Position probe = new Position();
                int matchCount = 0;
                for (int y = -1; y < 2; y++) {
                    for (int x = -1; x < 2; x++) {
                        probe.row = triggers[index].position.row + y;
                        probe.column = triggers[index].position.column + x;
                        // Cells off the map are skipped, so a trigger on an edge checks fewer
                        // cells.
                        if (probe.isInside(width, this.height)) {
                            Unit unit = unitAt(probe);
                            if (unit != null && unit.moved) {
                                matchCount++;
                            }
                        }
                    }
                }
                if (matchCount == activeLevels.size()) {
                    tryMoveById(triggers[index].nextRuleId);
                    return true;
                } else {
                    return false;
                }
            // With enabled false, the trigger holds as soon as a listed unit has health exactly 0.
            // With enabled true, it fails on any listed unit still above 0 and otherwise holds.
            // Ids with no unit are skipped. For example, listed healths 0 and -5 hold under
            // enabled true, and under enabled false they hold on the first unit.
            case 2:
            case 6: {
                for (int i = 0; i < triggers[index].argList.length; i++) {
                    Unit unit = unitById(triggers[index].argList[i]);
                    if (unit != null) {
                        if (!triggers[index].enabled) {
                            if (unit.health == 0) {
                                tryMoveById(triggers[index].nextRuleId);
                                return true;
                            }
                        } else if (unit.health > 0) {
                            return false;
                        }
                    }
                }
                if (triggers[index].enabled) {
                    tryMoveById(triggers[index].nextRuleId);
                }
                return triggers[index].enabled;
            }
            // One-shot: holds when the living unit standing on position has flags equal to any
            // listed value, then stays false once fired.
            case 5: {
                if (triggers[index].fired) {
                    return false;
                }
                Unit unit = unitAt(triggers[index].position);
                if (unit != null) {
                    for (int i = 0; i < triggers[index].argList.length; i++) {
                        if (unit.flags == triggers[index].argList[i]) {
                            triggers[index].fired = true;
                            tryMoveById(triggers[index].nextRuleId);
                            return true;
                        }
                    }
                }
                return false;
            }
            case 7:
                // loadMap sets moveCount to -1, so the first evaluation requests a redraw.
                // amount is stored as the limit, and the trigger holds once timer passes it; no
                // follow-up is run.
                if (moveCount == -1) {
                    this.redraw = true;
                    this.dirty = true;
                }
                // The limit is stored before the comparison, so moveCount follows the most
                // recently evaluated kind-7 trigger.
                moveCount = triggers[index].amount;
                if (timer > triggers[index].amount) {
                    return true;
                }
                return false;
            // Removes, for each listed id, the first piece whose flags match, then latches fired;
            // without applyEffects it reports false and changes nothing. The break leaves the
            // inner loop right after a removal, so the shifted Vector is not read further.
            case 11:
                if (applyEffects && !triggers[index].fired) {
                    for (int i = 0; i < triggers[index].argList.length; i++) {
                        for (int j = 0; j < pieces.size(); j++) {
                            MapObject piece = (MapObject) pieces.elementAt(j);
                            if (triggers[index].argList[i] == piece.flags) {
                                removePiece(piece);
                                break;
                            }
                        }
                    }
                    triggers[index].fired = true;
                    return true;
                }
                return false;
            // One-shot reward: like kind 11 it needs applyEffects, and it holds only on the call
            // that grants it.
            case 9:
                if (applyEffects && !triggers[index].fired) {
                    // rewardType 1 adds amount to score, and 2 adds it to the experience of each
                    // listed unit. Any other value only marks the trigger fired.
                    if (triggers[index].rewardType == 1) {
                        score += triggers[index].amount;
                    } else if (triggers[index].rewardType == 2) {
                        for (int i = 0; i < triggers[index].argList.length; i++) {
                            Unit unit = unitById(triggers[index].argList[i]);
                            if (unit != null) {
                                unit.experience += triggers[index].amount;
                            }
                        }
                    }
                    triggers[index].fired = true;
                    return true;
                }
                return false;
            // Holds when a piece whose flags equal any listed value lies on position.
            case 3:
                for (int i = 0; i < pieces.size(); i++) {
                    MapObject piece = (MapObject) pieces.elementAt(i);
                    if (piece != null) {
                        for (int j = 0; j < triggers[index].argList.length; j++) {
                            if (piece.flags == triggers[index].argList[j] && piece.header.equals(triggers[index].position)) {
                                tryMoveById(triggers[index].nextRuleId);
                                return true;
                            }
                        }
                    }
                }
                return false;
            // No follow-up rule runs for this kind.
            case 8: {
                int count = 0;
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i].kind == KIND_CIVILIAN && levels[i].health <= 0) {
                        count++;
                    }
                }
                // Holds once at least amount KIND_CIVILIAN units have health at or below 0.
                if (count >= triggers[index].amount) {
                    return true;
                }
                return false;
            }
            case 4:
                // Fires when a KIND_SQUAD unit carries a piece whose flags equal itemId.
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i].kind == KIND_SQUAD) {
                        // Only pieces in a unit's own pieces list count, not those lying on the
                        // board.
                        for (int j = 0; j < levels[i].pieces.size(); j++) {
                            if (((MapObject) levels[i].pieces.elementAt(j)).flags == triggers[index].itemId) {
                                tryMoveById(triggers[index].nextRuleId);
                                return true;
                            }
                        }
                    }
                }
                return false;
            // Unknown condition types never hold.
            default:
                return false;
        }
    }

    /**
     * Rebuilds currentLevel's path to its first queued cell, which advancePath stores as the
     * destination, using a fill that stops at that cell. An unreachable destination empties the
     * queue. The grid marks are redrawn either way, and currentLevel must be set.
     */
    public void playHint() {
        if (this.currentLevel.queues[0].size() > 0) {
            Position pos = (Position) this.currentLevel.queues[0].firstElement();
            floodFill(this.currentLevel.header.row, this.currentLevel.header.column, -1, pos.row, pos.column);
            if (!advancePath(this.currentLevel, pos, 0)) {
                this.currentLevel.queues[0].removeAllElements();
            }
        }
        clearAllFlags();
    }
   
    /**
     * Writes into unit.queues[slot] a path from position back toward the unit, using the distances
     * in fillGrid, so a floodFill from the unit's cell must come first. The queue starts with the
     * destination and ends with the cell next to the unit; the unit's own cell, at distance 0, is
     * never added. Returns false when no reachable cell is found.
     */
    public boolean advancePath(Unit unit, Position position, int slot) {
        int moves = 0;
        int row = position.row;
        int column = position.column;
        int distance = fillAt(position.row, position.column);
        // The destination is a wall or was not reached; a cell holding a unit is INVALID after
        // resetFillMarks. The path then ends at the destination's orthogonal neighbour with the
        // smallest distance.
        if (distance == INVALID || distance == NONE) {
            int best = 5000;
            int bestRow = row;
            int bestCol = column;
            for (int i = 0; i < 4; i++) {
                int nextRow = row + DIRECTIONS[i][0];
                int nextCol = column + DIRECTIONS[i][1];
                int neighbour = fillAt(nextRow, nextCol);
                if (neighbour != INVALID && neighbour != NONE && neighbour < best) {
                    best = neighbour;
                    bestRow = nextRow;
                    bestCol = nextCol;
                }
            }
            // 5000 exceeds any distance a byte cell can hold, so if best still equals it, no
            // neighbour was reachable.
            if (best == 5000) {
                return false;
            }
            distance = fillAt(bestRow, bestCol);
            row = bestRow;
            column = bestCol;
            unit.queues[slot].removeAllElements();
            // The nearest reachable neighbour is the unit's own cell, so there is nowhere to move.
            if (unit.header.row == row && unit.header.column == column) {
                unit.queues[slot].removeAllElements();
                return false;
            }
            unit.queues[slot].addElement(new Position(row, column));
        } else {
            // A reachable destination is queued as given; at distance 0 the loop below adds
            // nothing and the queue holds only that cell.
            unit.queues[slot].removeAllElements();
            unit.queues[slot].addElement(position);
        }
        int pathLength = 1;
        // walk back along decreasing fill distances towards the start cell
        for (int step = 0; step < distance; step++) {
            // Each step looks for a neighbour exactly one closer, using the same neighbour set as
            // growRegion. Example: a destination at distance 3 adds cells at distances 2 and 1;
            // the search for 0 adds nothing, giving three entries.
            for (int i = 0; i < (MenuScreen.continueMode == 0 ? 8 : 4); i++) {
                int nextRow = row + DIRECTIONS[i][0];
                int nextCol = column + DIRECTIONS[i][1];
                int neighbour = fillAt(nextRow, nextCol);
                if (neighbour != INVALID && neighbour != NONE && neighbour == distance - step - 1 && neighbour != 0) {
                    unit.queues[slot].addElement(new Position(nextRow, nextCol));
                    pathLength++;
                    row = nextRow;
                    column = nextCol;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Depth-first search over plans for solver within budget action points. At each level it
     * either spends 2 points on a move step one cell further along history, or uses a piece on a
     * target in range and in sight, recording the step in sizes and tileFlags at index fill. When
     * no step fits, the plan is complete and its summed score is compared with bestScore. Each
     * branch undoes fill, and move steps also undo cursor and scratch, before the next is tried.
     */
    private void searchPath(int budget, int step) {
        boolean leaf = true;
        // Plans stop growing at the length of activeLevel.statusGrid[0]; computeBestFit is run on
        // activeLevel, so this is the solver's own row.
        if (fill < activeLevel.statusGrid[0].length) {
            for (int kind = 0; kind < solver.stock + 1; kind++) {
                // The extra kind equal to solver.stock stands for a move step rather than a piece.
                if (kind == solver.stock) {
                    // A move costs 2 points and scores -20, the same 10 per point as pieces, and
                    // needs an unused cell left on history; step counts the cells already taken.
                    if (budget >= 2 && step < history.size()) {
                        this.sizes[fill] = -20;
                        this.tileFlags[0][fill] = (byte) kind;
                        // Cells are taken from the end of history, which advancePath filled from
                        // the destination backwards, so step 0 is the cell next to the unit.
                        this.cursor = (Position) history.elementAt(history.size() - 1 - step);
                        for (int slot = 0; slot < targetCount; slot++) {
                            this.scratch[slot] = Position.integerSqrt(this.cursor.distanceSquared(this.solver.targets[slot].header));
                        }
                        leaf = false;
                        fill++;
                        searchPath(budget - 2, step + 1);
                        fill--;
                        // Restores the cursor to the cell of the previous move step, or to the
                        // unit itself when none was taken.
                        if (step > 0) {
                            this.cursor = (Position) history.elementAt(history.size() - 1 - (step - 1));
                        } else {
                            this.cursor = this.solver.header;
                        }
                        for (int slot = 0; slot < targetCount; slot++) {
                            this.scratch[slot] = Position.integerSqrt(this.cursor.distanceSquared(solver.targets[slot].header));
                        }
                    }
                } else {
                    MapObject piece = (MapObject) solver.pieces.elementAt(kind);
                    // A piece costs piece.actionCost points and is used only if piece.range reaches
                    // the target distance and lineOfSight is clear. Its score is actionCost * -10 plus
                    // the damage, so actionCost 3 with damage 45 scores 15.
                    if (budget < piece.actionCost || piece.index == 0) {
                        continue;
                    }
                    for (int slot = 0; slot < this.targetCount; slot++) {
                        Unit target = this.solver.targets[slot];
                        // range is compared with the rounded root of the squared distance held in
                        // scratch.
                        if (piece.range >= this.scratch[slot] && (this.lineOfSight(this.cursor.row, this.cursor.column, target.header.row, target.header.column))) {
                            this.sizes[fill] = piece.actionCost * -10;
                            this.sizes[fill] += target.computeDamage(piece, this.scratch[slot], this.solver, 0);
                            if (piece.index == 0) {
                                int range = 4;
                                Position targetPos = target.header;
                                for (int j = 0; j < this.levels.length; j++) {
                                    Unit other = this.levels[j];
                                    if (targetPos.distanceSquared(other.header) <= range) {
                                        if (other.health > 0) {
                                            this.sizes[fill] += other.computeDamage(piece, this.scratch[slot], this.solver, 0);
                                        }
                                    }
                                }
                            }
                            // Row 1 records which target the step hits.
                            this.tileFlags[0][fill] = (byte) kind;
                            this.tileFlags[1][fill] = (byte) slot;
                            leaf = false;
                            this.fill++;
                            searchPath(budget - piece.actionCost, step);
                            this.fill--;
                        }
                    }
                }
            }
        }
        // A leaf means no further step fitted at this level.
        if (leaf) {
            int sum = 0;
            for (int k = 0; k < fill; k++) {
                sum += this.sizes[k];
                if (this.tileFlags[0][k] == this.solver.stock) {
                }
            }
            // Strictly greater, so among equal totals the first plan found is kept. reserve
            // receives the number of steps, and turnsIdle receives the queue slot of the path that
            // plan walks.
            if (sum > this.bestScore) {
                this.bestScore = sum;
                this.solver.reserve = this.fill;
                this.solver.setStatus(this.tileFlags);
                this.solver.turnsIdle = this.depth + 1;
            }
        }
    }

    /**
     * Tile layout: bits 0-1 kind, bits 2-3 type, bit 4 stateBit, bits 5-8 value, bits 9-11 timer,
     * then 0x1000 locked, 0x2000 occupied and 0x4000 queued. isFixed and isLatched test bits 2 and
     * 3, inside the type field.
     */
    public static final int stateKind(int flags) {
        return flags & 3;
    }

    public static final int stateBit(int state) {
        return state >> 4 & 1;
    }
    
    /**
     * Off-map cells read as INVALID, so callers may probe the neighbours of edge cells without
     * their own bounds check.
     */
    private int fillAt(int i, int i1) {
        if (i >= 0 && i < width && i1 >= 0 && i1 < height) {
            return fillGrid[i][i1];
        }
        return INVALID;
    }

    /**
     * Three bits, 0 to 7; readTriggers stores 7 on rule cells and readLevels stores 5 under dead
     * units.
     */
    public static final int stateTimer(int state) {
        return state >> 9 & 7;
    }

    public static final int stateType(int state) {
        return state >> 2 & 3;
    }

    /**
     * Four bits, 0 to 15, which is why loadMap caps its random increase at 15.
     */
    public static final int stateValue(int state) {
        return state >> 5 & 15;
    }

    /**
     * Scores the best plan for unit over each target in turn and returns the highest total, or
     * Integer.MIN_VALUE when there are no targets. It needs fillGrid to hold a fill from the
     * unit's cell, which advanceLevels provides. Target slot d uses queue d + 1, leaving queue 0
     * for the unit's own movement.
     */
    private int computeBestFit(Unit unit) {
        solver = unit;
        this.targetCount = unit.targetCount;
        this.bestScore = -2147483648;
        depth = 0;
        
        while (depth < targetCount) {
            // Builds the path toward this target, which history then walks.
            advancePath(unit, unit.targets[depth].header, depth+1);
            history = solver.queues[depth+1];
            cursor = solver.header;
            
            
            for (int i = 0; i < targetCount; i++) {
                scratch[i] = Position.integerSqrt(cursor.distanceSquared(solver.targets[i].header));
            }
            
            
            // Each target starts an empty plan, but bestScore carries over, so the result is the
            // best across all targets.
            fill = 0;
            start = 0;
            searchPath(unit.actionPoints, 0);
            depth++;
        }
        
        return this.bestScore;
    }

    /**
     * Returns the first piece whose flags equal id, or null.
     */
    public MapObject findPieceById(int id) {
        Enumeration enumeration = pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject piece = (MapObject) enumeration.nextElement();
            if (piece.flags == id) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Gathers the pieces lying on pos into out, skipping type-3 pieces when skipType3 is set, and
     * returns out.size(). Cells off the map or without the 0x2000 mark return 0 at once. Pieces
     * are added only when clear is true, so with clear false out is left unchanged and its
     * existing size is returned.
     */
    public int collectPieces(Vector out, Position pos, boolean clear, boolean skipType3) {
        if (clear) {
            out.removeAllElements();
        }

        if (!pos.isInside(width, height)) {
            return 0;
        }

        if (!isBlocked(tiles[pos.row][pos.column])) {
            return 0;
        }

        Enumeration enumeration = pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject piece = (MapObject) enumeration.nextElement();
            if (piece != null && piece.header.equals(pos) && (!skipType3 || piece.type != 3)) {
                if (clear) {
                    out.addElement(piece);
                }
            }
        }
        return out.size();
    }

    /**
     * Matches flags against id, including dead units; the first match wins.
     */
    public Unit unitById(int id) {
        for (int i = 0; i < levels.length; i++) {
            Unit level = levels[i];
            if (level.flags == id) {
                return level;
            }
        }
        return null;
    }

    /**
     * Only a living unit counts, so a dead unit left on a cell leaves that cell free here.
     */
    public Unit unitAt(Position pos) {
        for (int i = 0; i < levels.length; i++) {
            Unit level = levels[i];
            if (level.header.equals(pos) && level.health > 0) {
                return level;
            }
        }
        return null;
    }

    // Tile state bits: 0x1000 locked, 0x2000 occupied, 0x4000 queued on the path, 8 latched.
    public static final boolean isLocked(int state) {
        return (state & 0x1000) > 0;
    }

    public static final boolean isBlocked(int state) {
        return (state & 0x2000) > 0;
    }

    /**
     * True when pos blocks a path: its tile is flagged as a wall, or it is marked occupied and
     * holds a locked piece or a living unit. allPiecesSettled uses this to drop a queued path that
     * runs through such a cell.
     */
    public boolean isOpenTile(Position pos) {
        short cell = tiles[pos.row][pos.column];
        if (isFlagged(cell)) {
            return true;
        }
        if ((cell & 0x2000) <= 0) {
            return false;
        }
        Enumeration enumeration = pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject piece = (MapObject) enumeration.nextElement();
            if (piece != null && piece.header.equals(pos) && piece.locked) {
                return true;
            }
        }
        for (int i = 0; i < levels.length; i++) {
            Unit level = levels[i];
            if (level.isAlive() && level.header.equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the low 10 bits in flagsHigh, so loadMap must have built the table first.
     */
    public static final boolean isFlagged(int ch) {
        return flagsHigh[ch & 1023];
    }

    public static final boolean isQueued(int state) {
        return (state & 0x4000) > 0;
    }

    public static final boolean isLatched(int value) {
        return (value & 8) > 0;
    }

    /**
     * True when sight passes through pos. The tile state must pass flagsLow, and an occupied cell
     * is blocked by a disabled piece or a living unit.
     */
    public boolean isSolvedAt(Position pos) {
        short cell = tiles[pos.row][pos.column];
        if (!isFilled(cell)) {
            return false;
        }
        if ((cell & 0x2000) <= 0) {
            return true;
        }
        Enumeration enumeration = pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject piece = (MapObject) enumeration.nextElement();
            if (piece != null && piece.header.equals(pos) && !piece.enabled) {
                return false;
            }
        }
        for (int i = 0; i < levels.length; i++) {
            Unit level = levels[i];
            if (level.health > 0 && level.header.equals(pos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike isFlagged, which uses 10 bits, this looks up only the low 8 bits: kind, type,
     * stateBit and the low three bits of value.
     */
    public static final boolean isFilled(int value) {
        return flagsLow[value & 255];
    }

    public static final boolean isFixed(int state) {
        return (state & 4) > 0;
    }

    /**
     * Replaces the whole board from a map stream. Tiles and triggers always come from in. Units
     * and pieces come from saveData, with stats, when restoring, and from in otherwise. After
     * reading, it sizes the fill buffers, rebuilds the static tile tables, marks occupied cells
     * and locks every cell. For a new game it then unlocks around KIND_SQUAD units. Finally it
     * starts the first moved unit. A read failure is logged and the remaining setup still runs.
     */
    public void loadMap(DataReader in, boolean restoring, DataReader saveData) {
        // Drops the previous map's arrays first, so a failed read leaves them null rather than
        // stale.
        this.releaseGrids();
        this.changed = false;
        // -1 makes the first kind-7 trigger request a redraw.
        this.moveCount = -1;
        this.timer = 0;

        try {
            this.width = in.readByte();
            this.height = in.readByte();
            this.tiles = in.readShortMatrix();

            Random random = new Random();

            for (int row = 0; row < this.width; row++) {
                for (int col = 0; col < this.height; col++) {
                    // nextInt() may be negative, and then % 2 gives -1, so only positive odd
                    // values pass. About one such tile in four gets its value raised by 3, to at most 15.
                    if ((stateType(this.tiles[row][col]) == 3) && ((random.nextInt() % 2) > 0)) {
                        int value = stateValue(this.tiles[row][col]);
                        if (value > 0) {
                            byte bumped = (byte) Math.min(value + 3, 15);
                            this.tiles[row][col] = withStateValue(this.tiles[row][col], bumped);
                        }
                    }
                }
            }

            this.totalPieces = in.readInt();
            this.startingPieces = this.totalPieces;
            // readTriggers writes into tiles, so the matrix must be read first.
            this.readTriggers(in);
            this.readLevels(restoring ? saveData : in, restoring);
            // Only the map stream is closed; restoreState keeps reading the save stream
            // afterwards.
            in.close();
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        this.viewX = this.viewY = 10;
        this.offsetX = this.offsetY = 0;

        // Frontier capacity is twice the longer side plus one, doubled again: for a 20 by 15 map
        // bufferSize is 42, giving 84 pairs. growRegion adds room if a ring needs more.
        int bufferSize = this.width >= this.height ? (this.width + 1) * 2 : (this.height + 1) * 2;
        this.undoBuf = new byte[bufferSize * 2][2];
        this.redoBuf = new byte[bufferSize * 2][2];
        this.fillGrid = new byte[this.width][this.height];

        // Classifies each 10-bit low state into flagsLow (sight passes) and flagsHigh (wall to the
        // fill). Kind 3 blocks sight when fixed, and is a wall only when fixed with value 6 or
        // less; unfixed kind 3 is open. Other kinds are open when their value is 0 or their type
        // is 2. Type 1 or 3 with a value is a wall that blocks sight, and type 0 with a value is a
        // wall that sight passes. Example: kind 0, type 1, value 2 is state 68, a wall that blocks
        // sight.
        for (int i = 0; i < 1024; i++) {
            boolean malformed;
            boolean enabled2;
            malformed = true;
            enabled2 = false;
            if (Board.stateKind(i) == 3) {
                if (Board.isFixed(i)) {
                    if (Board.stateValue(i) > 6) {
                        malformed = false;
                        enabled2 = false;
                    } else {
                        malformed = false;
                        enabled2 = true;
                    }
                }
            } else {
                int type = Board.stateType(i);
                if (type == 1) {
                    if (Board.stateValue(i) != 0) {
                        enabled2 = true;
                        malformed = false;
                    }
                } else if (type == 0) {
                    if (Board.stateValue(i) != 0) {
                        malformed = true;
                        enabled2 = true;
                    }
                } else if ((type == 3) && (Board.stateValue(i) != 0)) {
                    enabled2 = true;
                    malformed = false;
                }
            }

            Board.flagsLow[i] = malformed;
            Board.flagsHigh[i] = enabled2;
        }

        // Marks every cell holding a piece or unit with 0x2000, which collectPieces, isOpenTile
        // and isSolvedAt require before they scan.
        Enumeration enumeration = this.pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject piece = (MapObject) enumeration.nextElement();
            if (piece != null && piece.header.isInside(this.width, this.height)) {
                this.setMarked(piece.header, true);
            }
        }

        for (int i = 0; i < this.levels.length; i++) {
            if (this.levels[i].header.isInside(this.width, this.height)) {
                this.setMarked(this.levels[i].header, true);
            }
        }

        // Every cell is locked, then a fresh map is unlocked around KIND_SQUAD units. When
        // restoring, restoreState replaces the locked bits from the save after this returns.
        Position pos = new Position(0, 0);
        for (; pos.row < this.width; pos.row++) {
            for (pos.column = 0; pos.column < this.height; pos.column++) {
                this.setLocked(pos, true);
            }
        }

        if (!restoring) {
            this.clearSearchArea(true);
        }

        // markFlagged and the fill used by startLevel rely on the tables built above.
        this.markFlagged();
        this.refreshActiveLevels();

        // Starts the first unit whose moved flag is set, if there is one.
        for (byte i = 0; i < this.levels.length; i++) {
            if (this.levels[i].moved) {
                this.startLevel(this.levels[i]);
                break;
            }
        }
        
        // Units named by kind 2, 6 or 5 triggers, except KIND_SQUAD ones, get ready set.
        for(int i=0; i< this.triggers.length; i++){
            if(this.triggers[i].conditionType == 2 || this.triggers[i].conditionType == 6 || this.triggers[i].conditionType == 5){
                for(int j =0; j< this.triggers[i].argList.length; j++){
                    Unit tObj = this.unitById(this.triggers[i].argList[j]);
                    if(tObj != null){
                        if(tObj.kind != KIND_SQUAD){
                            tObj.ready = true;
                        }
                    }
                }
            }
        }
        

        this.loaded = true;
    }

    /**
     * Records mapIndex as mapId, which saveState writes first, and opens the map resource named
     * through Main.MAP_FILES; the path is also printed.
     */
    public DataReader openMapStream(int mapIndex) {
        mapId = mapIndex;
        System.out.println("/resSrc/maps/" + Main.identity(Main.MAP_FILES[mapIndex]));
        return new DataReader(this.getClass().getResourceAsStream("/resSrc/maps/" + Main.identity(Main.MAP_FILES[mapIndex])));
    }

    /**
     * Reads a save written by saveState in the same order: the map id, then units and pieces
     * through loadMap, then locked bits, trigger fired flags, view and scroll, changed, timer and
     * score. The locked bits replace those loadMap set.
     */
    public void restoreState(DataReader in) {
        try {
            this.loadMap(this.openMapStream(in.readInt()), true, in);

            // Locked bits are packed eight cells per byte along the width, lowest bit first. Each
            // line has one extra byte for the width % 8 remaining cells, and that byte is present,
            // as 0, even when the width divides by 8. Example: width 20 reads two full bytes and a
            // third holding 4 bits.
            int width_8 = this.width / 8;
            int bitOffset = 0;
            Position pos = new Position();

            for (int row = 0; row < this.height; row++) {
                for (int col = 0; col < width_8; col++) {
                    byte bits = in.readByte();
                    for(int bit=0; bit<8; bit++){
                        // The first coordinate is Position.row, bounded by width, so the loop
                        // variable named row walks the column index.
                        pos.setCoords(col * 8 + bit, row);
                        this.setLocked(pos, (bits & 1 << bit)>0);
                    }
                }
                
                byte rowByte = in.readByte();
                int tail = width_8 * 8;
                for(int bit=0; bit<this.width -tail; bit++){
                    pos.setCoords(bit + tail, row);
                    this.setLocked(pos, (rowByte & 1<<bit)>0);
                }
            }
            
            // Fired flags are matched by index, so the map's triggers must be in the order they
            // had when saved.
            for(int i=0; i<this.triggers.length; i++){
                this.triggers[i].fired = in.readBoolean();
            }

            this.viewX = in.readShort();
            this.viewY = in.readShort();
            this.offsetX = in.readShort();
            this.offsetY = in.readShort();
            this.changed = in.readBoolean();
            this.timer = in.readInt();
            this.score = in.readInt();
            this.loaded = true;
            in.close();
        } catch (Exception e) {
            
        }
    }

    /**
     * Gives every unvisited neighbour of cell the distance value and appends it to the next ring
     * at index count, returning the new count. Walls, visited cells and off-map cells are left
     * alone, since fillAt returns INVALID or a distance for them.
     */
    private int growRegion(byte[][] list, int value, byte[] cell, int count) {
        int cellRow = cell[0];
        int cellCol = cell[1];

        // The direction count must match advancePath's walk: 8 with MenuScreen.continueMode 0, otherwise
        // orthogonal only. Otherwise the walk back would look for steps the fill never made.
        for (int i = 0; i < (MenuScreen.continueMode == 0 ? 8 : 4); i++) {
            int nextRow = cellRow + DIRECTIONS[i][0];
            int nextCol = cellCol + DIRECTIONS[i][1];

            if (fillAt(nextRow, nextCol) == NONE) {
                fillGrid[nextRow][nextCol] = (byte) value;

                // When only one free slot is left, undoBuf and redoBuf both grow by one entry, so
                // floodFill's copy of the ring into redoBuf stays in bounds. list is pointed at
                // the new undoBuf, which is the array floodFill always passes in.
                if (list.length - 1 == count) {
                    int length = list.length;

                    byte[][] grown = new byte[length + 1][2];
                    for (int j = 0; j < length; j++) {
                        grown[j][0] = undoBuf[j][0];
                        grown[j][1] = undoBuf[j][1];
                    }
                    undoBuf = grown;

                    byte[][] grownDir = new byte[length + 1][2];
                    for (int j = 0; j < length; j++) {
                        grownDir[j][0] = redoBuf[j][0];
                        grownDir[j][1] = redoBuf[j][1];
                    }
                    redoBuf = grownDir;

                    list = undoBuf;
                }

                list[count][0] = (byte) nextRow;
                list[count][1] = (byte) nextCol;
                count++;
            }
        }

        return count;
    }

    /**
     * Moves unit from its header to its cursor and fixes the occupied marks. The header moves
     * before updateMark, so the unit no longer keeps its old cell marked. With center set, the
     * view recentres when the new cell falls within the margins tested below or past the screen
     * edges.
     */
    public void focusUnit(Unit unit, boolean center) {
        Position saved = new Position();
        saved.copyFrom(unit.header);

        unit.header.copyFrom(unit.cursor);
        this.updateMark(saved);
        this.setMarked(unit.header, true);

        if (center) {
            // Grid positions are doubled and shifted by the scroll offsets before conversion to
            // screen coordinates.
            Position screenPos = new Position(unit.header.row * 2 - offsetX, unit.header.column * 2 - offsetY);
            Position mapPos = new Position();
            BattleView.toScreenCoords(screenPos, mapPos);

            if (mapPos.row < 16 || mapPos.row >= BattleView.screenWidth - 8 || mapPos.column >= BattleView.screenHeight - 4 || mapPos.column <= 0) {
                centerOn(unit.header, true);
            }
        }

        redraw = true;
    }
    
    /**
     * Runs turns for the units in levels, skipping KIND_SQUAD units and those at health 0, and
     * returns true once all have had their turn. It returns false, leaving activeLevel set, when
     * that unit has work for the caller: an attack plan while paused, or a one-step move plan.
     * Each pass either ends a turn by zeroing actionPoints, moves to the next unit, or builds a
     * path into queue 0 and loops.
     */
    public boolean advanceLevels() {
        boolean completed = false;
        
        while (true) {
            if (activeLevel == null) {
                if (levelIndex < levels.length) {
                    // Units of KIND_SQUAD and units with health exactly 0 get no turn.
                    if (levels[levelIndex].kind != KIND_SQUAD && levels[levelIndex].health != 0) {
                        activeLevel = levels[levelIndex];
                        this.paused = false;
                        // Fills up to distance 100 around the new unit; the route and attack
                        // planning below read this fill.
                        floodFill(activeLevel.header.row, activeLevel.header.column, 100, -1, -1);
                        continue;
                    } else {
                        levelIndex++;
                        continue;
                    }
                } else {
                    completed = true;
                }
            } else {
                if (activeLevel.actionPoints <= 0) {
                    activeLevel = null;
                    levelIndex++;
                    continue;
                }
                
                // A KIND_ENEMY unit may plan an attack when activeLevel.readObject(this) returns
                // true. The plan is taken only when its score beats route.ticks; otherwise reserve
                // 0 leaves no attack steps.
                if (!paused && activeLevel.kind == KIND_ENEMY) {
                    if (activeLevel.readObject(this)) {
                        floodFill(activeLevel.header.row, activeLevel.header.column, 100, -1, -1);
                        activeLevel.unitIndex = 0;
                        
                        if (computeBestFit(activeLevel) > activeLevel.route.ticks) {
                            paused = true;
                            Main.playSound("Attac.midi", 1, false);
                        } else {
                            activeLevel.reserve = 0;
                        }
                    }
                }
                
                if (paused) {
                    // The caller advances unitIndex through the reserve steps of the plan; once
                    // all are used, the turn ends.
                    if (activeLevel.unitIndex >= activeLevel.reserve) {
                        activeLevel.actionPoints = 0;
                        continue;
                    }
                } else if (activeLevel.queues[0].size() > 0) {
                    // A move step costs 2 points, as in searchPath, so fewer points end the turn.
                    if (activeLevel.actionPoints < 2) {
                        activeLevel.actionPoints = 0;
                        continue;
                    }
                    
                    // A queued cell that is now blocked discards the path, and the next pass picks
                    // the target again.
                    if (!allPiecesSettled(activeLevel.queues[0])) {
                        activeLevel.queues[0].removeAllElements();
                        continue;
                    }
                    
                    // A one-step plan whose entry is solver stock marks it as a move rather than a
                    // piece.
                    activeLevel.statusGrid[0][0] = (byte)activeLevel.stock;
                    activeLevel.unitIndex = 0;
                    activeLevel.reserve = 1;
                    activeLevel.turnsIdle = 0;
                    break;
                } else {
                    Position target = null;
                    
                    int best;
                    int bestIndex;
                    
                    // Route kinds: 5 follows the living unit whose unitId is shortValue, 1 takes
                    // the next waypoint, 3 the nearest living unit of kind byteValue, 4 the
                    // weakest such unit. Any other kind, or no such unit, leaves target null and ends
                    // the turn.
                    switch (activeLevel.route.kind) {
                        case Route.KIND_FOLLOW:
                            for (int j = 0; j < levels.length; j++) {
                                if (levels[j].flags == activeLevel.route.shortValue && levels[j].health > 0) {
                                    target = levels[j].header;
                                    break;
                                }
                            }
                            break;
                            
                        case Route.KIND_WAYPOINTS:
                            target = activeLevel.route.nextWaypoint(activeLevel.header);
                            
                            if (target.equals(activeLevel.header)) {
                                target = null;
                            }
                            break;
                            
                        case Route.KIND_NEAREST:
                            best = Integer.MAX_VALUE;
                            bestIndex = -1;
                            
                            for (int j = 0; j < levels.length; j++) {
                                if (levels[j].kind == activeLevel.route.byteValue && levels[j].health > 0) {
                                    int dist = activeLevel.header.distanceSquared(levels[j].header);
                                    
                                    if (dist < best) {
                                        best = dist;
                                        bestIndex = j;
                                    }
                                }
                            }
                            
                            target = bestIndex < 0 ? null : levels[bestIndex].header;
                            break;
                            
                        case Route.KIND_WEAKEST:
                            best = Integer.MAX_VALUE;
                            bestIndex = -1;
                            
                            for (int j = 0; j < levels.length; j++) {
                                if (levels[j].kind == activeLevel.route.byteValue && levels[j].health > 0 && levels[j].health < best) {
                                    best = levels[j].health;
                                    bestIndex = j;
                                }
                            }
                            
                            target = bestIndex < 0 ? null : levels[bestIndex].header;
                            break;
                    }
                    
                    if (target == null) {
                        activeLevel.actionPoints = 0;
                        continue;
                    }
                    
                    // With maxDepth 100 the target coordinates do not stop the fill; it covers up
                    // to distance 100.
                    floodFill(activeLevel.header.row, activeLevel.header.column, 100, target.row, target.column);
                    
                    if (!advancePath(activeLevel, target, 0)) {
                        activeLevel.actionPoints = 0;
                        continue;
                    }
                    
                    // Loops so that the queue just built is checked and turned into a step.
                    continue;
                }
            }
            
            // Reached with completed true after the last unit, or with a paused unit that still
            // has plan steps left.
            return completed;
        }
        
        return completed;
    }


    /**
     * True when no cell of the path is blocked according to isOpenTile; an empty path counts as
     * settled.
     */
    private boolean allPiecesSettled(Vector vector) {
        Enumeration enumeration = vector.elements();
        while (enumeration.hasMoreElements()) {
            Position pos = (Position) enumeration.nextElement();
            if (isOpenTile(pos)) {
                return false;
            }
        }
        return true;
    }

    

    // Breadth-first distance fill from the start cell; with maxDepth -1 it stops once the target cell is reached.
    public void floodFill(int startRow, int startCol, int maxDepth, int targetRow, int targetCol) {
        resetFillMarks();
        
        // Set after resetFillMarks, overriding the INVALID that the unit standing here gave the
        // cell.
        fillGrid[startRow][startCol] = 0;
        undoBuf[0][0] = (byte) startRow;
        undoBuf[0][1] = (byte) startCol;
        
        int step = 1;
        int count = 1;
        boolean found = false;

        // Each pass expands one ring: the ring is copied to redoBuf, and undoBuf is reused to
        // collect the next one. The target is looked for only when maxDepth is NONE, and the ring
        // containing it is still expanded before the loop ends.
        while (count != 0 && !found) {
            int frontier = count;
            count = 0;

            for (int i = 0; i < frontier; i++) {
                redoBuf[i][0] = undoBuf[i][0];
                redoBuf[i][1] = undoBuf[i][1];
            }

            for (int i = 0; i < frontier; i++) {
                if (maxDepth == NONE && targetRow == redoBuf[i][0] && targetCol == redoBuf[i][1]) {
                    found = true;
                }

                count = growRegion(undoBuf, step, redoBuf[i], count);
            }

            step++;
            // With maxDepth 100, the last ring written has distance 100: after that ring, step
            // becomes 101 and exceeds it.
            if (maxDepth > 0 && step > maxDepth) {
                break;
            }
            // Caps distances at 124, inside the byte range of fillGrid, for fills with no positive
            // maxDepth.
            if (step >= 125) {
                break;
            }
        }
    }

    /**
     * Prepares fillGrid for a new fill: flagged tiles, locked pieces and living units become
     * INVALID, and every other cell becomes NONE.
     */
    private void resetFillMarks() {
        Position pos = new Position();

        for (pos.row = 0; pos.row < this.width; pos.row++) {
            for (pos.column = 0; pos.column < this.height; pos.column++) {
                if (isFlagged(tiles[pos.row][pos.column])) {
                    fillGrid[pos.row][pos.column] = INVALID;
                } else {
                    fillGrid[pos.row][pos.column] = NONE;
                }
            }
        }

        Enumeration enumeration = pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject piece = (MapObject) enumeration.nextElement();
            Position at = piece.header;
            // Only locked pieces block; other pieces leave their cell passable.
            if (piece.locked && at.isInside(this.width, this.height)) {
                fillGrid[at.row][at.column] = INVALID;
            }
        }

        for (int i = 0; i < levels.length; i++) {
            Position at = levels[i].header;
            if (levels[i].isAlive() && at.isInside(width, height)) {
                fillGrid[at.row][at.column] = INVALID;
            }
        }
    }

    

    /**
     * Always returns true; pos must be on the map, since setMarked indexes tiles directly.
     */
    public boolean placePiece(MapObject piece, Position pos) {
        pieces.addElement(piece);
        piece.header.copyFrom(pos);
        this.setMarked(pos, true);
        this.dirty = true;
        this.redraw = true;
        return true;
    }
    
    /**
     * Reads a short count and that many rules. Each rule whose position has neither coordinate at
     * -1 gets timer 7 written into that tile's state.
     */
    public void readTriggers(DataReader in){
        try {
            
            int triggerCount = in.readShort();
            this.triggers = new Rule[triggerCount];
            for(int i=0;i<triggerCount; i++){
                this.triggers[i] = new Rule();
                this.triggers[i].readFrom(in);
                if(this.triggers[i].position.row != -1 && this.triggers[i].position.column != -1){
                    tiles[this.triggers[i].position.row][this.triggers[i].position.column] = this.withStateTimer(tiles[this.triggers[i].position.row][this.triggers[i].position.column], 7);
                }
            }
            
        } catch (Exception e) {
        }
    }
    /**
     * Reads a short count of units, each with its header and, when withStats is set, its stats,
     * then the piece list from the same stream. With stats, a unit at health 0 or below gets timer
     * 5 in its tile's state.
     */
    public void readLevels(DataReader in, boolean withStats){
        try {
            int levelCount = in.readShort();
            this.levels = new Unit[levelCount];
            for(int i=0; i<levelCount; i++){
                this.levels[i] = new Unit();
                this.levels[i].readHeader(in);
                if(withStats){
                    this.levels[i].readStats(in);
                    if(this.levels[i].health <= 0){
                        tiles[this.levels[i].header.row][this.levels[i].header.column] = withStateTimer(tiles[this.levels[i].header.row][this.levels[i].header.column], 5);
                    }
                }
            }
            this.pieces = MapObject.readObjects(in);
        } catch (Exception e) {
        }
    }

    /**
     * Takes the piece off the board and returns false if it was not there. It is removed from
     * pieces before updateMark runs, so its cell stays marked only if another piece or a unit
     * remains there. The header is cleared afterwards because updateMark needs the old position.
     */
    public boolean removePiece(MapObject value) {
        if (!pieces.removeElement(value)) {
            return false;
        }
        updateMark(value.header);
        value.header.clear();
        dirty = true;
        redraw = true;
        return true;
    }

    /**
     * Writes the map id, every unit's header and stats, the pieces, the locked bit of every cell,
     * each trigger's fired flag, the view and scroll offsets, changed, timer and score. This is
     * the order in which restoreState and loadMap read them back.
     */
    public void saveState(DataWriter out) {
        try {
            out.writeInt(this.mapId);
            int count = this.levels.length;
            out.writeShort(count);
            int i;
            for(i = 0; i < count; i++) {
                this.levels[i].writeHeader(out);
                this.levels[i].writeStats(out);
            }

            MapObject.writeObjects(out, this.pieces);

            int width_8 = this.width / 8;

            for (int row = 0; row < this.height; row++) {
                for (int col = 0; col < width_8; col++) {
                    int bits = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        // tiles is indexed [row][column] with row along the width, so col * 8 +
                        // bit is the first index here.
                        boolean blocked = isLocked(tiles[col * 8 + bit][row]);
                        bits |= (blocked ? 1 : 0) << bit;
                    }
                    out.writeByte(bits);
                }

                int tailBits = 0;
                int tail = width_8 * 8;
                for (int bit = 0; bit < this.width - tail; bit++) {
                    int column = tail + bit;
                    boolean blocked = isLocked(this.tiles[column][row]);
                    tailBits |= (blocked ? 1 : 0) << bit;
                }
                out.writeByte(tailBits);
            }
            
            for(int j=0; j<this.triggers.length; j++){
                out.writeBoolean(this.triggers[j].fired);
            }

            out.writeShort(this.viewX);
            out.writeShort(this.viewY);
            out.writeShort(this.offsetX);
            out.writeShort(this.offsetY);
            out.writeBoolean(this.changed);
            out.writeInt(this.timer);
            out.writeInt(this.score);
            out.flush();
        } catch (Exception e) {
        }

    }
   

    /**
     * Makes unit the current one and rebuilds its queued path.
     */
    public void startLevel(Unit unit) {
        currentLevel = unit;
        playHint();
    }

    /**
     * Clears bits 9-11 and stores timer there; timer is not masked, so it must fit in three bits.
     */
    public static final short withStateTimer(int state, int timer) {
        return (short) (state & 0xf1ff | timer << 9);
    }

    /**
     * Clears bits 5-8 and stores value there; value must be 0 to 15.
     */
    public static final short withStateValue(short state, byte value) {
        return (short) (state & 0xfe1f | value << 5);
    }

    /**
     * Each setter ORs its bit in or ANDs with its complement: 61439 clears 0x1000, 57343 clears
     * 0x2000, 49151 clears 0x4000 and 65527 clears 8.
     */
    public final void setLocked(Position pos, boolean value) {
        if (value) {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] | 0x1000);
        } else {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] & 61439);
        }
    }

    public final void setMarked(Position pos, boolean value) {
        if (value) {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] | 0x2000);
        } else {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] & 57343);
        }
    }

    public final void setQueued(Position pos, boolean value) {
        if (value) {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] | 0x4000);
        } else {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] & 49151);
        }
    }

    public final void setLatched(Position pos, boolean value) {
        if (value) {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] | 8);
        } else {
            tiles[pos.row][pos.column] = (short)(tiles[pos.row][pos.column] & 65527);
        }
    }
    
    /**
     * Unlatches pos and recurses into each orthogonal neighbour that is kind 3 and still latched.
     * Unlatching before recursing stops a cell from being visited twice; the recursion can go as
     * deep as the region is large.
     */
    private void clearRegion(Position pos) {
        Position next = new Position();
        setLatched(pos, false);
        for (int i = 0; i < 4; i++) {
            next.row = pos.row + DIRECTIONS[i][0];
            next.column = pos.column + DIRECTIONS[i][1];

            if (next.isInside(width, height)) {
                short tile = tiles[next.row][next.column];

                if (stateKind(tile) == 3 && isLatched(tile)) {
                    clearRegion(next);
                }
            }
        }
    }
    
    /**
     * Shows hints in the help box, except when MenuScreen.continueMode is 1 and canvas.game.action
     * is 6. The box is centred across the screen, with height screenLeft * (230 + 90 per line) /
     * 100, so two lines with screenLeft 10 give 41. It goes at the top when center is set and pos
     * shows more than 32 below mid-screen, and at the bottom otherwise.
     */
    public void showHints(String[] hints, Position pos, boolean center) {
        if (MenuScreen.continueMode == 1 && canvas.game.action == 6) {
            return;
        }
        Board.hints = hints;
        BattleView.helpBoxX = BattleView.screenWidth / 2 - BattleView.helpBoxWidth / 2;
        hintShown = true;
        Board.startTime = System.currentTimeMillis();
        BattleView.helpBoxHeight = BattleView.screenLeft * (110 + hints.length * 90 + 120) / 100;
        if (center) {
            Position c2 = new Position(pos.row * 2 - offsetX, pos.column * 2 - offsetY);
            Position c3 = new Position();
            BattleView.toScreenCoords(c2, c3);
            if (c3.column > BattleView.screenHeight / 2 + 32) {
                BattleView.helpBoxY = 2;
                return;
            }
        }
        BattleView.helpBoxY = BattleView.screenHeight - BattleView.helpBoxHeight - 2;
        this.redraw = true;
        this.dirty = true;
    }

    /**
     * Sets the scroll offsets so that pos lands on the grid position BattleView.toGridCoords gives
     * for the screen centre. With force, viewX and viewY also move to pos in doubled coordinates.
     */
    public void centerOn(Position pos, boolean force) {
        Position c2 = new Position(pos.row * 2 - offsetX, pos.column * 2 - offsetY);
        Position c3 = new Position();
        c3.setCoords(BattleView.screenWidth / 2, BattleView.screenHeight / 2);
        BattleView.toGridCoords(c3, c2);
        if (force) {
            viewX = pos.row << 1;
            viewY = pos.column << 1;
        }
        offsetX = (pos.row << 1) - c2.row * 2;
        offsetY = (pos.column << 1) - c2.column * 2;
        this.redraw = true;
        this.dirty = true;
    }

    /**
     * Refills every unit's actionPoints and restarts advanceLevels at the first unit.
     */
    public void resetLevels() {
        for(int i=0; i<this.levels.length; i++){
            this.levels[i].actionPoints = this.levels[i].maxActionPoints;
        }
        levelIndex = 0;
        this.activeLevel = null;
    }

    /**
     * loadMap calls this first, so the old map's arrays can be collected before the new ones are
     * allocated; the grid methods must not run until loadMap has rebuilt them.
     */
    public void releaseGrids() {
        triggers = null;
        tiles = null;
        pieces = null;
        
        undoBuf = null;
        redoBuf = null;
        fillGrid = null;
        
        
        System.gc();
    }

    

    

    /**
     * Refills action points without restarting the turn order.
     */
    public void resetCounters() {
        for(int i=0; i<this.levels.length; i++){
            this.levels[i].actionPoints = this.levels[i].maxActionPoints;
        }
    }

    /**
     * While a unit's cursor differs from its header, advances its move animation by progressStep
     * per call and returns true below 100. The call that reaches 100 commits the move through
     * focusUnit and returns false; with the default step of 25 that is the fourth call.
     * attacksThisTurn is not reset here.
     */
    public boolean tickAttack(Unit args) {
        if (args != null) {
            if (!args.header.equals(args.cursor)) {
                args.attacksThisTurn += progressStep;
                this.redraw = true;
                if (args.attacksThisTurn < 100) {
                    return true;
                } else {
                    focusUnit(args, false);
                    return false;
                }
            }
        }
        return false;
    }

    

    /**
     * Rebuilds activeLevels from the moved flag. If currentLevel is set but no longer moved, and
     * the list changed size, the first moved unit becomes current.
     */
    public void refreshActiveLevels() {
        int previousSize = this.activeLevels.size();
        this.activeLevels.removeAllElements();
        for(int i=0; i< this.levels.length; i++){
            if(this.levels[i].moved){
                this.activeLevels.addElement(this.levels[i]);
            }
        }
        if(this.currentLevel != null && !this.currentLevel.moved){
            if(this.activeLevels.size() > 0 && previousSize != this.activeLevels.size()){
                this.startLevel((Unit)this.activeLevels.elementAt(0));
            }
        }
    }

    /**
     * Each of the three tick methods here adds STEP_DEFAULT to a canvas.game counter while its
     * flag is set and clears the flag at 100, so a counter starting at 0 takes four calls. Each
     * returns whether its flag was set, and tickAltBlink also releases the input lock.
     */
    public boolean tickRedBlink() {
        if (canvas.game.sceneChanged) {
            this.redraw = true;
            canvas.game.selectionIndex += Board.STEP_DEFAULT;
            if (canvas.game.selectionIndex >= 100) {
                canvas.game.sceneChanged = false;
            }
            return true;
        }
        return false;
    }

    public boolean tickAltBlink() {
        if (canvas.game.mapLoaded) {
            this.redraw = true;
            canvas.game.pendingState+=STEP_DEFAULT;
            if (canvas.game.pendingState >= 100) {
                canvas.game.mapLoaded=false;
                GameCanvas.inputLocked=false;
            }
            return true;
        }
        return false;
    }

    public boolean tickGreenBlink() {
        if (canvas.game.menuReady) {
            this.redraw = true;
            canvas.game.fadeLevel += STEP_DEFAULT;
            if (canvas.game.fadeLevel >= 100) {
                canvas.game.menuReady = false;
            }
            return true;
        }
        return false;
    }

    

    

    /**
     * Unlocks every map cell within a circle of attackRange around a unit. That means all
     * KIND_SQUAD units when full is set or no unit is current, and otherwise only currentLevel,
     * whatever its kind. The test dy*dy + dx*dx <= range*range gives 13 cells for range 2. No cell
     * is locked here.
     */
    public void clearSearchArea(boolean full) {
        Position pos = new Position();
        if ((full) || (this.currentLevel == null)) {
            for (int levelIndex = 0; levelIndex < this.levels.length; levelIndex++) {
                Unit level = this.levels[levelIndex];
                if (level.kind == KIND_SQUAD) {
                    int attackRange = level.attackRange;
                    for (int dy = -attackRange; dy <= attackRange; dy++) {
                        for (int dx = -attackRange; dx <= attackRange; dx++) {
                            pos.setCoords(dy + level.header.row, dx + level.header.column);
                            if ((pos.isInside(width, height)) && (dy * dy + dx * dx <= attackRange * attackRange)) {
                                setLocked(pos, false);
                            }
                        }
                    }
                }
            }
        } else {
            int attackRange = this.currentLevel.attackRange;
            for (int dy = -attackRange; dy <= attackRange; dy++) {
                for (int dx = -attackRange; dx <= attackRange; dx++) {
                    pos.setCoords(dy + this.currentLevel.header.row, dx + this.currentLevel.header.column);
                    if ((pos.isInside(width, height)) && (dy * dy + dx * dx <= attackRange * attackRange)) {
                        setLocked(pos, false);
                    }
                }
            }
        }
        this.redraw = true;
    }

    /**
     * Recomputes the 0x2000 mark of pos: set when any piece or any unit, alive or dead, has that
     * header, and cleared otherwise. Returns whether the mark stays set.
     */
    private boolean updateMark(Position pos) {
        Enumeration enumeration = this.pieces.elements();
        while (enumeration.hasMoreElements()) {
            MapObject obj = (MapObject) enumeration.nextElement();
            if (obj != null) {
                if (obj.header.equals(pos)) {
                    this.setMarked(pos, Board.VISIBLE);
                    return true;
                }
            }
        }
        int counter;
        for(counter = 0; counter < this.levels.length; counter++) {
            if(this.levels[counter].header.equals(pos)) {
                this.setMarked(pos, Board.VISIBLE);
                return true;
            }
        }
        this.setMarked(pos, false);
        return false;
    }

    /**
     * Clears the queued bit on every cell, then sets it along currentLevel's queue 0, skipping the
     * unit's own cell, so the drawn path matches the queue.
     */
    public void clearAllFlags() {
        Position pos = new Position(0, 0);
        for (; pos.row < this.width; pos.row++) {
            for (pos.column = 0; pos.column < this.height; pos.column++) {
                this.setQueued(pos, false);
            }
        }
        if (this.currentLevel != null) {
            Enumeration enumeration = this.currentLevel.queues[0].elements();
            while (enumeration.hasMoreElements()) {
                Position step = (Position) enumeration.nextElement();
                if (!this.currentLevel.header.equals(step)) {
                    this.setQueued(step, true);
                }
            }
        }
        this.dirty = true;
        this.redraw = true;
    }

    /**
     * Order matters: every kind-3 tile is latched first, then each connected kind-3 region holding
     * a KIND_SQUAD unit is unlatched.
     */
    public void markFlagged() {
        Position pos = new Position(0, 0);

        for (; pos.row < this.width; pos.row++) {
            for (pos.column = 0; pos.column < this.height; pos.column++) {
                int state = stateKind(this.tiles[pos.row][pos.column]);
                if (state == Board.KIND_THREE) {
                    this.setLatched(pos, true);
                }
            }
        }

        for (int i = 0; i < this.levels.length; i++) {
            Unit level = this.levels[i];
            if (level.kind == KIND_SQUAD) {
                int state = stateKind(tiles[level.header.row][level.header.column]);
                if (state == Board.KIND_THREE && isLatched(tiles[level.header.row][level.header.column])) {
                    clearRegion(level.header);
                }
            }
        }
    }

    /**
     * Advances the damage flash of each wounded unit by 15 per call. Starting from 0, it ends on
     * the seventh call, at 105, which clears wounded and releases the input lock.
     */
    public void tickFlashes() {
        for(int i=0; i<this.levels.length; i++){
            if(this.levels[i].wounded){
                this.redraw = true;
                this.levels[i].damageFlag+=Board.HIGHLIGHT_STEP;
                if(this.levels[i].damageFlag>=100){
                    this.levels[i].wounded = false;
                    GameCanvas.inputLocked = false;
                }
            }
        }
    }

    /**
     * Animates pending's move, so pending must be set. At 100 it commits the move with recentring
     * and calls clearSearchArea(false). When busy is set or pending.fireQueued returns false, the
     * turn is wrapped up: path marks redrawn, latches rebuilt, the counter reset, the hint
     * replayed if busy, and pending cleared. Otherwise pending stays set with its counter still at
     * 100 or more.
     */
    public void tickPending() {
        this.pending.attacksThisTurn+=Board.progressStep;
        this.redraw = true;
        if(this.pending.attacksThisTurn >= 100){
            focusUnit(this.pending, true);
            clearSearchArea(false);
            if(this.busy || !this.pending.fireQueued(0, true, true)){
                clearAllFlags();
                markFlagged();
                this.pending.attacksThisTurn = 0;
                if(MenuScreen.continueMode == 1){
                }
                if(this.busy){
                    playHint();
                }
                this.pending = null;
                this.busy = false;
                GameCanvas.inputLocked = false;
            }
        }
    }
   
    // Bresenham walk between the two cells; every cell except the start must be see-through.
    public boolean lineOfSight(int row1, int col1, int row2, int col2) {
        // The endpoints are put in order, so both directions trace the same cells and give the
        // same answer.
        boolean swap = (row1 > row2) || (row1 == row2 && col1 > col2);
        if (swap) {
            int t = row1;
            row1 = row2;
            row2 = t;
            t = col1;
            col1 = col2;
            col2 = t;
        }

        Position pos = new Position(0, 0);
        int x_f = row1;
        int y_f = col1;
        int steep = 0;
        int x_step = 1;
        int y_seg = 1;
        int x_len = row2 - x_f;
        int y_len = col2 - y_f;

        if (x_len < 0) {
            x_len = -x_len;
            x_step = -x_step;
        }

        if (y_len < 0) {
            y_len = -y_len;
            y_seg = -y_seg;
        }

        // The loop stops before the end cell, so only cells strictly between the two are tested.
        // Example: from (0,0) to (4,2) it tests (1,1), (2,1) and (3,2).
        if (x_len >= y_len) {
            int i = x_len >> 1;
            while (x_f != row2) {
                pos.row = x_f;
                pos.column = y_f;
                if ((pos.row != row1 || pos.column != col1) && !isSolvedAt(pos)) {
                    return false;
                }
                steep += y_len;
                // steep accumulates the minor-axis offset; once it reaches half the major length,
                // the minor coordinate steps and steep drops by the major length.
                if (steep >= i) {
                    y_f += y_seg;
                    steep -= x_len;
                }
                x_f += x_step;
            }
        } else {
            int i = y_len >> 1;
            while (y_f != col2) {
                pos.row = x_f;
                pos.column = y_f;
                if ((pos.row != row1 || pos.column != col1) && !isSolvedAt(pos)) {
                    return false;
                }
                steep += x_len;
                if (steep >= i) {
                    x_f += x_step;
                    steep -= y_len;
                }
                y_f += y_seg;
            }
        }
        return true;
    }
    
}
