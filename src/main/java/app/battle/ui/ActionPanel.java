/*
 * Builds and paints a scrollable two-column info panel (label and value per row) for the owning
 * BattleView. The owner's action code picks the content: 3 shows a unit's stats, 4 an inventory
 * piece and 5 a ground item, with showSkill filling item details for both item cases. refresh()
 * resets all state, runs the matching builder to fill the static rows table through addRow, then
 * sizes the page. scrollUp and scrollDown move scrollIndex and call updateScrollState to recompute
 * the visible window. paint then draws the background, icon, title, the visible slice of rows and
 * the arrow indicators, so refresh must run before the first paint.
 */
package app.battle.ui;

import Main.Main;

import app.board.grid.Board;
import app.board.grid.MapObject;
import app.board.grid.MenuScreen;
import app.board.grid.Unit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ActionPanel {

    /**
     * Pixel layout distances used by refresh and paint; TOP_MARGIN plus HEADER_HEIGHT is taken off
     * the background height to get the area left for rows.
     */
    private static final int MARGIN = 20;
    private static final int ITEM_INSET = 20;
    private static final int TOP_MARGIN = 0x19;
    private static final int HEADER_HEIGHT = 0x44;
    private static final int TITLE_BASELINE = 0x37;
    private static final int FOOTER_HEIGHT = 0x19;

    private Font font;
    /**
     * Font.getFont takes MIDP face, style and size constants: 32 is the monospace face and 1 is
     * bold; size 0 is medium and 8 is small, so largeTitleFont is the smaller one.
     */
    private Font smallTitleFont = Font.getFont(32, 1, 0);
    private Font largeTitleFont = Font.getFont(32, 1, 8);
    private int offsetX;
    private int offsetY;
    public int spriteFrame;
    public boolean overflow;
    public int endIndex;
    public int rowCount;
    private BattleView screen;
    public String title;
    public String pageSuffix;
    public SpriteSheet icon;
    public int scrollIndex;
    public boolean redraw;
    private boolean hasPrev;
    private boolean hasNext;
    public int panelHeight;
    public int rowsPerPage;
    /**
     * Static, so every ActionPanel shares one table. Each builder replaces it with an array one
     * slot longer than the rows it adds, because addRow leaves the last slot unused.
     */
    public static String[][] rows = new String[10][2];
    public int rowHeight;
    private boolean showLevelUp;
    public boolean canScrollUp;

    public ActionPanel(BattleView owner) {
        this.font = Font.getFont(32, 0, 8);
        this.screen = owner;
    }

    /**
     * Stores the pair at rowCount only while fewer than rows.length - 1 rows are filled; any
     * further rows are dropped, so a 7-slot table holds at most 6.
     */
    public void addRow(String label, String value) {
        if (this.rowCount < rows.length - 1) {
            rows[this.rowCount][0] = label;
            rows[this.rowCount][1] = value;
            this.rowCount += 1;
        }
    }

    /**
     * Advances only while the rows from scrollIndex onward are taller than the panel. For example,
     * with rowHeight 16, 6 rows and panelHeight 80: at index 0 the remaining 96 > 80 allows a
     * step, and at index 1 the remaining 80 stops it.
     */
    public void scrollDown() {
        if (this.scrollIndex < rows.length - 1) {
            int total = remainingHeight();
            if (total > this.panelHeight) {
                this.scrollIndex += 1;
                Main.playSound("PointerMove.midi", 1, false);
            }
        }
        updateScrollState();
        this.redraw = true;
    }

    /**
     * Pixel height of the rows from scrollIndex to the last filled row; scrollDown and
     * updateScrollState compare it with panelHeight.
     */
    public int remainingHeight() {
        return this.rowHeight * (this.rowCount - this.scrollIndex);
    }

    /**
     * Clears every content and scroll field first, so no title, icon or row count from the
     * previous content survives a switch of action.
     */
    public void refresh() {
        this.scrollIndex = 0;
        this.icon = null;
        this.canScrollUp = false;
        this.overflow = false;
        this.hasPrev = false;
        this.hasNext = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.rowCount = 0;
        // Rows are packed two pixels tighter than the font height.
        this.rowHeight = this.font.getHeight() - 2;
        this.showLevelUp = false;
        this.title = null;
        this.pageSuffix = null;

        if (this.screen.backgroundImage != null) {
            // Subtraction binds tighter than >>, so this halves the spare width and centres the
            // background image: screen width 240 and image width 200 give offsetX 20.
            this.offsetX = BattleView.screenWidth - this.screen.backgroundImage.getWidth() >> 1;
            this.offsetY = BattleView.screenHeight - this.screen.backgroundImage.getHeight() >> 1;
        }

        int action = this.screen.game.action;
        // Any other action code adds no rows, leaving rowCount at 0 so paint lists nothing.
        switch (action) {
            case 3:
                if (this.screen.game.game.activeLevels.size() > 0) 
                    showQuest(this.screen.game.selectedSprite);
                else 
                    showQuest(null);
                break;
            case 4:
                if (this.screen.game.game.activeLevels.size() > 0) 
                    showInventory(this.screen.game.selectedSprite);
                else 
                    showInventory(null);
                break;
            case 5:
                showGroundItems(this.screen.game);
                break;
        }

        // Row area height: for example, a background 300 pixels high gives 300 - 25 - 68 = 207.
        // Without a background image, the screen height is used instead.
        this.panelHeight = this.screen.backgroundImage != null
                ? this.screen.backgroundImage.getHeight() - TOP_MARGIN - HEADER_HEIGHT
                : BattleView.screenHeight - TOP_MARGIN - HEADER_HEIGHT;
        this.endIndex = this.rowCount;
        // Integer division: panelHeight 207 with rowHeight 16 fits 12 whole rows per page.
        this.rowsPerPage = this.panelHeight / this.rowHeight;
        this.redraw = true;
        // Clamps endIndex, set to rowCount just above, down to one page and sets the scroll flags.
        updateScrollState();
    }

    private void showInventory(Unit sprite) {
        this.title = Main.identity("清单"); // inventory
        if (sprite != null && sprite.pieces.size() > 0) {
            // Set before showSkill runs because showSkill appends pageSuffix to the title; piece
            // index 0 of 3 gives " (1/3)".
            this.pageSuffix = " (" + (sprite.pieceIndex + 1) + "/" + sprite.pieces.size() + ")";
        }
        if (sprite != null && sprite.pieces.size() != 0) {
            MapObject item = (MapObject) sprite.pieces.elementAt(sprite.pieceIndex);
            showSkill(item);
            this.hasPrev = this.screen.game.game.currentLevel.pieceIndex > 0;
            this.hasNext = this.screen.game.game.currentLevel.pieceIndex < this.screen.game.game.currentLevel.pieces.size() - 1;
        } else {
            // A two-slot table holds the single "nothing" row.
            rows = new String[2][2];
            addRow(Main.identity("什么也没有"), ""); // nothing
        }
    }

    private void showGroundItems(MenuScreen screen) {
        this.title = Main.identity("地面物品"); // ground items
        if (screen.targetObject == null) {
            rows = new String[2][2];
            addRow(Main.identity("什么也没有"), ""); // nothing
            return;
        }
        if (screen.history.size() > 0) {
            // maxSlots serves as the 0-based position within history, both for the "(n/total)"
            // suffix and for the prev/next flags below.
            this.pageSuffix = " (" + (screen.maxSlots + 1) + "/" + screen.history.size() + ")";
        }
        showSkill(screen.targetObject);
        this.hasPrev = screen.maxSlots > 0;
        this.hasNext = screen.maxSlots < screen.history.size() - 1;
    }

    private void showQuest(Unit sprite) {
        this.title = Main.identity("重要任务"); // quest
        if (sprite == null) {
            rows = new String[2][2];
            addRow(Main.identity("什么也没有"), ""); // nothing
            return;
        }
        // Once a unit is present, its item name replaces the generic heading.
        this.title = Main.getItemName(sprite.value);
        // Enables the red markers that paint draws beside the first two stat rows.
        if (sprite.age < sprite.getLevel()) {
            this.showLevelUp = true;
        } else {
            this.showLevelUp = false;
        }
        // Seven slots for the six stat rows that follow.
        rows = new String[7][2];
        addRow(Main.identity("力量"), sprite.vitality + ""); // strength
        addRow(Main.identity("敏捷"), sprite.moveRange + ""); // agility
        addRow(Main.identity("生命"), sprite.health + "/" + sprite.maxHealth); // life
        addRow(Main.identity("行动点数"), sprite.actionPoints + "/" + sprite.maxActionPoints); // action points
        addRow(Main.identity("经验"), sprite.experience + ""); // experience
        addRow(Main.identity("射程"), sprite.attackRange + ""); // range
        // Prev/next indicators follow spriteIndex within activeLevels.
        this.hasPrev = this.screen.game.spriteIndex > 0;
        this.hasNext = this.screen.game.spriteIndex < this.screen.game.game.activeLevels.size() - 1;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, BattleView.screenWidth, BattleView.screenHeight);
        // Anchor 20 is TOP|LEFT in MIDP Graphics, so the image's corner sits at the centring
        // offsets.
        g.drawImage(this.screen.backgroundImage, this.offsetX, this.offsetY, 20);

        if (this.screen.game.game.activeLevels.size() > 0 && this.screen.game.action == 3) {
            // Face cell equals currentLevel.count, except that counts above 3 use cell 1.
            int faceIndex = this.screen.game.game.currentLevel.count > 3
                    ? 1
                    : this.screen.game.game.currentLevel.count;
            // Anchor 3 is HCENTER|VCENTER; the window image is drawn on top of the face.
            this.screen.faceSprites.drawCell(g, faceIndex, BattleView.screenWidth / 2, 0x19 + this.offsetY, 3);
            g.drawImage(this.screen.windowImage, BattleView.screenWidth / 2, 0x19 + this.offsetY, 3);
        } else if (this.icon != null) {
            this.icon.drawCell(g, this.spriteFrame, BattleView.screenWidth >> 1, this.offsetY + TOP_MARGIN, 3);
            g.drawImage(this.screen.windowImage, BattleView.screenWidth >> 1, this.offsetY + TOP_MARGIN, 3);
        }

        int startY = HEADER_HEIGHT;
        if (this.title != null) {
            g.setColor(0xcccccc);
            // Titles of 15 or more characters switch to the small-size bold font so they fit.
            if (this.title.length() < 15) {
                g.setFont(this.smallTitleFont);
            } else {
                g.setFont(this.largeTitleFont);
            }
            // Anchor 17 is TOP|HCENTER, placing the title's top centre at the given point.
            g.drawString(this.title, this.offsetX + (BattleView.screenWidth >> 1), this.offsetY + TITLE_BASELINE, 17);
        }

        g.setFont(this.font);
        
        // Centres the visible rows vertically: panelHeight 207 with 6 visible rows of 16 leaves
        // (207 - 96) / 2 = 55, so the first row starts at 68 + offsetY + 55.
        int drawY = startY
                + (this.offsetY + (this.panelHeight - (this.endIndex - this.scrollIndex) * this.rowHeight) / 2);

        for (int i = this.scrollIndex; i < this.endIndex; i++) {
            if (rows[i][0] != null) {
                g.setColor(0xffff00);
                g.drawString(rows[i][0], this.offsetX + MARGIN, drawY, 20);
            }

            if (rows[i][1] != null) {
                g.setColor(0xffffff);
                // Anchor 24 is TOP|RIGHT, so values are right-aligned 20 pixels in from the
                // mirrored right edge.
                g.drawString(rows[i][1], BattleView.screenWidth - 20 - this.offsetX, drawY, 24);
            }

            drawY += this.rowHeight;
        }

        // Uses the same centring gap as the row loop so the markers line up with the first two
        // rows. When scrolled by one, only the row still on screen gets a marker.
        if (this.showLevelUp) {
            g.setColor(0xff3300);
            int gap = (this.panelHeight - (this.endIndex - this.scrollIndex) * this.rowHeight) / 2;
            if (this.scrollIndex == 0) {
                this.screen.iconSprites.drawCell(g, 4, 
                		BattleView.screenWidth - 17 - this.offsetX,
                        this.offsetY + HEADER_HEIGHT + 5 + gap, 3);
                g.drawString("1", BattleView.screenWidth - 13 - this.offsetX, 
                		this.offsetY + HEADER_HEIGHT + gap, 20);
                this.screen.iconSprites.drawCell(g, 4,
                		BattleView.screenWidth - 17 - this.offsetX,
                        this.offsetY + HEADER_HEIGHT + 5 + this.rowHeight + gap, 3);
                g.drawString("3", BattleView.screenWidth - 13 - this.offsetX, 
                		this.offsetY + HEADER_HEIGHT + this.rowHeight + gap, 20);
            } else if (this.scrollIndex == 1) {
                this.screen.iconSprites.drawCell(g, 4,
                		BattleView.screenWidth - 20 - this.offsetX,
                        this.offsetY + HEADER_HEIGHT + 5 + gap, 3);
                g.drawString("3", BattleView.screenWidth - 13 - this.offsetX,
                		this.offsetY + HEADER_HEIGHT + gap, 20);
            }
        }

        // An up arrow appears only once the list is scrolled.
        if (this.scrollIndex > 0) {
            this.screen.iconSprites.drawCell(g, 4, this.offsetX + 13,
                    73 + this.offsetY, 3);
        }

        // A down arrow appears while rows exist beyond the visible window.
        if (this.endIndex < this.rowCount) {
            this.screen.iconSprites.drawCell(g, 5, this.offsetX + 13,
                    BattleView.screenHeight - FOOTER_HEIGHT - 5 - this.offsetY, 3);
        }

        // Cells 0 and 1 are drawn when a previous or next entry exists; otherwise cells 2 and 3
        // are used.
        this.screen.iconSprites.drawCell(g, this.hasPrev ? 0 : 2, this.offsetX + 17,
                TOP_MARGIN + this.offsetY, 3);
        this.screen.iconSprites.drawCell(g, this.hasNext ? 1 : 3,
        		BattleView.screenWidth - 18 - this.offsetX, TOP_MARGIN + this.offsetY, 3);
        this.screen.drawPlayerLabel(g, false, 15 + this.offsetX,
                8 + this.offsetY, 12 + this.offsetX);

        // The help box stays up for 5000 ms after Board.startTime, after which the flag is cleared
        // so later paints skip it.
        if (Board.hintShown) {
            if (Board.startTime + 5000L > System.currentTimeMillis()) {
                this.screen.drawHelpBox(g);
            } else {
                Board.hintShown = false;
            }
        }
    }

    /**
     * Fills title, icon and rows from a map object according to its type. Type 2 lists help text
     * lines, and type 4 lists hit rate, range, action cost and damage. Any other type sets only
     * the title, leaving rowCount 0.
     */
    private void showSkill(MapObject item) {
        this.title = Main.getItemName(item.value);
        String[] helpRows;
        if (item.type == 2) {
            this.icon = this.screen.itemSprites[0];
            this.spriteFrame = item.count;
            helpRows = Main.getHelpText(item.delay);
            // One spare slot so addRow accepts every help line.
            rows = new String[helpRows.length + 1][2];

            for (int i = 0; i < helpRows.length; i++) {
                addRow(helpRows[i], "");
            }

            if (item.index == 1) {
                // Damage is scaled by savedSlot: 0 keeps 100%, 1 gives 175% and any other value
                // 300%. For example, damage 40 in slot 1 gives 40 * 175 / 100 = 70, and the label
                // is added to both the title and the last help line.
                int difficultyBonus = MenuScreen.savedSlot == 0
                        ? 100
                        : (MenuScreen.savedSlot == 1 ? 175 : 300);
                String skillLabel = " " + (item.damage * difficultyBonus / 100) + "单位"; // units
                this.title = this.title + skillLabel;
                String[] lastRow = rows[helpRows.length - 1];
                lastRow[0] = lastRow[0] + skillLabel;
            }
        } else if (item.type == 4) {
            this.icon = this.screen.itemSprites[2];
            // Type 4 frames are 1-based in count, hence the minus one.
            this.spriteFrame = item.count - 1;
            this.title = "" + Main.getItemName(item.delay);
            rows = new String[5][2];
            addRow(Main.identity("命中率"), item.speed + "%"); // hit rate
            addRow(Main.identity("射程"), item.range + ""); // range
            addRow(Main.identity("行动点数"), item.actionCost + ""); // action points
            addRow(Main.identity("伤害"), item.damage + ""); // damage
        }

        // Appended last so the page counter follows any damage label.
        if (this.pageSuffix != null) {
            this.title = this.title + this.pageSuffix;
        }
    }

    /**
     * Steps back one row when not already at the top; the state refresh and redraw happen either
     * way.
     */
    public void scrollUp() {
        if (this.scrollIndex > 0) {
            this.scrollIndex--;
            Main.playSound("PointerMove.midi", 1, false);
        }
        updateScrollState();
        this.redraw = true;
    }

    /**
     * Recomputes the flags and the exclusive end of the visible window after any scroll change.
     */
    public void updateScrollState() {
        if (this.scrollIndex == 0) {
            this.canScrollUp = false;
        } else {
            this.canScrollUp = true;
        }

        if (remainingHeight() > this.panelHeight) {
            this.overflow = true;
        } else {
            this.overflow = false;
        }

        // endIndex is the smaller of scrollIndex + rowsPerPage and rowCount: scrollIndex 2, 12
        // rows per page and 6 rows give 6.
        if (this.scrollIndex + this.rowsPerPage > this.rowCount) {
            this.endIndex = this.rowCount;
        } else {
            this.endIndex = this.scrollIndex + this.rowsPerPage;
        }
    }
}
