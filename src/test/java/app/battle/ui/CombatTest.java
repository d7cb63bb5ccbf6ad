/*
 * Tests attacks on the board. Setup starts a new game, takes the board's currentLevel unit as the
 * shooter, gives unit 10 a health of 1000 and places it at (5,5), and keeps unit 11 as a second
 * target. Each test moves the cursor, presses FIRE, and then checks action points, health,
 * experience, dropped pieces or the hint message.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.Board;
import app.board.grid.MapObject;
import app.board.grid.Unit;

import org.junit.Before;
import org.junit.Test;

public class CombatTest {
    private Board b;
    private Unit shooter;
    private Unit enemy;
    private Unit other;

    @Before
    public void squadFacesTheEnemy() {
        Play.newGame("\u7b80\u5355");
        b = Play.board();
        shooter = b.currentLevel;
        enemy = Play.unit(10);
        other = Play.unit(11);
        // With 1000 health an ordinary shot leaves the enemy alive, so the damage can be read as
        // 1000 minus the remaining health.
        enemy.health = enemy.maxHealth = 1000;
        Play.place(enemy, 5, 5);
    }

    @Test
    public void aShotInRangeAndSightCostsPointsAndDoesDamage() {
        Play.cursorTo(5, 5);
        int points = shooter.actionPoints;
        Play.press(Play.FIRE);
        // The cost is the actionCost of the shooter's first piece. Experience equals the damage
        // dealt: for example, health falling from 1000 to 940 gives 60 experience.
        assertEquals(points - ((MapObject) shooter.pieces.elementAt(0)).actionCost, shooter.actionPoints);
        assertTrue(enemy.health < 1000);
        assertEquals(1000 - enemy.health, shooter.experience);
    }

    @Test
    public void aKillGivesExperienceDropsThePiecesAndMarksTheBody() {
        // With 10 health the shot kills the enemy, and experience is 10, the damage actually
        // taken. The enemy's first piece lands on the board at (5,5), the tile's state timer reads
        // 5, and no unit is found at the enemy's header.
        enemy.health = 10;
        MapObject weapon = (MapObject) enemy.pieces.elementAt(0);
        Play.cursorTo(5, 5);
        Play.press(Play.FIRE);
        assertEquals(0, enemy.health);
        assertEquals(10, shooter.experience);
        assertEquals(0, enemy.pieces.size());
        assertTrue(b.pieces.contains(weapon));
        assertEquals(new app.board.grid.Position(5, 5), weapon.header);
        assertEquals(5, Board.stateTimer(b.tiles[5][5]));
        assertNull(b.unitAt(enemy.header));
    }

    @Test
    public void outOfRangeOutOfSightAndTooFewPointsGiveTheirMessages() {
        // The unit at (11,7) is out of range, so FIRE only sets OUT_OF_RANGE and does no damage.
        Play.place(other, 11, 7);
        other.health = 1000;
        Play.cursorTo(11, 7);
        Play.press(Play.FIRE);
        assertSame(Main.OUT_OF_RANGE, Board.hints);
        assertEquals(1000, other.health);

        // Tile value 36 at (3,3) is expected to block sight to (5,5). The tile is reset to 0 so
        // the later steps of this test are not affected.
        b.tiles[3][3] = 36;
        Play.cursorTo(5, 5);
        Play.press(Play.FIRE);
        assertSame(Main.OUT_OF_SIGHT, Board.hints);
        b.tiles[3][3] = 0;

        int points = shooter.actionPoints;
        // attackAt on an empty square returns false and spends no points.
        assertFalse("no one stands there", shooter.attackAt(new app.board.grid.Position(5, 4), b));
        assertEquals(points, shooter.actionPoints);

        // The cursor is still at (5,5). With 1 point the shot is refused, leaving both the points
        // and the enemy's health unchanged.
        shooter.actionPoints = 1;
        Play.press(Play.FIRE);
        assertSame(Main.OUT_OF_ACTION_POINTS, Board.hints);
        assertEquals(1000, enemy.health);
        assertEquals(1, shooter.actionPoints);
    }

    @Test
    public void theGrenadeHitsEverythingAroundItsTile() {
        // With the first piece's index set to 0, the shot hits (5,5) and the adjacent (6,5). The
        // unit at (7,6) keeps its health, and the piece is used up.
        MapObject grenade = (MapObject) shooter.pieces.elementAt(0);
        grenade.index = 0;
        other.health = 1000;
        Play.place(other, 6, 5);
        Unit friend = Play.unit(1);
        Play.place(friend, 7, 6);
        int friendHealth = friend.health;
        Play.cursorTo(5, 5);
        Play.press(Play.FIRE);
        assertTrue(enemy.health < 1000);
        assertTrue(other.health < 1000);
        assertEquals("two squares away is outside the blast", friendHealth, friend.health);
        assertFalse(shooter.pieces.contains(grenade));
    }
}
