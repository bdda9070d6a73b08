/*
 * Stand-in for Nokia UI's DirectGraphics, which no registry serves. drawImage takes Nokia's
 * manipulation values (0x2000 flip horizontal, 0x4000 flip vertical, 90/180/270 degrees of
 * counter-clockwise rotation, combined; the flip reflects the rotated image) and draws the whole
 * image with MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int rotation = manipulation & 0x1FF;
        boolean mirror = (manipulation & 0x2000) != 0;
        if ((manipulation & 0x4000) != 0) {
            // A vertical flip is a horizontal flip of the image turned by 180 degrees.
            mirror = !mirror;
            rotation += 180;
        }
        int transform;
        switch (rotation % 360) {
        case 90:
            transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            break;
        default:
            transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
