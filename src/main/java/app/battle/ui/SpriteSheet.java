/*
 * Cuts one image into a grid of equal frames and draws a single frame by clipping to its rectangle
 * and shifting the whole image underneath. The constructor loads the image and derives frame
 * sizes. drawFrame positions and clips by MIDP anchor bits, and drawCell maps one index onto a
 * single-row or single-column sheet. ensureImage reloads the image from its path if it has been
 * cleared.
 */
package app.battle.ui;

import Main.Main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public Image image;
	public int frameHeight;
	private String path;
	 public int columns;
    public int rows;
    public int frameWidth = 0;

    public SpriteSheet(String path, int columns, int rows) throws IOException {
        this.frameHeight = 0;
        this.columns = columns;
        this.rows = rows;
        this.path = path;
        this.image = Main.loadImage(this.path);
        // A count of 0 means the image is one frame wide (or high), so the frame takes the full
        // dimension.
        if (columns != 0) {
            this.frameWidth = this.image.getWidth() / this.columns;
        } else {
            this.frameWidth = this.image.getWidth();
        }

        if (rows != 0) {
            this.frameHeight = this.image.getHeight() / this.rows;
        } else {
            this.frameHeight = this.image.getHeight();
        }
    }

    /**
     * Offsets the image so frame (frameX, frameY) lands at (x, y), then clips drawing to that one
     * frame's rectangle.
     */
    public void drawFrame(Graphics graphics, int frameX, int frameY, int x, int y, int anchor) {
        int viewportX = x - this.frameWidth * frameX;
        int viewportY = y - this.frameHeight * frameY;
        int clipX = 0;
        int clipY = 0;
        // MIDP anchor bits: LEFT 4, HCENTER 1, RIGHT 8, TOP 16, VCENTER 2, BOTTOM 32. Centre and
        // right/bottom anchors move both the clip and the image back by half or all of the frame.
        if ((anchor & 4) == 4) {
            clipX = x;
        } else if ((anchor & 1) == 1) {
            clipX = x - this.frameWidth / 2;
            viewportX -= this.frameWidth / 2;
        } else if ((anchor & 8) == 8) {
            clipX = x - this.frameWidth;
            viewportX -= this.frameWidth;
        }

        if ((anchor & 16) == 16) {
            clipY = y;
        } else if ((anchor & 2) == 2) {
            clipY = y - this.frameHeight / 2;
            viewportY -= this.frameHeight / 2;
        } else if ((anchor & 32) == 32) {
            clipY = y - this.frameHeight;
            viewportY -= this.frameHeight;
        }

        int clipWidth = this.frameWidth;
        int clipHeight = this.frameHeight;
        // A clip starting off-screen is shortened by the overhang: frameWidth 32 at clipX -10
        // becomes width 22 at 0.
        if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
        }

        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }

        if (clipX >= BattleView.screenWidth) {
            clipX = BattleView.screenWidth - 1;
        }

        if (clipY >= BattleView.screenHeight) {
            clipY = BattleView.screenHeight - 1;
        }

        // Keeps the clip inside one pixel short of the screen's right and bottom edges.
        if (clipX + clipWidth >= BattleView.screenWidth) {
            clipWidth = (short) (BattleView.screenWidth - 1 - clipX);
        }

        if (clipY + clipHeight >= BattleView.screenHeight) {
            clipHeight = (short) (BattleView.screenHeight - 1 - clipY);
        }

        // A frame that is entirely off-screen leaves width or height at zero or less and is
        // skipped.
        if (clipWidth > 0 && clipHeight > 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            this.ensureImage();
            if (this.image != null) {
                graphics.drawImage(this.image, viewportX, viewportY, 20);
            }

            // Restores a full-screen clip so later drawing on the same Graphics is not cut off.
            graphics.setClip(0, 0, BattleView.screenWidth, BattleView.screenHeight);
        }
    }

    /**
     * The index selects a column when rows is 0 and a row when columns is 0; a sheet with both
     * counts set draws nothing here.
     */
    public void drawCell(Graphics graphics, int cellIndex, int x, int y, int anchor) {
        if (this.rows == 0) {
            this.drawFrame(graphics, cellIndex, 0, x, y, anchor);
        } else if (this.columns == 0) {
            this.drawFrame(graphics, 0, cellIndex, x, y, anchor);
        }
    }

    /**
     * Reloads lazily so the image can be released and fetched again on the next draw.
     */
    public void ensureImage() {
        if (this.image == null) {
            this.image = Main.loadImage(this.path);
        }
    }
}
