/*
 * Renders the isometric battle screen and its menus onto an MIDP Graphics context, and paint
 * chooses what to draw from game.action. On the battle map, ground tiles are drawn into an
 * offscreen image only while the board is marked dirty, and that image is copied to the screen
 * every frame. Objects, units, effects and fog are then drawn on top, using a cache of onscreen
 * tile slots shared by drawTerrain, drawTileObjects and drawSpecialTiles. toScreenCoords works in
 * half-tile units, so tile (i, j) is projected from (2i, 2j), with Position.row holding screen x
 * and Position.column screen y. Sprite sheets and images are filled by loadResources and
 * loadTileSprites, which are expected to run before painting because most draw methods use the
 * sheets directly.
 */
package app.battle.ui;

import Main.Main;

import app.board.grid.Board;
import app.board.grid.MapObject;
import app.board.grid.MenuScreen;
import app.board.grid.Position;
import app.board.grid.Unit;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleView
{
    /**
     * Allocates the draw caches and empty sprite arrays; every sheet stays null until
     * loadResources or loadTileSprites runs. screenWidth and screenHeight must already be set,
     * because visibleCols and visibleRows are derived from them here.
     */
    public BattleView(GameCanvas gameCanvas)
    {
        sideMenu = null;
        itemList = new Vector(20);
        cursorPoint = new Position(0, 0);
        cameraOffset = new Position(0, 0);
        tileOffset = new Position(0, 0);
        // Capacity of the slot cache. The rebuild loops store one entry for each onscreen slot, so
        // the screen size must keep that count within 400 entries.
        visibleTiles = new Position[400];
        visibleTileInfo = new Position[400];
        needsTileRebuild = true;
        canvas = gameCanvas;
        // Example: a 176-pixel-wide screen gives 352 / 32 + 1 = 12 columns, and a 208-pixel-high
        // one gives 208 / 16 + 1 = 14 rows on the next line. The draw loops scan twice these
        // counts.
        visibleCols = (screenWidth * 2) / 32 + 1;
        visibleRows = screenHeight / 16 + 1;
        game = gameCanvas.game;
        // map is read once here, whereas drawTileObjects and paint read game.game on every call.
        map = game.game;
        itemSprites = new SpriteSheet[3];
        roadSprites = new SpriteSheet[6];
        terrainSprites = new SpriteSheet[6];
        structureSprites = new SpriteSheet[4];
        dirtSprites = new SpriteSheet[6];
    }

    // Isometric projection of board coordinates onto the screen
    public static void toScreenCoords(Position boardCoords, Position screenCoords)
    {
        // x goes into row and y goes into column. Each board unit moves 8 pixels across and 4
        // down, so neighbouring tiles, two units apart, sit 16 by 8 pixels apart. Example on a 176
        // by 208 screen: board (2, 0) gives x = 2 * 8 + 88 = 104 and y = 2 * 4 - 52 = -44.
        screenCoords.row = (boardCoords.row - boardCoords.column) * 32 / 4 + screenWidth / 2;
        screenCoords.column = (boardCoords.column + boardCoords.row) * 16 / 4 - screenHeight / 4;
    }

    // Inverse of toScreenCoords in 8-bit fixed point, rounded to the nearest cell
    public static void toGridCoords(Position screenCoords, Position boardCoords)
    {
        // The sum is shifted left 8 bits and divided by 2048, then 128 is added before the right
        // shift, which rounds to the nearest value. The result is half the board coordinate, which
        // is the tile index. Example on a 176 by 208 screen at point (104, -44): the column sum is
        // -6656 + 6656 - 5632 + 5632 = 0, giving 0. The row sum is 2048, so 524288 / 2048 = 256,
        // plus 128 gives 384, and shifting by 8 gives 1. That is tile (1, 0), which toScreenCoords
        // projects from board (2, 0).
        boardCoords.column = ((-64) * screenCoords.row + (32 * screenHeight) + (128 * screenCoords.column) + (32 * screenWidth) << 8) / 2048 + 128 >> 8;
        boardCoords.row = (64 * screenCoords.row + (32 * screenHeight) + (128 * screenCoords.column) - (32 * screenWidth) << 8) / 2048 + 128 >> 8;
    }

    /**
     * Number of filled entries in visibleTiles and visibleTileInfo. It grows while the cache is
     * built, and nothing in this class resets it.
     */
    private int visibleTileCount;
    private Board map;
    /**
     * Tile offsets (i, j) from the camera tile for each cached onscreen slot. Entry k pairs with
     * visibleTileInfo[k].
     */
    private Position visibleTiles[];
    /**
     * Scratch Position reused by drawCursor, drawLevelView and drawAllTiles; its value only
     * matters within one call.
     */
    private Position cameraOffset;
    /**
     * Scratch board position in half-tile units, passed to toScreenCoords by the draw loops.
     */
    private Position tileOffset;
    /**
     * Output list reused by Board.collectPieces, so it only holds the pieces of the last tile
     * queried.
     */
    private Vector itemList;
    /**
     * Screen centre of each cached slot, computed once from that slot's doubled offset.
     */
    private Position visibleTileInfo[];
    /**
     * Scratch screen point, written by drawCursor and by the uncached draw loops.
     */
    private Position cursorPoint;
    /**
     * Clears the screen to black and paints the ground layers of every cached slot. On first use
     * it builds the cache: it projects every tile offset within twice the visible counts in each
     * direction and keeps the ones isOffscreen accepts. Screen positions stay fixed, and only the
     * map lookup follows the camera. Each tile gets layer 1, then layer 2 only for state types 0
     * and 2, then layer 3. Tiles of state kind 3 get only layer 1 here.
     */
    private void drawTerrain(Graphics graphics, Board gameLevel)
    {
        Position tilePosition = new Position();
        Position mapPosition = new Position();
        if(needsTileRebuild)
        {
            // Candidates run from -2 * visibleCols up to 2 * visibleCols, and the same for rows,
            // because the isometric projection turns the screen rectangle into a diamond of tile
            // offsets.
            for(int i = -visibleCols * 2; i < visibleCols * 2; i++)
            {
                for(int j = -visibleRows * 2; j < visibleRows * 2; j++)
                {
                    Position tileCoords = new Position(i, j);
                    // Offsets are doubled because toScreenCoords works in half-tile units.
                    tileOffset.setCoords(i * 2, j * 2);
                    toScreenCoords(tileOffset, tilePosition);
                    if(isOffscreen(tilePosition))
                        continue;
                    visibleTiles[visibleTileCount] = tileCoords;
                    visibleTileInfo[visibleTileCount] = new Position(tilePosition);
                    visibleTileCount++;
                }

            }

            // Only the constructor sets this flag, so the cache is built once for each view and
            // then shared with drawTileObjects and drawSpecialTiles.
            needsTileRebuild = false;
        }
        synchronized(graphics)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            for(int k = 0; k < visibleTileCount; k++)
            {
                // offsetX and offsetY are in half-tile units, and the arithmetic shift turns them
                // into whole tiles: offsetX 5 gives 2, and offsetX -3 gives -2.
                mapPosition.setCoords(visibleTiles[k].row + (gameLevel.offsetX >> 1), visibleTiles[k].column + (gameLevel.offsetY >> 1));
                // Slots that fall outside the map stay black from the clear above.
                if(!mapPosition.isInside(gameLevel.width, gameLevel.height))
                    continue;
                short tile = gameLevel.tiles[mapPosition.row][mapPosition.column];
                tilePosition.copyFrom(visibleTileInfo[k]);
                drawIconFor(graphics, tilePosition.row, tilePosition.column, tile, 1);
                if(Board.stateKind(tile) != 3)
                {
                    int stateType = Board.stateType(tile);
                    if(stateType == 0 || stateType == 2)
                        drawIconFor(graphics, tilePosition.row, tilePosition.column, tile, 2);
                    drawIconFor(graphics, tilePosition.row, tilePosition.column, tile, 3);
                }
            }

        }
    }

    /**
     * Draws the same ground layers as drawTerrain without using the slot cache. Each frame it
     * scans twice visibleCols by twice visibleRows tiles from the camera, projects each tile
     * directly and skips those offscreen. When specialTileFlag is set, a locked tile gets only the
     * fog layer instead of its ground.
     */
    private void drawLevelView(Graphics graphics, Board gameLevel)
    {
        if(showTrace) { }
        synchronized(graphics)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            Position mapCell = new Position();
            cameraOffset.setCoords(gameLevel.offsetX, gameLevel.offsetY);
            for(int i = 0; i < visibleCols * 2; i++)
            {
                for(int j = 0; j < visibleRows * 2; j++)
                {
                    // A non-negative camera offset, halved from half-tile units, moves which map
                    // tile a slot shows. A negative offset keeps indexing at the map origin and
                    // shifts the projected position in the steps below instead. Example: offset
                    // (-3, 4) maps slot (i, j) to tile (i, j + 2) and projects it from board (2i +
                    // 3, 2j).
                    mapCell.setCoords(i + (cameraOffset.row >= 0 ? (cameraOffset.row / 2) : 0), j + (cameraOffset.column >= 0 ? (cameraOffset.column / 2) : 0));
                    // width bounds row and height bounds column, so tiles past either edge are
                    // skipped.
                    if(mapCell.row > gameLevel.width - 1 || mapCell.column > gameLevel.height - 1 || mapCell.row < 0 || mapCell.column < 0)
                        continue;
                    short tile = gameLevel.tiles[mapCell.row][mapCell.column];
                    tileOffset.setCoords(i * 2 + (cameraOffset.row >= 0 ? 0 : (cameraOffset.row * (-1))), j * 2 + (cameraOffset.column >= 0 ? 0 : (cameraOffset.column * (-1))));
                    toScreenCoords(tileOffset, cursorPoint);
                    if(isOffscreen(cursorPoint))
                    {
                        continue;
                    }
                    if(Board.isLocked(tile) && specialTileFlag)
                    {
                        drawIconFor(graphics, cursorPoint.row, cursorPoint.column, tile, 6);
                        continue;
                    }
                    drawIconFor(graphics, cursorPoint.row, cursorPoint.column, tile, 1);
                    if(Board.stateKind(tile) != 3)
                    {
                        int stateType = Board.stateType(tile);
                        if(stateType == 0 || stateType == 2)
                            drawIconFor(graphics, cursorPoint.row, cursorPoint.column, tile, 2);
                        drawIconFor(graphics, cursorPoint.row, cursorPoint.column, tile, 3);
                    }
                }

            }

        }
    }

    /**
     * Draws the three soft-key labels along the bottom in bold medium monospace, raised by
     * bottomOffset. The left label is anchored bottom-left at leftX (anchor 36), the middle label
     * bottom-centre (33), and the confirm label bottom-right, inset by rightMargin (40). When
     * isPlayerTurn is true all three are light grey 0xDDDDDD; otherwise they are 0xFF6600,
     * 0xFFCC33 and 0xCCFF33 in turn.
     */
    public void drawPlayerLabel(Graphics graphics, boolean isPlayerTurn, int leftX, int bottomOffset, int rightMargin)
    {
        graphics.setFont(Font.getFont(32, 1, 0));
        graphics.setColor(isPlayerTurn ? 14540253 : 16737792);
        graphics.drawString(game.leftLabel, leftX, screenHeight - bottomOffset, 36);
        graphics.setColor(isPlayerTurn ? 14540253 : 16763955);
        graphics.drawString(game.rightLabel, screenWidth >> 1, screenHeight - bottomOffset, 33);
        graphics.setColor(isPlayerTurn ? 14540253 : 13434675);
        graphics.drawString(game.confirmLabel, screenWidth - rightMargin, screenHeight - bottomOffset, 40);
    }

    /**
     * Draws the board cursor. When canvas.pathStateValue is 1 it also draws the pointer sprite at
     * map.focus, read as a screen point with row as x and column as y. If canvas.targetValue and
     * canvas.targetCost are both positive, it draws a black 24-pixel square right of the pointer's
     * top. The value goes on top and the cost 11 pixels below it, in small bold 0xFF2020 text.
     */
    private void drawSelectionBadge(Graphics graphics)
    {
        drawCursor(graphics);
        if(canvas.pathStateValue == 1)
        {
            // The pointer frame index is pathStateValue, which is 1 here.
            pointerSprite.drawCell(graphics, canvas.pathStateValue, map.focus.row, map.focus.column, 3);
            if(canvas.targetValue > 0 && canvas.targetCost > 0)
            {
                graphics.setFont(Font.getFont(32, 1, 8));
                graphics.setColor(0);
                graphics.fillRect(map.focus.row + pointerSprite.frameWidth / 2 + 4, (map.focus.column - pointerSprite.frameHeight / 2) - 10, 24, 24);
                graphics.setColor(16719904);
                graphics.drawString("" + (canvas.targetValue), (map.focus.row + pointerSprite.frameWidth / 2) + 16, ((map.focus.column - pointerSprite.frameHeight / 2) - 10) + 1, 17);
                graphics.drawString((new StringBuffer()).append("").append(canvas.targetCost).toString(), (map.focus.row + pointerSprite.frameWidth / 2) + 16, ((map.focus.column - pointerSprite.frameHeight / 2) + 11 - 10) + 1, 17);
            }
        }
    }

    /**
     * Projects the cursor from the board view position minus the camera offset, so it lines up
     * with tiles drawn from that same offset. With showCursor it draws the pointerTileSprite frame
     * given by MenuScreen.blinkCounter. Otherwise it draws two nested red diamond outlines whose
     * half-sizes grow with the counter.
     */
    private void drawCursor(Graphics graphics)
    {
        cameraOffset.setCoords(map.viewX - map.offsetX, map.viewY - map.offsetY);
        toScreenCoords(cameraOffset, cursorPoint);
        if(showCursor)
        {
            pointerTileSprite.drawCell(graphics, MenuScreen.blinkCounter, cursorPoint.row, cursorPoint.column, 3);
        } else
        {
            graphics.setColor(0xff0000);
            // Example: blinkCounter 2 gives a half-width of 18 and a half-height of 10 for the
            // first outline, and 19 by 11 for the second, one pixel further out.
            int dx = 16 + MenuScreen.blinkCounter;
            int dy = 8 + MenuScreen.blinkCounter;
            graphics.drawLine(cursorPoint.row - dx, cursorPoint.column, cursorPoint.row, cursorPoint.column - dy);
            graphics.drawLine(cursorPoint.row, cursorPoint.column - dy, cursorPoint.row + dx, cursorPoint.column);
            graphics.drawLine(cursorPoint.row - dx, cursorPoint.column, cursorPoint.row, cursorPoint.column + dy);
            graphics.drawLine(cursorPoint.row, cursorPoint.column + dy, cursorPoint.row + dx, cursorPoint.column);
            dx++;
            dy++;
            graphics.drawLine(cursorPoint.row - dx, cursorPoint.column, cursorPoint.row, cursorPoint.column - dy);
            graphics.drawLine(cursorPoint.row, cursorPoint.column - dy, cursorPoint.row + dx, cursorPoint.column);
            graphics.drawLine(cursorPoint.row - dx, cursorPoint.column, cursorPoint.row, cursorPoint.column + dy);
            graphics.drawLine(cursorPoint.row, cursorPoint.column + dy, cursorPoint.row + dx, cursorPoint.column);
        }
    }

    /**
     * Draws what stands on tiles by walking the slot cache in order: overlay layers, items, units,
     * queue markers, and shot or explosion effects. Tile values are read from game.game while the
     * map bounds come from gameLevel; paint passes map as gameLevel. Before the cache is built
     * visibleTileCount is 0, so nothing is drawn. When specialTileFlag is set, locked tiles on row
     * 0 or column 0 are skipped and left to drawSpecialTiles.
     */
    private void drawTileObjects(Graphics graphics, Board gameLevel, boolean isBoardMap)
    {
        MapObject tileItem = null;
        Position tilePosition = new Position();
        Position mapPosition = new Position();
        for(int i = 0; i < visibleTileCount; i++)
        {
            tilePosition.setCoords(visibleTiles[i].row + (gameLevel.offsetX >> 1), visibleTiles[i].column + (gameLevel.offsetY >> 1));
            if(!tilePosition.isInside(gameLevel.width, gameLevel.height))
                continue;
            short tile = game.game.tiles[tilePosition.row][tilePosition.column];
            mapPosition.copyFrom(visibleTileInfo[i]);
            if(specialTileFlag && Board.isLocked(tile) && (tilePosition.row == 0 || tilePosition.column == 0))
                continue;
            {
                // A latched tile of state kind 3 with a running timer shows only the raised timer
                // frame (layer 5), with no overlay, items or unit.
                if(Board.stateKind(tile) == 3 && Board.isLatched(tile) && Board.stateTimer(tile) != 0)
                {
                    drawIconFor(graphics, mapPosition.row, mapPosition.column, tile, 5);
                } else
                {
                    int stateType = Board.stateType(tile);
                    // For state types 0 and 2, layer 2 was already drawn with the ground. The
                    // remaining types are drawn here, after the ground is in place.
                    if(stateType != 0 && stateType != 2)
                        drawIconFor(graphics, mapPosition.row, mapPosition.column, tile, 2);
                    // Items and units are looked up only on blocked tiles.
                    if(Board.isBlocked(tile))
                    {
                        // collectPieces fills itemList and returns how many pieces it found. The
                        // unit is drawn after the items, so it appears on top of them.
                        int itemCount = game.game.collectPieces(itemList, tilePosition, true, false);
                        if(itemCount > 0)
                        {
                            // With several pieces, only the type-3 objects are drawn, and frame 2
                            // of the first item sheet is laid over them as a stack marker. A
                            // single piece is drawn whatever its type.
                            if(itemList.size() > 1)
                            {
                                for(int j = 0; j < itemCount; j++)
                                {
                                    tileItem = (MapObject)itemList.elementAt(j);
                                    if(tileItem.type == 3)
                                        drawItem(graphics, mapPosition.row, mapPosition.column, tileItem);
                                }

                                itemSprites[0].drawCell(graphics, 2, mapPosition.row, mapPosition.column, 3);
                            } else
                            {
                                tileItem = (MapObject)itemList.firstElement();
                                drawItem(graphics, mapPosition.row, mapPosition.column, tileItem);
                            }
                        }
                        Unit piece = game.game.unitAt(tilePosition);
                        if(piece != null)
                            drawUnitSprite(graphics, mapPosition.row, mapPosition.column, piece, isBoardMap, true);
                    }
                }
                // Queue markers are hidden only when continueMode is non-zero during action 6.
                boolean flag = MenuScreen.continueMode == 0;
                if(flag || game.action != 6)
                    if(Board.isQueued(tile))
                    {
                        boolean flag2 = false;
                        if(!game.game.currentLevel.header.equals(game.game.currentLevel.cursor))
                            flag2 = true;
                        // Counts the positions from this tile to the end of the current unit's
                        // first queue, minus one while that unit is between header and cursor.
                        // Example: a queue of size 5, this tile at index 1 and the unit at rest
                        // give 4. With 8 or more action points the test below picks marker frame
                        // 2; otherwise it picks frame 3.
                        int iconIndex = game.game.currentLevel.queues[0].size() - game.game.currentLevel.indexInQueue(tilePosition) - (flag2 ? 1 : 0);
                        if(iconIndex * 2 <= game.game.currentLevel.actionPoints)
                            markerSprite.drawCell(graphics, 2, mapPosition.row, mapPosition.column, 3);
                        else
                            markerSprite.drawCell(graphics, 3, mapPosition.row, mapPosition.column, 3);
                    }
                if(game.mapLoaded && game.bufferScene.equals(tilePosition))
                {
                    // pendingState switches between frames 2 and 3 every 50 units. For example,
                    // 120 gives 120 / 50 = 2 and 2 % 2 = 0, so frame 2. The sprite is drawn 20
                    // pixels up and shifted by previewScene.
                    int effectFrame = game.pendingState / 50;
                    effectFrame %= 2;
                    shootAnimSprite.drawFrame(graphics, 2 + effectFrame, 0, mapPosition.row + game.previewScene.row, (mapPosition.column - 20) + game.previewScene.column, 3);
                }
                if(game.menuReady && game.actionScene.equals(tilePosition))
                {
                    // fadeLevel drives frames 0 and 1 in the same way, shifted by effectScene.
                    int effectFrame = game.fadeLevel / 50;
                    effectFrame %= 2;
                    shootAnimSprite.drawFrame(graphics, effectFrame, 0, mapPosition.row + game.effectScene.row, (mapPosition.column - 20) + game.effectScene.column, 3);
                }
                if(game.sceneChanged && game.nextScene.equals(tilePosition))
                {
                    // selectionIndex steps the explosion through three frames every 33 units. For
                    // example, 70 gives 70 / 33 = 2 and 2 % 3 = 2, so frame 2.
                    int effectFrame = game.selectionIndex / 33;
                    effectFrame %= 3;
                    explodeSprite.drawFrame(graphics, effectFrame, 0, mapPosition.row, mapPosition.column, 3);
                }
            }
        }

    }

    /**
     * Uncached counterpart of drawTileObjects. It walks tiles from the camera offset the way
     * drawLevelView does, projects each directly, and draws overlays, items, units, queue markers
     * and effects under the same rules. Unlike drawTileObjects, it skips every locked tile when
     * specialTileFlag is set, not only those on row 0 or column 0.
     */
    private void drawAllTiles(Graphics graphics, Board gameLevel, boolean isBoardMap)
    {
        if(showTrace) { }
        Position tilePosition = new Position();
        MapObject tileItem = null;
        cameraOffset.setCoords(game.game.offsetX, game.game.offsetY);
        for(int i = 0; i < visibleCols * 2; i++)
        {
            for(int j = 0; j < visibleRows * 2; j++)
            {
                tilePosition.setCoords(i + (cameraOffset.row >= 0 ? (cameraOffset.row / 2) : 0), j + (cameraOffset.column >= 0 ? (cameraOffset.column / 2) : 0));
                if(tilePosition.row > game.game.width - 1 || tilePosition.column > game.game.height - 1 || tilePosition.row < 0 || tilePosition.column < 0)
                    continue;
                short tile = game.game.tiles[tilePosition.row][tilePosition.column];
                tileOffset.setCoords(i * 2 + (cameraOffset.row >= 0 ? 0 : (cameraOffset.row * (-1))), j * 2 + (cameraOffset.column >= 0 ? 0 : (cameraOffset.column * (-1))));
                toScreenCoords(tileOffset, cursorPoint);
                if(isOffscreen(cursorPoint))
                    continue;
                if(specialTileFlag && Board.isLocked(tile))
                    continue;
                if(Board.stateKind(tile) == 3 && Board.isLatched(tile) && Board.stateTimer(tile) != 0)
                {
                    drawIconFor(graphics, cursorPoint.row, cursorPoint.column, tile, 5);
                } else
                {
                    int stateType = Board.stateType(tile);
                    if(stateType != 0 && stateType != 2)
                        drawIconFor(graphics, cursorPoint.row, cursorPoint.column, tile, 2);
                    if(Board.isBlocked(tile))
                    {
                        int itemCount = game.game.collectPieces(itemList, tilePosition, true, false);
                        if(itemCount > 0)
                        {
                            if(itemList.size() > 1)
                            {
                                for(int k = 0; k < itemCount; k++)
                                {
                                    tileItem = (MapObject)itemList.elementAt(k);
                                    if(tileItem.type == 3)
                                        drawItem(graphics, cursorPoint.row, cursorPoint.column, tileItem);
                                }

                                itemSprites[0].drawCell(graphics, 2, cursorPoint.row, cursorPoint.column, 3);
                            } else
                            {
                                tileItem = (MapObject)itemList.firstElement();
                                drawItem(graphics, cursorPoint.row, cursorPoint.column, tileItem);
                            }
                        }
                        Unit piece = game.game.unitAt(tilePosition);
                        if(piece != null)
                            drawUnitSprite(graphics, cursorPoint.row, cursorPoint.column, piece, isBoardMap, true);
                    }
                }
                if(MenuScreen.continueMode == 0 || game.action != 6)
                    if(Board.isQueued(tile))
                    {
                        boolean flag = false;
                        if(!game.game.currentLevel.header.equals(game.game.currentLevel.cursor))
                            flag = true;
                        int iconIndex = game.game.currentLevel.queues[0].size() - game.game.currentLevel.indexInQueue(tilePosition) - (flag ? 1 : 0);
                        if(iconIndex * 2 <= game.game.currentLevel.actionPoints)
                            markerSprite.drawCell(graphics, 2, cursorPoint.row, cursorPoint.column, 3);
                        else
                            markerSprite.drawCell(graphics, 3, cursorPoint.row, cursorPoint.column, 3);
                    }
                if(game.mapLoaded && game.bufferScene.equals(tilePosition))
                {
                    int effectFrame = game.pendingState / 50;
                    effectFrame %= 2;
                    shootAnimSprite.drawFrame(graphics, 2 + effectFrame, 0, cursorPoint.row + game.previewScene.row, (cursorPoint.column - 20) + game.previewScene.column, 3);
                }
                if(game.menuReady && game.actionScene.equals(tilePosition))
                {
                    int effectFrame = game.fadeLevel / 50;
                    effectFrame %= 2;
                    shootAnimSprite.drawFrame(graphics, effectFrame, 0, cursorPoint.row + game.effectScene.row, (cursorPoint.column - 20) + game.effectScene.column, 3);
                }
                if(game.sceneChanged && game.nextScene.equals(tilePosition))
                {
                    int effectFrame = game.selectionIndex / 33;
                    effectFrame %= 3;
                    explodeSprite.drawFrame(graphics, effectFrame, 0, cursorPoint.row, cursorPoint.column, 3);
                }
            }

        }

    }

    /**
     * Draws the fog image over locked tiles when specialTileFlag is set. It uses the same slot
     * cache, and builds that cache itself if drawTerrain has not done so yet. Locked tiles on map
     * row 0 or column 0 also get a second fog image one tile beyond the map edge.
     */
    private void drawSpecialTiles(Graphics graphics, Board gameLevel)
    {
        Position tilePosition = new Position();
        Position mapPosition = new Position();
        if(needsTileRebuild)
        {
            for(int i = -visibleCols * 2; i < visibleCols * 2; i++)
            {
                for(int j = -visibleRows * 2; j < visibleRows * 2; j++)
                {
                    Position tileCoords = new Position(i, j);
                    tileOffset.setCoords(i * 2, j * 2);
                    toScreenCoords(tileOffset, tilePosition);
                    if(isOffscreen(tilePosition))
                        continue;
                    visibleTiles[visibleTileCount] = tileCoords;
                    visibleTileInfo[visibleTileCount] = new Position(tilePosition);
                    visibleTileCount++;
                }

            }

            needsTileRebuild = false;
        }
        synchronized(graphics)
        {
            for(int i = 0; i < visibleTileCount; i++)
            {
                mapPosition.setCoords(visibleTiles[i].row + (gameLevel.offsetX >> 1), visibleTiles[i].column + (gameLevel.offsetY >> 1));
                if(!mapPosition.isInside(gameLevel.width, gameLevel.height))
                    continue;
                short tile = gameLevel.tiles[mapPosition.row][mapPosition.column];
                tilePosition.copyFrom(visibleTileInfo[i]);
                if(Board.isLocked(tile) && specialTileFlag)
                {
                    drawIconFor(graphics, tilePosition.row, tilePosition.column, tile, 6);
                    // (-16, -8) is where a tile at row -1 would project, and (+16, -8) is where a
                    // tile at column -1 would project. A corner tile at (0, 0) only gets the
                    // row-side copy.
                    if(mapPosition.row == 0)
                        drawIconFor(graphics, tilePosition.row - 16, tilePosition.column - 8, tile, 6);
                    else if(mapPosition.column == 0)
                        drawIconFor(graphics, tilePosition.row + 16, tilePosition.column - 8, tile, 6);
                }
            }

        }
    }

    /**
     * Clears the screen to black, then shows the win result when game.pendingCount is 1 and the
     * lose result otherwise. With showResultText the result is an image centred horizontally;
     * without it, the result is text strings passed through Main.identity, in large bold red. The
     * win image is centred vertically on screenHeight and the lose image on loseBaseY. If an image
     * fails to load, the screen stays black.
     */
    public void drawGameResult(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        graphics.setFont(Font.getFont(32, 1, 16));
        if(game.pendingCount == 1)
        {
            if(showResultText)
            {
                Image winImg = Main.loadImage("win_176x208_en.png");
                if(winImg != null)
                    graphics.drawImage(winImg, screenWidth - winImg.getWidth() >> 1, screenHeight - winImg.getHeight() >> 1, 20);
            } else
            {
                // The single win line sits one font height below the top of the two-line lose
                // text, in the same place as that text's second line.
                graphics.drawString("" + Main.identity("胜利"), screenWidth >> 1, screenHeight / 2 - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight(), 17);
            }
        } else
        if(showResultText)
        {
            Image loseImg = Main.loadImage("lose_176x208_en.png");
            if(loseImg != null)
                graphics.drawImage(loseImg, screenWidth - loseImg.getWidth() >> 1, loseBaseY - loseImg.getHeight() >> 1, 20);
        } else
        {
            graphics.drawString(Main.identity("游戏结束"), screenWidth >> 1, screenHeight / 2 - graphics.getFont().getHeight() / 2, 17);
            graphics.drawString((new StringBuffer()).append("").append(Main.identity("失败")).toString(), screenWidth >> 1, screenHeight / 2 - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight(), 17);
        }
    }

    /**
     * Draws a piece icon with its top-left at (xPos, yPos) over a tiled background that starts 2
     * pixels up and to the left. Type 2 uses frame count of the first item sheet, and type 4 uses
     * frame count - 1 of the third. Other types get only the background.
     */
    public void drawMapItem(Graphics graphics, MapObject mapObj, int xPos, int yPos)
    {
        int height = 32;
        // height is 32, so the background is 32 + 2 = 34 pixels wide and 32 / 2 + 2 = 18 pixels
        // high.
        fillTiledRect(graphics, xPos - 2, yPos - 2, height + 2, height / 2 + 2);
        if(mapObj.type == 2)
        {
            itemSprites[0].drawFrame(graphics, mapObj.count, 0, xPos, yPos, 20);
        } else
        if(mapObj.type == 4)
            itemSprites[2].drawFrame(graphics, mapObj.count - 1, 0, xPos, yPos, 20);
    }

    /**
     * Draws a piece centred on a tile's screen point, choosing the sheet and frame from its type
     * and count.
     */
    private void drawItem(Graphics graphics, int row, int col, MapObject mapObj)
    {
        if(mapObj.type == 2)
        {
            itemSprites[0].drawCell(graphics, mapObj.count, row, col, 3);
        } else
        if(mapObj.type == 3)
        {
            // Type-3 counts fall into bands. Counts from 60 use the fenceBreakSprite from frame 0,
            // and 50 to 59 use windowSprite, drawn 16 pixels right and 16 up. Exactly 41 uses
            // frame 1 of terrainSprites[4], bottom-anchored 8 pixels below the centre. Counts
            // below 10 use the second item sheet, and the remaining counts from 30 to 49 use
            // technicSprite at count - 31. Counts 10 to 29 draw nothing. Example: count 63 draws
            // fence-break frame 3.
            if(mapObj.count >= 60)
                fenceBreakSprite.drawCell(graphics, mapObj.count - 60, row, col, 3);
            else
            if(mapObj.count >= 50)
                windowSprite.drawCell(graphics, mapObj.count - 50, row + 16, col - 16, 3);
            else
            if(mapObj.count == 41)
                terrainSprites[4].drawCell(graphics, 1, row, col + 8, 33);
            else
            if(mapObj.count < 10)
                itemSprites[1].drawCell(graphics, mapObj.count, row, col, 3);
            else
            if(mapObj.count >= 30)
                technicSprite.drawCell(graphics, mapObj.count - 31, row, col - 8, 3);
        } else
        if(mapObj.type == 4)
            itemSprites[2].drawCell(graphics, mapObj.count - 1, row, col, 3);
    }

    /**
     * Draws the full-screen menu for game.currentMenu, or only the waiting screen while game.busy
     * is set. From the top: menuImage centred if loaded, the title at game.topMargin, and an
     * optional waiting line. Below them come the rows from scrollOffset up to, but not including,
     * visibleCount, centred vertically within listHeight, with arrows when the list is scrolled or
     * has more items. The soft-key labels finish it in their non-player colours.
     */
    public void drawBattleMenu(Graphics graphics)
    {
        String str = "1234567890123456";
        // Width of 16 small plain monospace characters. Menu 1 uses it to left-align its items
        // inside a centred column of that width.
        int itemWidth = Font.getFont(32, 0, 8).stringWidth(str);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(game.busy)
        {
            drawWaitingScreen(graphics);
            return;
        }
        if(menuImage != null)
            graphics.drawImage(menuImage, screenWidth - menuImage.getWidth() >> 1, 0, 20);
        graphics.setFont(Font.getFont(32, 1, 0));
        graphics.setColor(0xcccccc);
        graphics.drawString(game.title, screenWidth >> 1, game.topMargin, 17);
        int curY = game.topMargin + game.headerHeight;
        if(game.compact && game.currentMenu == 26)
        {
            graphics.setFont(Font.getFont(32, 0, 0));
            graphics.setColor(16711680);
            graphics.drawString(Main.identity("等待结果"), screenWidth >> 1, curY, 17);
            curY += game.rowHeight;
        }
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(0xffffff);
        // Centres the shown rows within listHeight. Example: listHeight 100 and three rows of 20
        // pixels give (100 - 60) >> 1 = 20 pixels of top padding.
        curY += (game.listHeight - (game.visibleCount - game.scrollOffset) * game.rowHeight) >> 1;
        if(game.scrollOffset > 0)
            iconSprites.drawCell(graphics, 4, screenWidth >> 1, curY - 5, 3);
        // visibleCount acts as an end index here, not a count.
        for(int i = game.scrollOffset; i < game.visibleCount; i++)
        {
            // && binds tighter than ||, so the selected row is highlighted in list mode and every
            // row is highlighted in menu 9.
            if(game.listMode && i == game.selectedIndex || game.currentMenu == 9)
            {
                graphics.setFont(Font.getFont(32, 1, 0));
                graphics.setColor(0xffff00);
            } else
            {
                graphics.setFont(Font.getFont(32, 1, 8));
                graphics.setColor(0xcccc33);
            }
            // Centres the font within the row: a font height of 14 and rowHeight 20 give (14 - 20)
            // >> 1 = -3, so the text starts 3 pixels below curY.
            int itemY = curY - (graphics.getFont().getHeight() - game.rowHeight >> 1);
            // Row layouts by menu id: 22 shows the name with value/cost, and 28 a label with level
            // x count. 25 uses three columns at x 1, 70 and the right edge. 2 shows the option
            // name and one of two labels chosen by Main.optionFlags[i], 1 a left-aligned column,
            // and all others centred text.
            if(game.currentMenu == 22)
            {
                graphics.drawString(game.itemNames[i], 3, itemY, 20);
                graphics.drawString((new StringBuffer()).append("").append(game.itemValues[i]).append("/").append(game.itemCosts[i]).toString(), screenWidth - 3, itemY, 24);
            } else
            if(game.currentMenu == 28)
            {
                graphics.drawString(game.optionLabels[i], 3, itemY, 20);
                graphics.drawString((new StringBuffer()).append("").append(game.itemLevels[i]).append("x").append(game.itemCounts[i]).toString(), screenWidth - 3, itemY, 24);
            } else
            if(game.currentMenu == 25)
            {
                graphics.drawString(game.itemNames[i], 1, itemY, 20);
                graphics.drawString((new StringBuffer()).append("").append(game.itemValues[i]).toString(), 70, itemY, 20);
                graphics.drawString(game.optionLabels[i], screenWidth, itemY, 24);
            } else
            if(game.currentMenu == 2)
            {
                graphics.drawString(game.menuItems[i], 20, itemY, 20);
                String value = "";
                value = Main.optionFlags[i] ? Main.identity("开启") : Main.identity("关闭");
                graphics.drawString(value, screenWidth - 20, itemY, 24);
            } else
            if(game.currentMenu == 1)
                graphics.drawString(game.menuItems[i], screenWidth - itemWidth >> 1, itemY, 20);
            else
            if(game.currentMenu != 12 && game.currentMenu != 11)
                graphics.drawString(game.menuItems[i], screenWidth >> 1, itemY, 17);
            else
                graphics.drawString(game.menuItems[i], screenWidth >> 1, itemY, 17);
            curY += game.rowHeight;
        }

        // The down arrow is shown whenever visibleCount is below itemCount, meaning rows remain
        // past the last one shown.
        if(game.visibleCount < game.itemCount)
            iconSprites.drawCell(graphics, 5, screenWidth >> 1, curY + 5, 3);
        drawPlayerLabel(graphics, false, 2, 0, 2);
    }

    /**
     * Two centred lines in large red: the first ends at the screen middle, and the second starts
     * there.
     */
    public void drawWaitingScreen(Graphics graphics)
    {
        graphics.setFont(Font.getFont(32, 0, 16));
        graphics.setColor(0xff0000);
        graphics.drawString("" + Main.identity("请"), screenWidth >> 1, (screenHeight >> 1) - graphics.getFont().getHeight(), 17);
        graphics.drawString(Main.identity("等待"), screenWidth >> 1, screenHeight >> 1, 17);
    }

    /**
     * Tiles nightImage across the rectangle from its top-left corner, clipping so partial tiles at
     * the right and bottom stay inside. nightImage must already be loaded. Afterwards the clip is
     * reset to the full screen, which replaces any clip the caller had set.
     */
    private void fillTiledRect(Graphics graphics, int x, int y, int width, int height)
    {
        Image fillImage = nightImage;
        int imgWidth = fillImage.getWidth();
        int imgHeight = fillImage.getHeight();
        graphics.setClip(x, y, width, height);
        for(int i = 0; i < width; i += imgWidth)
        {
            for(int j = 0; j < height; j += imgHeight)
            {
                graphics.drawImage(fillImage, x + i, y + j, 20);
            }

        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws Board.hints as centred lines in a black box, with a bevelled frame one pixel outside
     * it: bright yellow on the top and left, dark olive on the bottom and right.
     */
    public void drawHelpBox(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(helpBoxX, helpBoxY, helpBoxWidth, helpBoxHeight);
        int frameX = helpBoxX - 1;
        int frameY = helpBoxY - 1;
        int frameRight = helpBoxX + helpBoxWidth;
        int frameBottom = helpBoxY + helpBoxHeight;
        graphics.setColor(0xffff33);
        graphics.drawLine(frameX, frameY, frameRight, frameY);
        graphics.drawLine(frameX, frameY, frameX, frameBottom);
        graphics.setColor(0x666600);
        graphics.drawLine(frameX, frameBottom, frameRight, frameBottom);
        graphics.drawLine(frameRight, frameY, frameRight, frameBottom);
        // screenLeft acts as the line height here. The first line's top is 90% of it below the box
        // top, and each line adds it. Example with the defaults: 100 + 9 = 109, then 119, then
        // 129.
        int offsetY = helpBoxY + (screenLeft * 90) / 100;
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(0xffff33);
        for(int i = 0; i < Board.hints.length; i++)
        {
            graphics.drawString(Board.hints[i], helpBoxX + (helpBoxWidth >> 1), offsetY, 17);
            offsetY += screenLeft;
        }

    }

    /**
     * Draws one layer of a tile at screen point (x, y), reading the tile's fields through Board.
     * Layer 1 is the base, 2 the overlay art, 3 the timer frame, 5 the timer frame raised 15
     * pixels, and 6 the fog image. Any exception is caught and ignored, so a null sheet or an
     * out-of-range frame leaves that layer undrawn.
     */
    private void drawIconFor(Graphics graphics, int x, int y, int mapTile, int layer)
    {
        try
        {
            int toggleState = Board.stateTimer(mapTile);
            if(layer == 5)
            {
                if(toggleState != 0)
                    structureSprites[3].drawCell(graphics, toggleState - 1, x, y - 16 + 1, 3);
                return;
            }
            if(layer == 6)
            {
                if(specialTileFlag)
                    graphics.drawImage(fogOverlayImage, x, y, 3);
                return;
            }
            int terrainCategory = Board.stateKind(mapTile);
            int baseIndex = Board.stateBit(mapTile);
            int subClass = Board.stateType(mapTile);
            int art = Board.stateValue(mapTile);
            SpriteSheet sources[] = null;
            // State kinds 0, 1 and 2 select the terrain, dirt or road arrays. These share entries
            // 1 to 5 and differ only in their base sheet at index 0. Kind 3 draws from
            // structureSprites directly.
            switch(terrainCategory)
            {
            case 0:
                sources = terrainSprites;
                break;

            case 1:
                sources = dirtSprites;
                break;

            case 2:
                sources = roadSprites;
                break;

            case 3:
                switch(layer)
                {
                case 1:
                    structureSprites[0].drawCell(graphics, baseIndex, x, y, 3);
                    return;

                case 2:
                    // For kind 3, fixed tiles draw the wall frame twice, 8 pixels below and 8
                    // above the centre, with art above 6 reduced by 5; for example, art 8 draws
                    // wall frame 2. Other tiles use structureSprites[2]. Art 0 means no overlay.
                    if(art != 0)
                    {
                        if(Board.isFixed(mapTile))
                        {
                            if(art > 6)
                                art -= 5;
                            structureSprites[1].drawCell(graphics, art - 1, x, y + 8, 33);
                            structureSprites[1].drawCell(graphics, art - 1, x, y - 8, 33);
                            return;
                        } else
                        {
                            structureSprites[2].drawCell(graphics, art - 1, x, y, 3);
                            return;
                        }
                    } else
                    {
                        return;
                    }

                case 3:
                    if(toggleState != 0)
                        structureSprites[3].drawCell(graphics, toggleState - 1, x, y, 3);
                    return;
                }
                return;
            }
            switch(layer)
            {
            case 1:
                sources[0].drawCell(graphics, baseIndex, x, y, 3);
                break;

            case 2:
                // The overlay sheet is chosen by state type and drawn at frame art - 1,
                // bottom-anchored 8 pixels below the centre. Art 0 draws nothing.
                if(art != 0)
                    sources[1 + subClass].drawCell(graphics, art - 1, x, y + 8, 33);
                break;

            case 3:
                // Timer frames start at toggleState 1, so 0 draws nothing.
                if(toggleState != 0)
                    sources[5].drawCell(graphics, toggleState - 1, x, y, 3);
                break;
            }
        }
        catch(Exception e) { }
    }

    /**
     * Draws a unit at screen point (xPos, yPos). When isBoard is false, the current unit is
     * skipped. With extraFlag the unit slides along its move, gets a base marker when at rest, and
     * shows health, action-point and damage overlays. Without extraFlag only the body is drawn,
     * using fixed frames.
     */
    public void drawUnitSprite(Graphics graphics, int xPos, int yPos, Unit piece, boolean isBoard, boolean extraFlag)
    {
        int offset = 0;
        if(!isBoard && piece == game.game.currentLevel)
            return;
        if(extraFlag)
        {
            if(!piece.header.equals(piece.cursor))
            {
                // Moves the sprite between header and cursor. One tile step becomes dx = 16 * (x1
                // - y1) and dy = 8 * (x1 + y1) pixels, scaled by attacksThisTurn / 100. Example:
                // one row forward at 50 moves the sprite 8 pixels right and 4 down.
                int x1 = piece.cursor.row - piece.header.row;
                int y1 = piece.cursor.column - piece.header.column;
                int dx = ((x1 - y1) * 32) / 2;
                int dy = ((x1 + y1) * 16) / 2;
                xPos += (dx * piece.attacksThisTurn) / 100;
                yPos += (dy * piece.attacksThisTurn) / 100;
                // The walk frame advances every Board.progressStep units of progress and cycles
                // through four frames.
                offset = piece.attacksThisTurn / Board.progressStep % 4;
            } else
            {
                // Marker frame 0 is the current unit, 4 another ready unit, and 1 any other unit.
                markerSprite.drawCell(graphics, piece != game.game.currentLevel ? piece.ready ? 4 : 1 : 0, xPos, yPos + 2, 3);
            }
        }
        if(piece.health > 0)
        {
            // Facings 1 and 2 shift the upper sprite 3 pixels right instead of 3 left.
            int flipFactor = -3;
            if(extraFlag && (piece.facingX == 1 || piece.facingX == 2))
                flipFactor = 3;
            // The upper sprite's column is the facing. Its row is the unit count for squads while
            // continueMode is 0, row 0 for squads otherwise, and kind + 2 for other kinds. It is
            // bottom-anchored at the same y where the lower sprite is top-anchored, so the two
            // stack.
            unitTopSpriteAlt.drawFrame(graphics, extraFlag ? piece.facingX : 3, piece.kind == Board.KIND_SQUAD ? MenuScreen.continueMode == 0 ? piece.count : 0 : piece.kind + 2, xPos + flipFactor, (yPos - unitBottomSprite.frameHeight) + 4, 33);
            // The lower sprite's column is the walk frame and its row is facingY when animated.
            unitBottomSprite.drawFrame(graphics, offset, extraFlag ? piece.facingY : 0, xPos, (yPos - unitBottomSprite.frameHeight) + 4, 17);
        }
        if(!extraFlag)
            return;
        graphics.setColor(0xff0000);
        // The health bar is up to 20 pixels wide, and a living unit always gets at least 1 pixel:
        // 3 of 70 gives 60 / 70 = 0, which is raised to 1.
        int hpWidth = (piece.health * 20) / piece.maxHealth;
        if(hpWidth == 0 && piece.health > 0)
            hpWidth = 1;
        graphics.fillRect(xPos - 10, (yPos - unitTopSpriteAlt.frameHeight / 2) - 15, hpWidth, 2);
        if(piece.kind == Board.KIND_SQUAD)
        {
            // Blue action-point bar two pixels above the health bar, also 20 pixels at full.
            graphics.setColor(255);
            graphics.fillRect(xPos - 10, (yPos - unitTopSpriteAlt.frameHeight / 2) - 17, (piece.actionPoints * 20) / piece.maxActionPoints, 2);
        }
        if(piece.wounded)
        {
            graphics.setFont(Font.getFont(32, 1, 0));
            graphics.setColor(0xff0000);
            // The damage number rises by 30% of damageFlag in pixels; damageFlag 50 lifts it 15
            // pixels.
            graphics.drawString((new StringBuffer()).append("").append(piece.damageTaken).toString(), xPos, (yPos - 10) - (piece.damageFlag * 30) / 100, 33);
        }
    }

    /**
     * Draws a small badge with its right edge at xPos: the unit's upper sprite and, when
     * getLevel() exceeds age, the difference as a number. The tiled background widens by the
     * number's width so the number fits. paint calls it with screenWidth and 0, placing it in the
     * top-right corner.
     */
    public void drawUnitBadge(Graphics graphics, Unit piece, int xPos, int yPos)
    {
        int iconSize = 16;
        int levelUp = piece.getLevel() - piece.age;
        graphics.setFont(Font.getFont(32, 1, 8));
        graphics.setColor(0xffffff);
        int badgeX = xPos - iconSize - (levelUp <= 0 ? 0 : graphics.getFont().stringWidth((new StringBuffer()).append("").append(levelUp).toString())) - 2;
        fillTiledRect(graphics, badgeX, yPos, iconSize + (levelUp <= 0 ? 0 : graphics.getFont().stringWidth((new StringBuffer()).append("").append(levelUp).toString())) + 2, iconSize);
        unitTopSpriteAlt.drawFrame(graphics, 3, piece.kind == Board.KIND_SQUAD ? MenuScreen.continueMode == 0 ? piece.count : 0 : piece.kind + 2, badgeX + iconSize / 2 + 1, yPos, 17);
        if(levelUp > 0)
            graphics.drawString((new StringBuffer()).append("").append(levelUp).toString(), badgeX + iconSize + 2, yPos, 20);
    }

    /**
     * Loads the tile sheets first, then every other sheet and image that is still null, then
     * builds a new ActionPanel. Loading menuImage also sets game.topMargin to its height plus 5,
     * which drawBattleMenu uses to place the title. An IOException stops loading at that point and
     * leaves sideMenu as it was; paint creates the panel itself if it is still null.
     */
    public void loadResources()
    {
        try
        {
            loadTileSprites();
            if(itemSprites[0] == null)
                itemSprites[0] = new SpriteSheet("Items.png", 3, 0);
            if(itemSprites[2] == null)
                itemSprites[2] = new SpriteSheet("Weapon.png", 6, 0);
            if(showMenuImage && menuImage == null)
            {
                menuImage = Main.loadImage("Menu_en.png");
                game.topMargin = menuImage.getHeight() + 5;
            }
            if(windowSprite == null)
                windowSprite = new SpriteSheet("window.png", 4, 0);
            if(dayNightSprite == null)
                dayNightSprite = new SpriteSheet("day_night.png", 2, 0);
            if(fenceBreakSprite == null)
                fenceBreakSprite = new SpriteSheet("Fence_break.png", 0, 6);
            if(pointerSprite == null)
                pointerSprite = new SpriteSheet("Pointer.png", 2, 0);
            if(pointerTileSprite == null)
                pointerTileSprite = new SpriteSheet("PointerTile.png", 0, 3);
            if(fogOverlayImage == null)
                fogOverlayImage = Main.loadImage("Fog.png");
            if(nightImage == null)
                nightImage = Main.loadImage("Night.png");
            if(markerSprite == null)
                markerSprite = new SpriteSheet("Markers.png", 0, 5);
            if(technicSprite == null)
                technicSprite = new SpriteSheet("Technics.png", 2, 0);
            if(iconSprites == null)
                iconSprites = new SpriteSheet("Arrows.png", 6, 0);
            if(backgroundImage == null)
                backgroundImage = Main.loadImage("Background_176x208.png");
            if(windowImage == null)
                windowImage = Main.loadImage("bgWindow.png");
            if(faceSprites == null)
                faceSprites = new SpriteSheet("faces.png", 3, 0);
            sideMenu = new ActionPanel(this);
        }
        catch(IOException e) { }
        Runtime.getRuntime().gc();
    }

    /**
     * A slot counts as visible when the 32 by 16 box around its centre overlaps the screen,
     * allowing 16 extra pixels below the bottom edge. Example on a 176 by 208 screen: a centre at
     * x -20 is offscreen because -20 + 16 is not above 0. A centre at y 220 is still visible
     * because 212 < 224.
     */
    private boolean isOffscreen(Position screenPos)
    {
        if(screenPos.row + 16 > 0 && screenPos.column + 8 > 0 && screenPos.row - 16 < screenWidth && screenPos.column - 8 < screenHeight + 16)
            return false;
        return true;
    }

    /**
     * paint stops copying the buffer while this is null, until loadTileSprites creates a new one.
     */
    public void releaseOffscreen()
    {
        offscreenImage = null;
    }

    /**
     * Requests garbage collection, creates a fresh offscreen buffer when useOffscreen is set, and
     * fills the terrain, road, dirt, structure, unit and effect sheets. The road and dirt arrays
     * are recreated on every call, so their base sheets are reloaded while entries 1 to 5 point at
     * the terrain sheets. structureSprites[2] likewise points at terrainSprites[5]. Any exception
     * silently ends loading at that point.
     */
    public void loadTileSprites()
    {
        Runtime.getRuntime().gc();
        try
        {
            if(useOffscreen)
            {
                offscreenImage = Image.createImage(screenWidth, screenHeight);
                offscreenGraphics = offscreenImage.getGraphics();
            }
            if(terrainSprites[0] == null)
                terrainSprites[0] = new SpriteSheet("Grass.png", 0, 2);
            if(terrainSprites[1] == null)
                terrainSprites[1] = new SpriteSheet("River.png", 0, 10);
            if(terrainSprites[2] == null)
                terrainSprites[2] = new SpriteSheet("Fence.png", 0, 10);
            if(terrainSprites[3] == null)
                terrainSprites[3] = new SpriteSheet("Road.png", 0, 10);
            if(terrainSprites[4] == null)
                terrainSprites[4] = new SpriteSheet("Objects.png", 6, 0);
            if(terrainSprites[5] == null)
                terrainSprites[5] = new SpriteSheet("Decor.png", 0, 7);
            roadSprites = new SpriteSheet[6];
            if(roadSprites[0] == null)
                roadSprites[0] = new SpriteSheet("Asphalt.png", 0, 2);
            if(roadSprites[1] == null)
                roadSprites[1] = terrainSprites[1];
            if(roadSprites[2] == null)
                roadSprites[2] = terrainSprites[2];
            if(roadSprites[3] == null)
                roadSprites[3] = terrainSprites[3];
            if(roadSprites[4] == null)
                roadSprites[4] = terrainSprites[4];
            if(roadSprites[5] == null)
                roadSprites[5] = terrainSprites[5];
            dirtSprites = new SpriteSheet[6];
            if(dirtSprites[0] == null)
                dirtSprites[0] = new SpriteSheet("Dirt.png", 0, 2);
            if(dirtSprites[1] == null)
                dirtSprites[1] = terrainSprites[1];
            if(dirtSprites[2] == null)
                dirtSprites[2] = terrainSprites[2];
            if(dirtSprites[3] == null)
                dirtSprites[3] = terrainSprites[3];
            if(dirtSprites[4] == null)
                dirtSprites[4] = terrainSprites[4];
            if(dirtSprites[5] == null)
                dirtSprites[5] = terrainSprites[5];
            if(structureSprites[0] == null)
                structureSprites[0] = new SpriteSheet("Floor.png", 1, 0);
            if(structureSprites[1] == null)
                structureSprites[1] = new SpriteSheet("Wall.png", 6, 0);
            structureSprites[2] = terrainSprites[5];
            if(structureSprites[3] == null)
                structureSprites[3] = new SpriteSheet("Roof.png", 0, 2);
            if(unitTopSpriteAlt == null)
                unitTopSpriteAlt = new SpriteSheet("UnitTop.png", 4, 5);
            if(unitBottomSprite == null)
                unitBottomSprite = new SpriteSheet("UnitBottom.png", 4, 8);
            if(shootAnimSprite == null)
                shootAnimSprite = new SpriteSheet("ShootAnim.png", 4, 0);
            if(explodeSprite == null)
                explodeSprite = new SpriteSheet("Explode.png", 3, 0);
        }
        catch(Exception e) { }
        Runtime.getRuntime().gc();
    }

    /**
     * First draws a fixed strip of twelve 20-pixel key cells near the bottom. Then it draws the
     * screen for game.action: 0 the menu, 1, 2 and 6 the battle map, 3 to 5 the side panel, and 8
     * the result. The optional memory readout is drawn last, over everything else.
     */
    public void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 260, 240, 60);
        graphics.setColor(255, 207, 0);
        graphics.drawRect(0, 275, 239, 25);
        // Digit i goes in cell i + 1, 6 pixels right of that cell's left line; * and # take the
        // first and last cells.
        for(int i = 0; i < 12; i++)
        {
            graphics.drawLine(i * 20, 275, i * 20, 300);
            if(i < 10)
                graphics.drawString((new StringBuffer()).append("").append(i).toString(), i * 20 + 20 + 6, 280, 20);
        }

        graphics.drawString("*", 6, 280, 20);
        graphics.drawString("#", 226, 280, 20);
        switch(game.action)
        {
        case 0:
            drawBattleMenu(graphics);
            break;

        case 1:
        case 2:
        case 6:
            menuShown = false;
            // The ground is redrawn only while game.game.dirty is set. With useOffscreen it goes
            // into the offscreen image, which is copied every frame, so a change to the ground
            // needs the dirty flag set before it shows.
            if(game.game.dirty)
            {
                if(useOffscreen)
                    drawTerrain(offscreenGraphics, map);
                else
                    drawTerrain(graphics, map);
                game.game.dirty = false;
            }
            if(offscreenImage != null)
                graphics.drawImage(offscreenImage, 0, 0, 20);
            // Objects and units, then fog, are redrawn every frame over the ground.
            drawTileObjects(graphics, map, true);
            drawSpecialTiles(graphics, map);
            // dayNightSprite sits at the bottom centre, showing frame 1 while map.changed is set.
            dayNightSprite.drawCell(graphics, map.changed ? 1 : 0, screenWidth / 2, screenHeight, 33);
            if(game.game.currentLevel != null)
            {
                // The current unit's badge goes in the top-right corner, and its piece at
                // pieceIndex goes in the top-left.
                drawUnitBadge(graphics, game.game.currentLevel, screenWidth, 0);
                if(game.game.currentLevel.pieces.size() > 0)
                    drawMapItem(graphics, (MapObject)game.game.currentLevel.pieces.elementAt(game.game.currentLevel.pieceIndex), 0, 0);
            }
            int leftX = 0;
            int leftWidth = Font.getFont(32, 1, 0).stringWidth(game.leftLabel) + 4;
            int labelHeight = Font.getFont(32, 1, 0).getHeight() + 4;
            int labelY = screenHeight - labelHeight;
            // Tiled backgrounds behind the left and confirm labels are drawn only when those
            // labels are non-empty. Each is sized to the text width and font height plus 4.
            if(!"".equals(game.leftLabel))
                fillTiledRect(graphics, leftX, labelY, leftWidth, labelHeight);
            int rightWidth = Font.getFont(32, 1, 0).stringWidth(game.confirmLabel) + 4;
            int rightX = screenWidth - rightWidth;
            if(!"".equals(game.confirmLabel))
                fillTiledRect(graphics, rightX, labelY, rightWidth, labelHeight);
            // When moveCount is positive, timer/moveCount is shown centred at the top, for example
            // 3/10.
            if(game.game.moveCount > 0)
            {
                String progress = (new StringBuffer()).append("").append(game.game.timer).append("/").append(game.game.moveCount).toString();
                int boxWidth = Font.getFont(32, 1, 8).stringWidth(progress) + 4;
                int boxHeight = Font.getFont(32, 1, 8).getHeight() + 4;
                fillTiledRect(graphics, screenWidth - boxWidth >> 1, 0, boxWidth, boxHeight);
                graphics.drawString(progress, screenWidth >> 1, 0, 17);
            }
            drawPlayerLabel(graphics, true, 2, 0, 2);
            game.game.redraw = false;
            // During action 6 a centred caption replaces the cursor badge.
            if(game.action != 6)
            {
                drawSelectionBadge(graphics);
            } else
            {
                graphics.setFont(Font.getFont(32, 1, 8));
                graphics.setColor(0xcccccc);
                graphics.drawString(Main.identity("敌方回合"), screenWidth >> 1, 10, 17);
            }
            // Hint box stays visible for five seconds
            if(Board.hintShown)
            {
                // The break keeps the box drawn for 5000 ms after Board.startTime. The first frame
                // after that clears hintShown, so later frames skip this check.
                if(Board.startTime + 5000L > System.currentTimeMillis())
                {
                    drawHelpBox(graphics);
                    break;
                }
                Board.hintShown = false;
            }
            break;

        case 3:
        case 4:
        case 5:
            // In these states the first frame only creates and refreshes the panel; painting
            // starts on the next frame.
            if(sideMenu == null)
            {
                sideMenu = new ActionPanel(this);
                sideMenu.refresh();
                break;
            }
            sideMenu.paint(graphics);
            menuShown = true;
            break;

        case 8:
            drawGameResult(graphics);
            break;
        }
        // Shows free, total and used heap in the top-right corner and Main.freeSpace in the
        // top-left.
        if(debugMemory)
        {
            graphics.setFont(Font.getFont(32, 0, 8));
            graphics.setColor(255, 0, 0);
            graphics.drawString((new StringBuffer()).append("").append(Runtime.getRuntime().freeMemory()).toString(), screenWidth - 10, 10, 24);
            graphics.setColor(0, 0, 255);
            graphics.drawString((new StringBuffer()).append("").append(Runtime.getRuntime().totalMemory()).toString(), screenWidth - 10, 20, 24);
            graphics.setColor(0, 0, 255);
            graphics.drawString((new StringBuffer()).append("").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString(), screenWidth - 10, 30, 24);
            graphics.setFont(Font.getFont(32, 0, 8));
            graphics.setColor(255, 0, 0);
            graphics.drawString((new StringBuffer()).append("").append(Main.freeSpace).toString(), 10, 10, 20);
            graphics.setColor(0, 0, 255);
        }
    }

    public static final int TYPE_BYTE = 1;
    public static final int TYPE_NEW = 2;
    public static final int TYPE_FOR = 3;
    public static final int TYPE_Z = 6;
    public static final int TYPE_AB = 5;
    /**
     * Screen size in pixels. It must be set before a BattleView is constructed, because the
     * constructor derives visibleCols and visibleRows from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Vertical extent the lose image is centred in, used instead of screenHeight.
     */
    public static int loseBaseY = 320;
    public static boolean screenFlag = true;
    /**
     * drawHelpBox uses this as its line height.
     */
    public static int screenLeft = 10;
    public static boolean showTrace = false;
    /**
     * True until the slot cache has been built.
     */
    private boolean needsTileRebuild;
    public static final int TILE_HALF_HEIGHT = 32;
    public static final int TILE_HEIGHT = 16;
    public static final int MODE_NULL = 0;
    public static int gameTick = 0;
    public MenuScreen game;
    public GameCanvas canvas;
    public static int frameCount = 0;
    public static final int HUD_HEIGHT = 20;
    public static final int MODE_AD = 1;
    public static final int MODE_Z = 4;
    public static final int MODE_D = 2;
    public static boolean showMenuImage;
    public static boolean showResultText;
    public static final int MODE_I = 3;
    public static final int MODE_L = 6;
    public static final int MODE_J = 6;
    public static final int MODE_B2 = 6;
    public static final int MODE_R = 4;
    public static final int MODE_J0 = 0;
    public static final int MODE_O = 1;
    public static final int MODE_AN = 2;
    /**
     * Graphics of offscreenImage; drawTerrain draws into it when useOffscreen is set.
     */
    public Graphics offscreenGraphics;
    public Image offscreenImage;
    /**
     * Selects the buffered ground path in paint and makes loadTileSprites allocate the buffer.
     */
    public static boolean useOffscreen = true;
    /**
     * Eight (x, y) points running clockwise around (30, 280), starting at the top middle and
     * spaced 20 pixels across and 16 down.
     */
    public static int HIGHLIGHT_OFFSETS[][] = {
        {
            30, 264
        }, {
            50, 264
        }, {
            50, 280
        }, {
            50, 296
        }, {
            30, 296
        }, {
            10, 296
        }, {
            10, 280
        }, {
            10, 264
        }
    };
    /**
     * Enables the fog layer over locked tiles and the matching skips in the object passes.
     */
    public static boolean specialTileFlag = true;
    public static boolean debugMemory = false;
    /**
     * Tile counts derived in the constructor; the draw loops cover twice these in each direction.
     */
    public static int visibleCols;
    public static int visibleRows;
    /**
     * Set while the side panel is painted, and cleared when the battle map is painted.
     */
    public static boolean menuShown = false;
    public ActionPanel sideMenu;
    /**
     * Rectangle filled by drawHelpBox; its frame lies one pixel outside it.
     */
    public static int helpBoxWidth = 50;
    public static int helpBoxHeight = 50;
    public static int helpBoxX = 20;
    public static int helpBoxY = 100;
    /**
     * In drawCursor, true draws the cursor sprite and false draws the red diamond.
     */
    public static boolean showCursor = true;
    public SpriteSheet iconSprites;
    public Image backgroundImage;
    public Image windowImage;
    public SpriteSheet pointerSprite;
    public SpriteSheet pointerTileSprite;
    public SpriteSheet unitTopSprite;
    public SpriteSheet faceSprites;
    public SpriteSheet fenceBreakSprite;
    public SpriteSheet shootAnimSprite;
    public SpriteSheet explodeSprite;
    /**
     * Item sheets indexed by drawItem and drawMapItem: 0 for type 2 and the stack marker, 1 for
     * type-3 counts below 10, 2 for type 4.
     */
    public SpriteSheet itemSprites[];
    public static Image flagImage;
    public static Image flagImage2;
    public static Image buildingImage;
    public Image menuImage = null;
    public SpriteSheet dayNightSprite;
    public SpriteSheet unitBottomSprite;
    public static Image fogImage;
    public SpriteSheet markerSprite;
    public SpriteSheet technicSprite;
    /**
     * Sheet arrays for each state kind, used by drawIconFor: index 0 is the base, 1 to 4 are
     * overlays by state type, and 5 holds timer frames.
     */
    public SpriteSheet roadSprites[];
    public SpriteSheet dirtSprites[];
    public Image fogOverlayImage;
    public SpriteSheet terrainSprites[];
    /**
     * Kind-3 sheets: 0 floor, 1 wall, 2 overlay, 3 timer frames.
     */
    public SpriteSheet structureSprites[];
    public Image nightImage;
    /**
     * Upper-body sheet shared by drawUnitSprite and drawUnitBadge.
     */
    public SpriteSheet unitTopSpriteAlt;
    public SpriteSheet windowSprite;

}
