/*
 * Static helper toolkit: fixed-point sine and cosine from a resource table, integer geometry and
 * hit tests, drawing on the shared canvas graphics, a minute/second timer, text layout with paged
 * and scrolling display in two slots, a bar-wipe screen transition, and loading of images, text
 * and animation sets from jar resources. Nearly all state sits in static fields shared by these
 * methods, and screenDims entries 4 and 5 serve as the full-screen clip size that drawing methods
 * restore when they finish. loadSinTable must run before sin or cos, canvas and font must be set
 * before drawing, a slot must be laid out before it is drawn, and startWipe must precede drawWipe.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {

    String getAppProperty2(String name) {
        // Looks the property up on the running MIDlet instance held in GMIDlet.instance.
        return GMIDlet.instance.getAppProperty(name);
    }

    static DataInputStream openResource(String path) {
        // The String literal's class only gives access to Class.getResourceAsStream; the path
        // starts with a slash, so it resolves from the root of the application's resources.
        InputStream stream = "a".getClass().getResourceAsStream(path);
        return new DataInputStream(stream);
    }

    // Sine values for 0..90 degrees, scaled by 65536.
    public static void loadSinTable() {
        try {
            DataInputStream input = openResource("/res/date/jm.dat");
            for (int i = 0; i < 90; i++) {
                // readShort is signed, so the mask reads each entry as unsigned 16 bits; values
                // near 65536 (about 65526 for 89 degrees) would otherwise come out negative.
                sinTable[i] = input.readShort() & 0xFFFF;
            }
            // The value for 90 degrees does not fit in 16 bits, so it is set here instead of being
            // read; if the read fails midway, the remaining entries stay zero.
            sinTable[90] = 65536;
            input.close();
            input = null;
        } catch (IOException ex) {
        }
    }

    /**
     * Result is scaled by 65536 and is found by folding the angle into 0..90: 150 reads
     * sinTable[30], 200 gives -sinTable[20] and 300 gives -sinTable[60].
     */
    public static final int sin(int angle) {
        if (angle < 0) {
            // Enough full turns are added to make it positive: -450 gains two and becomes 270.
            angle += Math.abs(angle / 360 - 1) * 360;
        }
        // After the adjustment above, any input ends up in 0..359 here, so every value falls into
        // one of the four ranges below.
        angle %= 360;
        if (angle >= 0 && angle <= 90) { return sinTable[angle]; }
        if (angle > 90 && angle < 180) { return sinTable[180 - angle]; }
        if (angle >= 180 && angle < 270) { return -sinTable[angle - 180]; }
        if (angle >= 270 && angle <= 360) { return -sinTable[360 - angle]; }
        return 0;
    }

    /**
     * Uses cos(a) = sin(90 - a) on the same table: 0 reads sinTable[90] = 65536, 120 gives
     * -sinTable[30] and 300 gives sinTable[30].
     */
    public static final int cos(int angle) {
        if (angle < 0) {
            angle += Math.abs(angle / 360 - 1) * 360;
        }
        angle %= 360;
        if (angle >= 0 && angle <= 90) { return sinTable[90 - angle]; }
        if (angle > 90 && angle < 180) { return -sinTable[90 - (180 - angle)]; }
        if (angle >= 180 && angle < 270) { return -sinTable[90 - (angle - 180)]; }
        if (angle >= 270 && angle <= 360) { return sinTable[90 - (360 - angle)]; }
        return 0;
    }

    public static final int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static final int min(int a, int b) {
        return a > b ? b : a;
    }

    // Integer approximation of the vector length without a square root.
    public static final int approxDistance(int x, int y) {
        x = abs(x);
        y = abs(y);
        int smaller = min(x, y);
        // Works out to max + 5/16 of min: for (30, 40) it gives 70 - 15 - 7 + 1 = 49 against a
        // true 50; for (3, 4) the shifts round down to 7 - 1 = 6.
        return x + y - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    /**
     * Sets stepX and stepY to a per-call move toward (x2, y2) in 8-bit fixed point (units of
     * 1/256), stores the deltas and the approximate length in shared fields, and returns that
     * length.
     */
    static int computeStep(int x1, int y1, int x2, int y2, int speed) {
        stepX = 0;
        stepY = 0;
        // The sign of speed is dropped, so a negative speed still moves toward the target.
        int absSpeed = Math.abs(speed);
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        lineLength = approxDistance(deltaX, deltaY);
        // A zero length leaves both steps at 0, which avoids dividing by zero below.
        if (lineLength != 0) {
            if (lineLength < absSpeed) {
                // When the target is closer than one step, the step is the whole remaining delta,
                // so the mover lands on the target without overshooting.
                stepX = deltaX << 8;
                stepY = deltaY << 8;
            } else {
                // Example: (0,0) to (30,40) at speed 7 gives length 49, stepX = 30 * 1792 / 49 =
                // 1097 and stepY = 1462, about 4.3 and 5.7 pixels, so roughly 7 pixels in total.
                stepX = (deltaX) * (absSpeed << 8) / lineLength;
                stepY = (deltaY) * (absSpeed << 8) / lineLength;
            }
        }
        return lineLength;
    }

    static int positiveMod(int x, int mod) {
        int r = x % mod;
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up: -7 mod 5
        // gives -2 and then 3.
        return r >= 0 ? r : r + mod;
    }

    static int floorDiv(int x, int y) {
        if (x >= 0) { return x / y; }
        // Division truncates toward zero, so a negative dividend with a remainder is taken one
        // lower: -7 / 2 gives -4, while -6 / 2 stays -3.
        return x % y < 0 ? (x / y) - 1 : x / y;
    }

    static int randomBelow(int max) {
        // The shift pair clears the sign bit, so the value is non-negative and the result falls in
        // 0..max-1; random must already be set, and max must be positive.
        return (random.nextInt() << 1 >>> 1) % max;
    }

    static int randomSigned(int half) {
        // The remainder keeps the sign of the random value, so results run from -(half-1) to
        // half-1.
        return random.nextInt() % half;
    }

    static int randomBetween(int min, int max) {
        // Returns min when the range is empty or reversed; otherwise the result is at least min
        // and below max.
        if (min >= max) { return min; }
        return min + randomBelow(max - min);
    }

    static boolean isInsideCentered(int px, int py, int cx, int cy, int w, int h) {
        // The integer half-size truncates, so with w = 5 the box starts at cx - 2.
        return isInsideRect(px, py, cx - w / 2, cy - h / 2, w, h);
    }

    static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        // A zero or negative size never contains a point.
        if (w <= 0 || h <= 0) { return false; }
        // Both edges count as inside, so x = 10 with w = 5 accepts px from 10 to 15.
        if (px >= x && px <= x + w && py >= y && py <= y + h) { return true; }
        return false;
    }

    static boolean rectsOverlapCentered(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return rectsOverlap(x1 - w1 / 2, y1 - h1 / 2, w1, h1, x2 - w2 / 2, y2 - h2 / 2, w2, h2);
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so boxes that only touch (one ending at 10, the other starting at
        // 10) count as overlapping.
        return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1;
    }

    public static boolean circlesOverlap(int cx1, int cy1, int r1, int cx2, int cy2, int r2) {
        // Compares the squared centre distance with the squared radius sum, which avoids a square
        // root; circles that touch count as overlapping.
        return (cx1 - cx2) * (cx1 - cx2) + (cy1 - cy2) * (cy1 - cy2) <= (r1 + r2) * (r1 + r2);
    }

    private static int dot(int x1, int y1, int x2, int y2) {
        return x1 * x2 + y1 * y2;
    }

    private static int cross(int x1, int y1, int x2, int y2) {
        // Z component of the 2D cross product; its sign tells which side of the first vector the
        // second lies on.
        return x1 * y2 - y1 * x2;
    }

    public static boolean segmentsIntersect(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y) {
        // Compares the sides of p3-p4 that p1 and p2 fall on; a negative product means both lie on
        // the same side, so the segments cannot cross. For (0,0)-(10,10) against (0,10)-(10,0),
        // both factors are 100, so the test passes.
        if (cross((p1x - p3x), (p1y - p3y), (p4x - p3x), (p4y - p3y)) * cross((p4x - p3x), (p4y - p3y), (p2x - p3x), (p2y - p3y)) < 0) { return false; }
        if (cross((p3x - p1x), (p3y - p1y), (p2x - p1x), (p2y - p1y)) * cross((p2x - p1x), (p2y - p1y), (p4x - p1x), (p4y - p1y)) < 0) { return false; }
        // A zero product passes both tests, so an endpoint lying on the other segment counts as
        // intersecting.
        return true;
    }

    public static boolean pointOnSegment(int px, int py, int x1, int y1, int x2, int y2) {
        // A zero cross product of (p1 - p) and (p - p2) means the three points are collinear; the
        // box tests below then keep p between the ends, so (5,5) lies on (0,0)-(10,10).
        int crossValue = cross(x1 - px, y1 - py, px - x2, py - y2);
        if (px >= Math.min(x1, x2) && px <= Math.max(x1, x2)) { if (py >= Math.min(y1, y2) && py <= Math.max(y1, y2)) { if (crossValue == 0) { return true; } } }
        return false;
    }

    public static int lineYAtX(int x1, int y1, int x2, int y2, int x) {
        // Interpolates y1 + (x - x1)(y2 - y1)/(x2 - x1) over a common denominator so there is only
        // one truncating division: (0,0)-(10,5) at x = 4 gives 20 / 10 = 2. x1 must differ from
        // x2.
        return ((x - x1) * (y2 - y1) + y1 * (x2 - x1)) / (x2 - x1);
    }

    public static int lineXAtY(int x1, int y1, int x2, int y2, int y) {
        // Mirror of lineYAtX with the axes swapped; y1 must differ from y2.
        return ((y - y1) * (x2 - x1) + x1 * (y2 - y1)) / (y2 - y1);
    }

    public static boolean rectIntersectsLine(int lx1, int ly1, int lx2, int ly2, int x, int y, int w, int h) {
        // Rejects early when both endpoints lie beyond the same edge of the rectangle.
        if ((lx1 < x && lx2 < x) || (lx1 > x + w && lx2 > x + w) || (ly1 < y && ly2 < y) || (ly1 > y + h && ly2 > y + h)) { return false; }
        // A horizontal or vertical segment that survived the check above must cross the rectangle;
        // handling it here also keeps lineYAtX from dividing by zero.
        if (lx1 == lx2 || ly1 == ly2) { return true; }
        // Orders the endpoints by x so that the line is evaluated from its left end.
        int minX = Math.min(lx1, lx2);
        int sy = minX == lx1 ? ly1 : ly2;
        int ex = minX == lx1 ? lx2 : lx1;
        int ey = minX == lx1 ? ly2 : ly1;
        int leftY = lineYAtX(minX, sy, ex, ey, x);
        int rightY = lineYAtX(minX, sy, ex, ey, x + w);
        // Reduces to the line's y range between the left and right edges overlapping y..y+h.
        // Example: (0,0)-(10,10) against x 2, y 6, w 2, h 2 gives y values 2 and 4, which stay
        // above the top at 6, so the result is false.
        return (y >= leftY || y >= rightY || y + h >= leftY || y + h >= rightY) && (y <= leftY || y <= rightY || y + h <= leftY || y + h <= rightY);
    }

    static void computeAxisCrossing(int dir, int x1, int y1, int x2, int y2) {
        // Directions 0 and 2 pick the backward pairing of slopes; every other value picks the
        // forward one.
        if (dir == 0 || dir == 2) { computeAxisCrossingBackward(x1, y1, x2, y2); } else { computeAxisCrossingForward(x1, y1, x2, y2); }
    }

    /**
     * Writes the crossing of the line of slope -1/2 through point 1 with the line of slope +1/2
     * through point 2 into resultX and resultY: (0,0) and (8,0) give (4,-2). Odd sums truncate.
     */
    static void computeAxisCrossingForward(int x1, int y1, int x2, int y2) {
        resultX = (y1 * 2 + x1 - y2 * 2 + x2) / 2;
        resultY = (-resultX + 2 * y1 + x1) / 2;
    }

    /**
     * Same as the forward version with the slopes swapped: +1/2 through point 1 and -1/2 through
     * point 2.
     */
    static void computeAxisCrossingBackward(int x1, int y1, int x2, int y2) {
        resultX = (-2 * y1 + x1 + y2 * 2 + x2) / 2;
        resultY = (resultX + 2 * y1 - x1) / 2;
    }

    static void fillCircle(int x, int y, int w, int h, int color) {
        canvas.gfx.setColor(color);
        // x and y are the centre; the bounding box starts half a width and half a height before
        // them.
        canvas.gfx.fillArc(x - (w >> 1), y - (h >> 1), w, h, 0, 360);
    }

    static void fillArrow(int x, int y, int color, int direction) {
        canvas.gfx.setColor(color);
        // Direction 0 points up, 1 right, 2 down and 3 left; the tip sits 5 pixels from (x, y) and
        // the base is 6 pixels wide. Any other value draws nothing.
        switch (direction) {
        case 0:
            canvas.gfx.fillTriangle(x, y - 5, x - 3, y, x + 3, y);
            break;
        case 1:
            canvas.gfx.fillTriangle(x + 5, y, x, y - 3, x, y + 3);
            break;
        case 2:
            canvas.gfx.fillTriangle(x, y + 5, x - 3, y, x + 3, y);
            break;
        case 3:
            canvas.gfx.fillTriangle(x - 5, y, x, y - 3, x, y + 3);
            break;
        }
    }

    static void fillClippedRect(int x, int y, int w, int h, int color) {
        // Resets the clip to the full screen first, so an earlier clip cannot cut the fill; the
        // full clip stays in place afterwards.
        canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
        canvas.gfx.setColor(color);
        canvas.gfx.fillRect(x, y, w, h);
    }

    static void drawRectOutline(int x, int y, int w, int h, int color) {
        canvas.gfx.setColor(color);
        canvas.gfx.drawRect(x, y, w, h);
    }

    static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        // The font is set on each call because g can be any Graphics, not only the canvas one.
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    static void drawLine(int x1, int y1, int x2, int y2, int color) {
        canvas.gfx.setColor(color);
        canvas.gfx.drawLine(x1, y1, x2, y2);
    }

    static void drawOutlinedTextWithOffset(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor, int offset) {
        drawOutlinedText(g, text, x, y, anchor, fillColor, outlineColor);
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        // Draws the eight one-pixel neighbours in the outline colour before the fill text;
        // reversing the order would let the outline cover the fill.
        g.setColor(outlineColor);
        g.setFont(font);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    static void layoutPanelButtons(int panel, int slot) {
        // Slot 2 puts the panel 3 pixels from the left edge and 2 pixels above the bottom, and
        // slot 3 aligns its right edge 3 pixels from the right; other slots leave the panel where
        // it is. pushW and pushH serve as its size.
        switch (panel) {
        case 0:
            switch (slot) {
            case 2:
                panelOne.setPosition(3, screenDims[5] - panelOne.pushH - 2);
                break;
            case 3:
                panelOne.setPosition(screenDims[4] - 3 - panelOne.pushW, screenDims[5] - panelOne.pushH - 2);
                break;
            }
            break;
        case 1:
            switch (slot) {
            case 2:
                panelTwo.setPosition(3, screenDims[5] - panelTwo.pushH - 2);
                break;
            case 3:
                panelTwo.setPosition(screenDims[4] - 3 - panelTwo.pushW, screenDims[5] - panelTwo.pushH - 2);
                break;
            }
            break;
        case 2:
            switch (slot) {
            case 2:
                panelThree.setPosition(3, screenDims[5] - panelThree.pushH - 2);
                break;
            case 3:
                panelThree.setPosition(screenDims[4] - 3 - panelThree.pushW, screenDims[5] - panelThree.pushH - 2);
                break;
            }
            break;
        }
    }

    static void layoutAndUpdatePanel(int panel, int slot) {
        // The panel is drawn even for slots that do not move it.
        layoutPanelButtons(panel, slot);
        switch (panel) {
        case 0:
            panelOne.draw();
            break;
        case 1:
            panelTwo.draw();
            break;
        case 2:
            panelThree.draw();
            break;
        }
    }

    static void setPanelContent(int panel, int animation, int x) {
        switch (panel) {
        case 0:
            // The two ints go straight to setPosition as its first and second coordinates,
            // whatever the parameter names suggest.
            panelOne.setPosition(animation, x);
            panelOne.draw();
            break;
        case 1:
            panelTwo.setPosition(animation, x);
            panelTwo.draw();
            break;
        case 2:
            panelThree.setPosition(animation, x);
            panelThree.draw();
            break;
        }
    }

    static void drawInfoPanel(int animation, int x, int y, int anchor) {
        // The animation is set before the anchor offsets read pushW and pushH.
        infoPanel.setAnimation(animation);
        // Anchor 0 places the top-left corner at (x, y), 1 puts the right edge at x, 2 puts the
        // bottom at y, and 3 puts the bottom-right corner at (x, y).
        switch (anchor) {
        case 0:
            infoPanel.setPosition(x, y);
            break;
        case 1:
            infoPanel.setPosition(x - infoPanel.pushW, y);
            break;
        case 2:
            infoPanel.setPosition(x, y - infoPanel.pushH);
            break;
        case 3:
            infoPanel.setPosition(x - infoPanel.pushW, y - infoPanel.pushH);
            break;
        }
        infoPanel.draw();
    }

    static void resetTimer() {
        seconds = 0;
        minutes = 0;
        frames = 0;
        elapsedTime = 0;
    }

    /**
     * The first argument becomes minutes and the second seconds; the frame count and elapsed time
     * restart at zero.
     */
    static void startTimer(int value, int frame) {
        minutes = value;
        seconds = frame;
        frames = 0;
        elapsedTime = 0;
    }

    static void tickTimer(boolean countdown) {
        if (countdown) {
            // Borrows a minute when seconds reach zero: 1:00 becomes 0:60 and is then decremented
            // to 0:59. At 0:00 the clock stays at zero.
            if (seconds == 0 && minutes > 0) {
                seconds = 60;
                minutes = Math.max(0, minutes - 1);
            }
            seconds = Math.max(0, seconds - 1);
        } else {
            // Counting up, 0:59 reaches 60 and rolls over to 1:00.
            seconds = Math.min(60, seconds + 1);
            if (seconds == 60) {
                seconds = 0;
                minutes++;
            }
        }
        // Counts every tick in both modes.
        frames++;
    }

    /**
     * Draws a number with one textPanel animation per digit, where animation i shows digit i.
     * Anchors 2 and 3 align the bottom and anchors 1 and 3 align the right. Returns the x after
     * the last digit for left anchors, or the left edge of the leftmost digit for right anchors.
     * The index parameter is not read.
     */
    static int drawNumber(int value, int minDigits, int startX, int startY, int anchor, int index) throws Exception {
        int digitCount = 0;
        int[] digits = null;
        int drawX = startX;
        textPanel.setAnimation(0);
        if (anchor == 2 || anchor == 3) {
            startY -= textPanel.pushH;
        }
        if (anchor == 1 || anchor == 3) {
            drawX -= textPanel.pushW;
        }
        // A negative minDigits takes the digit count from the decimal string; otherwise exactly
        // minDigits digits are drawn, padding with zeros (7 becomes 007) or dropping high digits
        // (1234 becomes 234).
        if (minDigits < 0) {
            int minLength = String.valueOf(value).length();
            digits = new int[minLength];
            digitCount = minLength;
        } else {
            digits = new int[minDigits];
            digitCount = minDigits;
        }
        for (int i = 0; i < digitCount; i++) {
            // Extracts the digits least significant first.
            digits[i] = value % 10;
            value /= 10;
        }
        switch (anchor) {
        case 0:
        case 2:
            // Left anchors draw from the most significant digit rightward: 42 with three digits at
            // x 10 and width 8 draws 0, 4 and 2 at 10, 18 and 26, then returns 34.
            for (int i = digitCount - 1; i >= 0; i--) {
                textPanel.setAnimation(digits[i]);
                textPanel.drawAt(drawX, startY);
                drawX += textPanel.pushW;
            }
            break;
        case 1:
        case 3:
            // Right anchors start one width left of startX and draw the least significant digit
            // first, moving left.
            for (int i = 0; i < digitCount; i++) {
                textPanel.setAnimation(digits[i]);
                textPanel.drawAt(drawX, startY);
                drawX -= textPanel.pushW;
            }
            // The loop ends one width past the leftmost digit, so this moves back onto that
            // digit's left edge.
            drawX += textPanel.pushW;
            break;
        }
        digits = null;
        return drawX;
    }

    static int drawScriptItem(int value, int startX, int startY, int anchor, int offset) throws Exception {
        int drawX = startX;
        // Only animations from 10 up to the set's count are drawn, which excludes the digit
        // frames; any other value draws nothing and returns startX.
        if (value > 9 && value < animSets[textPanel.animSet].animCount) {
            textPanel.setAnimation(value);
            if (anchor == 2 || anchor == 3) {
                startY -= textPanel.pushH;
            }
            if (anchor == 1 || anchor == 3) {
                drawX -= textPanel.pushW;
            }
            switch (anchor) {
            case 0:
            case 2:
                textPanel.setAnimation(value);
                textPanel.drawAt(drawX, startY);
                drawX += textPanel.pushW;
                break;
            case 1:
            case 3:
                textPanel.setAnimation(value);
                textPanel.drawAt(drawX, startY);
                // For right anchors, drawX already holds the item's left edge, which is what is
                // returned.
                break;
            }
        }
        return drawX;
    }

    public static void loadText() {
        try {
            DataInputStream input = openResource("/res/date/t.dat");
            // The resource holds a 16-bit character count followed by that many UTF-16 chars,
            // which replace the whole buffer.
            short length = input.readShort();
            loadedText.delete(0, loadedText.length());
            for (int i = 0; i < length; i++) {
                loadedText.append(input.readChar());
            }
            input.close();
            input = null;
        } catch (Exception ex) {
            // A failed read leaves whatever characters were appended before the error.
            System.out.println("Error! == LoadText");
        }
    }

    /**
     * stringIndexB holds start offsets with one extra end entry, so string i covers
     * stringDataB[index[i]] up to index[i+1]-1: with offsets {0, 3, 5}, string 1 is chars 3 and 4.
     * A negative index returns an empty string.
     */
    public static String getTextB(int index) {
        scratchBuffer.delete(0, scratchBuffer.length());
        if (index < 0) { return scratchBuffer.toString(); }
        for (int i = stringIndexB[index]; i < stringIndexB[index + 1]; i++) {
            scratchBuffer.append(stringDataB[i]);
        }
        return scratchBuffer.toString();
    }

    /**
     * Same layout as getTextB over the A tables; both share scratchBuffer, but each returns its
     * own String.
     */
    public static String getTextA(int index) {
        scratchBuffer.delete(0, scratchBuffer.length());
        if (index < 0) { return scratchBuffer.toString(); }
        for (int i = stringIndexA[index]; i < stringIndexA[index + 1]; i++) {
            scratchBuffer.append(stringDataA[i]);
        }
        return scratchBuffer.toString();
    }

    public static void setText(StringBuffer buffer, String value) {
        buffer.delete(0, buffer.length());
        buffer.append(value);
    }

    public static void resetSlot(int slot) {
        // Slot 1 uses buffer B and any other slot uses buffer A.
        if (slot == 1) {
            lineBufferB.delete(0, lineBufferB.length());
        } else {
            lineBufferA.delete(0, lineBufferA.length());
        }
        slotLines[slot] = null;
        // Clears the reveal counters, rectangle and page in slotState.
        for (int i = 0; i < slotSize; i++) {
            slotState[slot][i] = 0;
        }
        slotLineCount[slot] = 0;
        slotLinesPerPage[slot] = 0;
        slotCurrentLine[slot] = 0;
        canvas.clearInput();
    }

    private static void setSlotText(int slot, String value) {
        setText(slot == 0 ? lineBufferA : lineBufferB, value);
    }

    private static void setSlotRect(int slot, int x, int y, int w, int h) {
        slotState[slot][3] = x;
        slotState[slot][4] = y;
        slotState[slot][5] = w;
        slotState[slot][6] = h;
    }

    public static boolean nextPage(int slot) {
        // While the page is still revealing, the first call only finishes the reveal and returns
        // true without turning the page.
        if (!pageRevealed) {
            pageRevealed = true;
            return true;
        }
        // On the last page nothing changes and false is returned; otherwise the reveal restarts at
        // one line and one character.
        if (slotState[slot][7] < slotPageCount[slot] - 1) {
            slotState[slot][7]++;
            slotState[slot][1] = 1;
            slotState[slot][2] = 1;
            pageRevealed = false;
            return true;
        }
        return false;
    }

    public static boolean prevPage(int slot) {
        // Like nextPage, the first call during a reveal completes the page instead of moving back.
        if (!pageRevealed) {
            pageRevealed = true;
            return true;
        }
        if (slotState[slot][7] > 0) {
            slotState[slot][7] = slotState[slot][7] - 1;
            slotState[slot][1] = 1;
            slotState[slot][2] = 1;
            pageRevealed = false;
            return true;
        }
        return false;
    }

    public static void setPage(int slot, int page) {
        // Pages past the last are ignored; a valid page restarts the character reveal.
        if (page > slotPageCount[slot] - 1) { return; }
        slotState[slot][1] = 1;
        slotState[slot][2] = 1;
        slotState[slot][7] = page;
        pageRevealed = false;
    }

    public static boolean scrollDownLimited(int slot) {
        if (slotCurrentLine[slot] < slotLineCount[slot] - slotLinesPerPage[slot]) {
            slotCurrentLine[slot]++;
            return true;
        }
        return false;
    }

    public static boolean scrollDown(int slot) {
        // Can move the top line all the way to lineCount, which scrolls every line out;
        // stepScrollY depends on this limit to end its scroll.
        if (slotCurrentLine[slot] < slotLineCount[slot]) {
            slotCurrentLine[slot]++;
            return true;
        }
        return false;
    }

    public static boolean scrollUp(int slot) {
        if (slotCurrentLine[slot] > 0) {
            slotCurrentLine[slot]--;
            return true;
        }
        return false;
    }

    public static boolean setScroll(int slot, int line) {
        // Accepts 0 through lineCount inclusive, the same upper bound as scrollDown.
        if (line <= slotLineCount[slot] && line >= 0) {
            slotCurrentLine[slot] = line;
            return true;
        }
        return false;
    }

    private static boolean isPunctuation(char ch) {
        // Checks against a fixed set of ASCII and escaped wide punctuation characters; these never
        // start a line and may overhang a wrapped line.
        String value = String.valueOf(ch);
        return value.equals(".") || value.equals("\u3001") || value.equals(",") || value.equals("\u3002") || value.equals("!") || value.equals("\uFF01") || value.equals("\uFF0C") || value.equals("?") || value.equals("\uFF1F");
    }

    private static boolean isLineBreak(char ch) {
        // The caret marks a forced line break in message text.
        return String.valueOf(ch).equals("^");
    }

    private static boolean isSpaceMarker(char ch) {
        // The underscore marks an indent, used only at the start of a line.
        return String.valueOf(ch).equals("_");
    }

    // Splits the message into lines stored as triples: x position, first char index, last char index (-1 for an empty line).
    private static void layoutText(int slot, String message, int x, int y, int width, int height) {
        StringBuffer buffer = new StringBuffer();
        boolean startOfLine = true;
        int drawX = x;
        int lineStart = 0;
        int lineEnd = 0;
        setSlotText(slot, message);
        setSlotRect(slot, x, y, width, height);
        slotState[slot][0] = message.length();
        Vector lineIndices = new Vector();
        // Lines per page come from the integer division of height by the line height in
        // screenDims[7]; height must be at least one line, because slotPageCount divides by this
        // value.
        slotLinesPerPage[slot] = height / screenDims[7];
        for (int i = 0; i < slotState[slot][0]; i++) {
            char ch = message.charAt(i);
            if (startOfLine) {
                // A caret at the start of a line records an empty line with -1 indices, which
                // drawing skips while still advancing by one line height.
                if (isLineBreak(ch)) {
                    lineIndices.addElement(new Integer(drawX));
                    lineIndices.addElement(new Integer(-1));
                    lineIndices.addElement(new Integer(-1));
                } else if (isSpaceMarker(ch)) {
                    // Each leading underscore pushes this line's x right by screenDims[6] pixels.
                    drawX += screenDims[6];
                } else if (!isPunctuation(ch)) {
                    lineStart = i;
                    buffer.append(ch);
                    startOfLine = false;
                }
            } else if (isLineBreak(ch)) {
                lineEnd = i - 1;
                lineIndices.addElement(new Integer(drawX));
                lineIndices.addElement(new Integer(lineStart));
                lineIndices.addElement(new Integer(lineEnd));
                buffer.delete(0, buffer.length());
                drawX = x;
                startOfLine = true;
            } else {
                buffer.append(ch);
                // Once the text is wider than the space left, the line ends before the current
                // character, or on it when it is punctuation.
                if (font.stringWidth(buffer.toString()) > x + width - drawX) {
                    lineEnd = isPunctuation(ch) ? i : i - 1;
                    lineIndices.addElement(new Integer(drawX));
                    lineIndices.addElement(new Integer(lineStart));
                    lineIndices.addElement(new Integer(lineEnd));
                    buffer.delete(0, buffer.length());
                    drawX = x;
                    startOfLine = true;
                    // Stepping back re-reads the wrapped character, so it begins the next line: if
                    // "abcd" overflows at 'd', the line is "abc" and 'd' starts the next.
                    if (!isPunctuation(ch)) { i--; }
                }
            }
        }
        // Text after the last break or wrap becomes the final line.
        if (!startOfLine) {
            lineEnd = slotState[slot][0] - 1;
            lineIndices.addElement(new Integer(drawX));
            lineIndices.addElement(new Integer(lineStart));
            lineIndices.addElement(new Integer(lineEnd));
        }
        int lineCount = lineIndices.size();
        // Each line takes three entries, so the line count is the entry count divided by 3.
        slotLineCount[slot] = lineCount / 3;
        slotLines[slot] = new int[lineCount];
        for (int i = 0; i < lineCount; i++) {
            slotLines[slot][i] = ((Integer)lineIndices.elementAt(i)).intValue();
        }
        // Rounds the page count up: 10 lines at 4 per page gives 2 + 1 = 3 pages.
        slotPageCount[slot] = slotLineCount[slot] / slotLinesPerPage[slot] + (slotLineCount[slot] % slotLinesPerPage[slot] == 0 ? 0 : 1);
        lineIndices.removeAllElements();
        lineIndices = null;
    }

    public static void initText(int slot, String message, int x, int y, int width, int height) {
        layoutText(slot, message, x, y, width, height);
        // Starts a paged reveal on page 0 with one line and one character visible.
        slotState[slot][1] = 1;
        slotState[slot][2] = 1;
        slotState[slot][7] = 0;
        pageRevealed = false;
    }

    public static void initTextScrollable(int slot, String message, int x, int y, int width, int height, int scrollStartY) {
        layoutText(slot, message, x, y, width, height);
        // scrollY is the pixel y of the first visible line, which stepScrollY then moves up.
        scrollY = scrollStartY;
        slotCurrentLine[slot] = 0;
    }

    // With animate set, the current page is revealed one character per call until the page is complete.
    public static void drawTextSlot(int slot, int color, boolean animate) {
        StringBuffer buffer = slot == 0 ? lineBufferA : lineBufferB;
        canvas.gfx.setFont(font);
        canvas.gfx.setColor(color);
        int drawY = slotState[slot][4];
        // The page's lines run from firstLine up to, but not including, endLine, clamped to the
        // line count.
        int firstLine = Math.min(slotLineCount[slot], slotState[slot][7] * slotLinesPerPage[slot]);
        int endLine = Math.min(slotLineCount[slot], (slotState[slot][7] + 1) * slotLinesPerPage[slot]);
        // Once pageRevealed is set, the page is drawn in full at once.
        int lastLine = !pageRevealed && animate ? Math.min(endLine, firstLine + slotState[slot][1]) : endLine;
        canvas.gfx.setClip(slotState[slot][3], slotState[slot][4], slotState[slot][5], slotState[slot][6]);
        for (int i = firstLine; i < lastLine; i++) {
            scratchBuffer.delete(0, scratchBuffer.length());
            if (slotLines[slot][i * 3 + 1] >= 0) {
                int lineEnd = slotLines[slot][i * 3 + 2];
                int cappedEnd = !pageRevealed && animate ? Math.min(lineEnd, slotLines[slot][i * 3 + 1] + slotState[slot][2]) : lineEnd;
                // Lines above the one being revealed are shown in full.
                if (i < lastLine - 1) {
                    scratchBuffer.append(buffer.toString().substring(slotLines[slot][i * 3 + 1], lineEnd + 1));
                } else {
                    // For a line stored as chars 0 to 4, the first call shows chars 0 to 1 and
                    // each later call one more; after the call that shows all five, the counter
                    // passes 4 and the reveal moves to the next line.
                    scratchBuffer.append(buffer.toString().substring(slotLines[slot][i * 3 + 1], cappedEnd + 1));
                    if (!pageRevealed) {
                        slotState[slot][2]++;
                        // When the reveal passes the end of the line, it moves to the next line;
                        // after the page's last line, pageRevealed is set, which makes
                        // nextPage/prevPage accept the next call.
                        if (slotLines[slot][i * 3 + 1] + slotState[slot][2] > slotLines[slot][i * 3 + 2]) {
                            slotState[slot][1]++;
                            slotState[slot][2] = 1;
                            // With firstLine 0 and endLine 4, this fires when the line counter
                            // reaches 5, right after the fourth line has been shown in full.
                            if (firstLine + slotState[slot][1] > endLine) { pageRevealed = true; }
                        }
                    }
                }
                // Anchor 20 is Graphics TOP|LEFT; x comes from the line's stored position, so
                // indents are kept.
                canvas.gfx.drawString(scratchBuffer.toString(), slotLines[slot][i * 3], drawY, 20);
            } else if (i == lastLine - 1 && !pageRevealed) {
                // An empty line is revealed at once.
                slotState[slot][1]++;
                if (firstLine + slotState[slot][1] > endLine) { pageRevealed = true; }
            }
            // Every line, including an empty one, advances by one line height.
            drawY += screenDims[7];
        }
        // Restores the full-screen clip that the slot rectangle replaced.
        canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
    }

    public static void initTextAtTop(int slot, String message, int x, int y, int width, int height) {
        layoutText(slot, message, x, y, width, height);
        slotCurrentLine[slot] = 0;
    }

    /**
     * Draws up to one page of lines from startLine without any reveal animation, clipped to the
     * given rectangle.
     */
    static void drawLines(int slot, int startLine, int color, int anchor, int clipX, int clipY, int clipW, int clipH) {
        StringBuffer buffer = slot == 0 ? lineBufferA : lineBufferB;
        StringBuffer lineBuffer = new StringBuffer();
        int drawY = slotState[slot][4];
        int drawX = 0;
        // Anchor 20 or 0 uses each line's stored x with its indent, 17 (TOP|HCENTER) centres on
        // the slot rectangle, and any other anchor uses the rectangle's right edge.
        if (anchor == 20 || anchor == 0) {
            drawX = slotState[slot][3];
        } else if (anchor == 17) {
            drawX = slotState[slot][3] + (slotState[slot][5] >> 1);
        } else {
            drawX = slotState[slot][3] + slotState[slot][5];
        }
        // Stops at a page's worth of lines or at the last line, whichever comes first.
        int endLine = Math.min(slotLineCount[slot], startLine + slotLinesPerPage[slot]);
        canvas.gfx.setFont(font);
        canvas.gfx.setColor(color);
        canvas.gfx.setClip(clipX, clipY, clipW, clipH);
        for (int i = startLine; i < endLine; i++) {
            lineBuffer.delete(0, lineBuffer.length());
            if (slotLines[slot][i * 3 + 1] >= 0) {
                lineBuffer.append(buffer.toString().substring(slotLines[slot][i * 3 + 1], slotLines[slot][i * 3 + 2] + 1));
                canvas.gfx.drawString(lineBuffer.toString(), (anchor == 20 || anchor == 0 ? slotLines[slot][i * 3] : drawX), drawY, anchor);
            }
            drawY += screenDims[7];
        }
        canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
    }

    static void drawLinesInRect(int slot, int startLine, int color, int anchor) {
        drawLines(slot, startLine, color, anchor, slotState[slot][3], slotState[slot][4], slotState[slot][5], slotState[slot][6]);
    }

    public static boolean isAtTop(int slot) {
        return slotCurrentLine[slot] == 0;
    }

    public static boolean isAtEnd(int slot) {
        // True only after scrollDown has moved the top line past every line.
        return slotCurrentLine[slot] == slotLineCount[slot];
    }

    public static boolean isLastPage(int slot) {
        // True when the window from the top line reaches the final line: 10 lines, 4 per page, top
        // 6 gives min(10, 10) = 10; top 5 gives 9.
        return Math.min(slotLineCount[slot], slotCurrentLine[slot] + slotLinesPerPage[slot]) == slotLineCount[slot];
    }

    static boolean stepScrollY(int slot) {
        // Moves the text up by scrollStep pixels per call.
        scrollY -= scrollStep;
        // Once the top line has risen a full line height above the rectangle, scrollY drops back
        // by one line and the top index advances, so the picture stays continuous: with top 40 and
        // line height 12, 27 becomes 39.
        if (scrollY < slotState[slot][4] - screenDims[7]) {
            scrollY += screenDims[7];
            // Returns false once scrollDown refuses, meaning every line has scrolled out.
            return scrollDown(slot);
        }
        return true;
    }

    static void drawScrollingText(int slot, int color, int anchor) {
        StringBuffer buffer = slot == 0 ? lineBufferA : lineBufferB;
        StringBuffer lineBuffer = new StringBuffer();
        int drawY = scrollY;
        int drawX = 0;
        if (anchor == 20 || anchor == 0) {
            drawX = slotState[slot][3];
        } else if (anchor == 17) {
            drawX = slotState[slot][3] + (slotState[slot][5] >> 1);
        } else {
            drawX = slotState[slot][3] + slotState[slot][5];
        }
        int remainingHeight = slotState[slot][4] + slotState[slot][6] - scrollY;
        // Covers the remaining height plus one partly visible line: top 40, height 60, scrollY 35
        // and line height 12 give 65 / 12 + 1 = 6 lines.
        int endLine = Math.min(slotLineCount[slot], slotCurrentLine[slot] + remainingHeight / screenDims[7] + 1);
        canvas.gfx.setFont(font);
        canvas.gfx.setColor(color);
        canvas.gfx.setClip(slotState[slot][3], slotState[slot][4], slotState[slot][5], slotState[slot][6]);
        for (int i = slotCurrentLine[slot]; i < endLine; i++) {
            lineBuffer.delete(0, lineBuffer.length());
            // As in drawLines, empty lines (index -1) are skipped but keep their height.
            if (slotLines[slot][i * 3 + 1] >= 0) {
                lineBuffer.append(buffer.toString().substring(slotLines[slot][i * 3 + 1], slotLines[slot][i * 3 + 2] + 1));
                canvas.gfx.drawString(lineBuffer.toString(), (anchor == 20 || anchor == 0 ? slotLines[slot][i * 3] : drawX), drawY, anchor);
            }
            drawY += screenDims[7];
        }
        canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
    }

    /**
     * Prepares a vertical-bar wipe that drawWipe then animates; speed is how many more bars start
     * changing on each call.
     */
    public static final void startWipe(int mode, boolean fade, int speed, int color) {
        wipeActive = true;
        wipeTick = 0;
        wipeSpeed = speed;
        particleOffset = 0;
        fadeOut = fade;
        wipeColor = color;
        switch (mode) {
        // Mode 0 lays 20 bars from the left margin to the right, 12 pixels apart; mode 1 mirrors
        // this from the right edge.
        case 0:
            wipeSizes = new byte[wipeCountA];
            wipeStartX = wipeMargin;
            wipeEndX = -1;
            wipeStep = wipeMaxSize;
            break;
        case 1:
            wipeSizes = new byte[wipeCountA];
            wipeStartX = screenDims[4] - wipeMargin;
            wipeEndX = -1;
            wipeStep = -wipeMaxSize;
            break;
        // Mode 2 uses two groups of 10 bars, one starting at the left margin and one at the right,
        // which move toward each other as the index rises.
        case 2:
            wipeSizes = new byte[wipeCountB];
            wipeStartX = wipeMargin;
            wipeEndX = screenDims[4] - wipeMargin;
            wipeStep = -wipeMaxSize;
            break;
        // Mode 3 places two groups on either side of screenDims[8] that spread outward from it.
        case 3:
            wipeSizes = new byte[wipeCountB];
            wipeStartX = screenDims[8] - wipeMargin;
            wipeEndX = screenDims[8] + wipeMargin;
            wipeStep = wipeMaxSize;
            break;
        }
        // With fade set, bars start at full width and shrink by 2 per update; otherwise they start
        // at zero and grow to full width.
        if (fadeOut) {
            for (int i = 0; i < wipeSizes.length; i++) {
                wipeSizes[i] = (byte) wipeMaxSize;
            }
            wipeDelta = -2;
        } else {
            for (int i = 0; i < wipeSizes.length; i++) {
                wipeSizes[i] = 0;
            }
            wipeDelta = 2;
        }
    }

    /**
     * Each call grows or shrinks bars up to wipeTick by 2 pixels, clamped to
     * 0..wipeMaxSize, so the wave sweeps across the bars at wipeSpeed per frame.
     */
    public static final void drawWipe() {
        if (!wipeActive) { return; }
        if (!wipeFinished()) {
            // Bars with an index at or below wipeTick change on this call, so bar i first changes
            // once wipeTick reaches i; indices past the array are skipped.
            for (int i = wipeTick; i >= 0; i--) {
                if (i <= wipeSizes.length - 1) { wipeSizes[i] = (byte) Math.max(0, Math.min(wipeMaxSize, wipeSizes[i] + wipeDelta)); }
            }
            for (int i = 0; i < wipeSizes.length; i++) {
                // The -1 end position of modes 0 and 1 selects the single-group branch.
                if (wipeEndX > 0) {
                    // Each bar is centred on its slot, so it grows equally to both sides.
                    fillClippedRect(wipeStartX - wipeStep * i - (wipeSizes[i] >> 1), 0, wipeSizes[i], screenDims[5], wipeColor);
                    fillClippedRect(wipeEndX + wipeStep * i - (wipeSizes[i] >> 1), 0, wipeSizes[i], screenDims[5], wipeColor);
                } else {
                    fillClippedRect(wipeStartX + wipeStep * i - (wipeSizes[i] >> 1), 0, wipeSizes[i], screenDims[5], wipeColor);
                }
            }
            wipeTick += wipeSpeed;
            canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
        } else if (!fadeOut) {
            fillClippedRect(0, 0, screenDims[4], screenDims[5], wipeColor);
        }
    }

    public static final boolean wipeFinished() {
        if (wipeActive) {
            // Only the last bar is checked because it starts changing last and every bar moves at
            // the same rate: 20 bars at speed 1 give a last bar that starts on call 20 and
            // finishes six updates later.
            return wipeDelta < 0 && wipeSizes[wipeSizes.length - 1] <= 0 || wipeDelta > 0 && wipeSizes[wipeSizes.length - 1] >= wipeMaxSize;
        }
        // An inactive wipe counts as finished.
        return true;
    }

    public static final void stopWipe() {
        wipeActive = false;
        wipeSizes = null;
    }

    public static void loadMoreGameImage() {
        try {
            // Loaded once and then reused on later calls.
            if (moreGameImage == null) { moreGameImage = Image.createImage("/res/moregame.png"); }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadCoverImage() {
        try {
            // Reloaded on each call; releaseImages clears it.
            coverImage = Image.createImage("/res/date/cover.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void setImageFrame(int index, int frame) {
        // Negative frames clamp to 0; frameIndex picks the frame for sprite-type files in
        // loadImages.
        frameIndex = frame < 0 ? 0 : frame;
        loadImages(index);
    }

    public static Image loadPageImage(int index, int frame) {
        try {
            DataInputStream input = openResource("/res/date/p" + index + ".dat");
            // Skips the format byte and always decodes a sprite frame; the result is not cached in
            // images, and any failure returns null.
            input.readByte();
            Image result = readSpriteFrame(input, frame);
            input.close();
            input = null;
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void loadImages(int index) {
        try {
            if (index < 0) {
                for (int i = 0; i < imageCount; i++) {
                    DataInputStream input = openResource("/res/date/p" + i + ".dat");
                    // A format byte of 0 marks a PNG body; any other value marks the sprite-frame
                    // layout read with frameIndex.
                    if (input.readByte() == 0) {
                        images[i] = readPngImage(input);
                    } else {
                        images[i] = readSpriteFrame(input, frameIndex);
                    }
                    // The flag is set after a successful decode; an exception ends the whole loop,
                    // so later entries stay unloaded.
                    imageLoaded[i] = true;
                    input.close();
                    input = null;
                }
            } else if (index < imageCount) {
                DataInputStream input = openResource("/res/date/p" + index + ".dat");
                if (input.readByte() == 0) {
                    images[index] = readPngImage(input);
                } else {
                    images[index] = readSpriteFrame(input, frameIndex);
                }
                imageLoaded[index] = true;
                input.close();
                input = null;
            }
        } catch (Exception ex) {
            System.out.println("Error! === LoadImage");
        }
    }

    // The stored data lacks the PNG signature and the IEND chunk; both are added back here.
    public static Image readPngImage(DataInputStream input) throws Exception {
        int length = input.readInt();
        // Room for the 8 header bytes, the stored body and the 12 trailer bytes; the stored length
        // covers only the body.
        byte[] data = new byte[length + 20];
        System.arraycopy(pngHeader, 0, data, 0, 8);
        input.readFully(data, 8, length);
        System.arraycopy(pngTrailer, 0, data, 8 + length, 12);
        return Image.createImage(data, 0, data.length);
    }

    public static void releaseImages() {
        GameMap.tileSheet = null;
        GameMap.unloadFrames();
        GameMap.unloadAuxImages();
        coverImage = null;
        if (images == null) { return; }
        for (int i = 0; i < imageCount; i++) {
            // Entries 8 to 10 and 60 stay loaded; the cleared ones get their flag reset, so
            // drawTransformedImage reloads them on demand.
            if (i >= 8 && i <= 10 || i == 60) { continue; }
            images[i] = null;
            imageLoaded[i] = false;
        }
        System.gc();
    }

    static void readDataBuffer(DataInputStream input) {
        try {
            // Reads a length-prefixed block; a failure is ignored.
            int length = input.readInt();
            dataBuffer = new byte[length];
            input.readFully(dataBuffer);
        } catch (Exception ex) {
        }
    }

    // Copies the selected frame's data block into the shared image bytes at the stored offset before decoding.
    static Image readSpriteFrame(DataInputStream input, int frame) throws Exception {
        // Layout: int total size, shorts frame count, block size and patch offset, then one block
        // per frame, then the base image. The total counts the 6 header bytes, every block and the
        // image.
        int totalSize = input.readInt();
        short frameCount = input.readShort();
        short rowSize = input.readShort();
        short rowOffset = input.readShort();
        int spriteSize = rowSize * frameCount;
        // Skips to the chosen frame's block, reads it, then skips the rest, so the stream ends up
        // at the base image.
        input.skipBytes(frame * rowSize);
        byte[] rowData = new byte[rowSize];
        input.readFully(rowData);
        input.skipBytes((frameCount - frame - 1) * rowSize);
        // Example: 3 frames of 100 bytes with total 1306 leave 1306 - 6 - 300 = 1000 image bytes.
        byte[] imageData = new byte[totalSize - 6 - spriteSize];
        input.readFully(imageData);
        System.arraycopy(rowData, 0, imageData, rowOffset, rowSize);
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Same layout as readSpriteFrame without the leading total, read from memory; the frame's
     * block is copied over the base image inside data itself, so the caller's array is changed.
     */
    static Image sliceSpriteFrame(byte[] data, int frame) throws Exception {
        int offset = 0;
        int frameCount = readShortBE(data, offset);
        offset += 2;
        int rowSize = readShortBE(data, offset);
        offset += 2;
        int rowOffset = readShortBE(data, offset);
        int spriteSize = rowSize * frameCount;
        // frame must be below the frame count, or a later frame's block or image bytes would be
        // copied instead.
        System.arraycopy(data, 6 + frame * rowSize, data, 6 + spriteSize + rowOffset, rowSize);
        return Image.createImage(data, 6 + spriteSize, data.length - (6 + spriteSize));
    }

    static int readShortBE(byte[] data, int offset) {
        // The increments change only the local copy of offset; the result is unsigned, 0 to 65535.
        return (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
    }

    static int readIntBE(byte[] data, int offset) {
        // Big-endian, and signed once the top byte is 0x80 or more.
        return (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
    }

    public static void loadAnimSet(int index) {
        try {
            DataInputStream input = openResource("/res/date/a.dat");
            // The file starts with the set count, then one int offset per set, then the set
            // entries.
            animSetCount = input.readShort();
            if (animSets == null) { animSets = new StageData[animSetCount]; }
            if (index >= 0 && index < animSetCount) {
                input.skipBytes(index * 4);
                int offset = input.readInt();
                // Skips the rest of the offset table plus offset bytes, so each offset counts from
                // the start of the entry area.
                input.skipBytes((animSetCount - index - 1) * 4 + offset);
                // Each entry starts with an int that is read and discarded.
                input.readInt();
                animSets[index] = new StageData();
                animSets[index].load(input);
            } else {
                // An out-of-range index loads every set in file order.
                input.skipBytes(animSetCount * 4);
                for (int i = 0; i < animSetCount; i++) {
                    input.readInt();
                    animSets[i] = new StageData();
                    animSets[i].load(input);
                }
            }
            input.close();
            input = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static boolean isFlipped(int bits) {
        // Bit 0 marks a horizontal mirror.
        if ((bits & 1) != 0) { return true; }
        return false;
    }

    static int rotationFromTransform(int bits) {
        boolean flipped = isFlipped(bits);
        // Bit 2 gives 270 degrees, or 90 when mirrored; bit 8 gives 180; bit 16 gives 90, or 270
        // when mirrored. They are checked in that order.
        if ((bits & 4) != 0) { return flipped ? 90 : 270; }
        if ((bits & 8) != 0) { return 180; }
        if ((bits & 16) != 0) { return flipped ? 270 : 90; }
        return 0;
    }

    static void drawTransformedImage(int baseX, int baseY, int offsetX, int offsetY, int srcX, int srcY, int srcW, int srcH, int transform, int imageIndex, boolean flipped) {
        // A missing image triggers a load and nothing is drawn on this call; if the load fails,
        // imageLoaded stays false, so the next call tries again.
        if (images[imageIndex] == null) {
            if (!imageLoaded[imageIndex]) { loadImages(imageIndex); }
            return;
        }
        int transformFlags = 0;
        int rotation = rotationFromTransform(transform);
        boolean mirrorX = isFlipped(transform);
        int outX = srcX;
        int outY = srcY;
        int outW = srcW;
        int outH = srcH;
        int imageWidth = images[imageIndex].getWidth();
        int imageHeight = images[imageIndex].getHeight();
        // The caller's flipped flag toggles the part's own mirror bit.
        if (flipped) { mirrorX = !mirrorX; }
        if (rotation != 0) {
            switch (rotation) {
            case 90:
                // Maps the source rectangle into the rotated image's coordinates; for 180, a
                // 64-pixel image with source x 10 and width 16 gives x 64 - 26 = 38.
                outY = imageWidth - (srcX + srcW);
                outX = srcY;
                outW = srcH;
                outH = srcW;
                imageWidth = imageHeight;
                imageHeight = imageWidth;
                // The flag values equal the DirectGraphics rotation constants, which are the
                // angles themselves (0x5A is 90).
                transformFlags |= 0x5A;
                break;
            case 180:
                outX = imageWidth - (srcX + srcW);
                outY = imageHeight - (srcY + srcH);
                transformFlags |= 0xB4;
                break;
            case 270:
                outX = imageHeight - (srcY + srcH);
                outY = srcX;
                outW = srcH;
                outH = srcW;
                imageWidth = imageHeight;
                imageHeight = imageWidth;
                transformFlags |= 0x10E;
                break;
            }
            srcX = outX;
            srcY = outY;
            srcW = outW;
            srcH = outH;
        }
        if (mirrorX) {
            // Horizontal-flip flag; the source x is mirrored across the image width.
            transformFlags |= 0x2000;
            srcX = imageWidth - (srcX + srcW);
        }
        // With flipped the part is drawn leftward from baseX, so the offset and width are
        // subtracted instead of added.
        int dstX = flipped ? baseX - (offsetX + srcW) : baseX + offsetX;
        int dstY = baseY + offsetY;
        canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
        // Parts fully off screen are skipped before any clipping or drawing.
        if (!rectsOverlap(0, 0, screenDims[4], screenDims[5], dstX, dstY, srcW, srcH)) { return; }
        // Clipping to the destination and drawing the whole image shifted by the source offset
        // shows only the source rectangle.
        canvas.gfx.clipRect(dstX, dstY, srcW, srcH);
        if (transformFlags == 0) {
            canvas.gfx.drawImage(images[imageIndex], dstX - srcX, dstY - srcY, 20);
        } else {
            // Transformed drawing goes through DirectGraphics, which takes the rotation and flip
            // flags; plain drawImage cannot.
            DirectUtils.getDirectGraphics(canvas.gfx).drawImage(images[imageIndex], dstX - srcX, dstY - srcY, 20, transformFlags);
        }
        // Leaves the full-screen clip in place for the next drawing call.
        canvas.gfx.setClip(0, 0, screenDims[4], screenDims[5]);
    }

    static byte[] dataBuffer;
    /**
     * Default count, replaced by the count read in loadAnimSet.
     */
    static int animSetCount = 85;

    static {
        // Static initialisers run in text order, and the later loadedText declaration has no
        // initialiser, so this buffer is kept.
        loadedText = new StringBuffer();
    }

    /**
     * Sized with animSetCount's initial value, which has already been assigned by this point in
     * text order.
     */
    static StageData[] animSets = new StageData[animSetCount];
    public static Image coverImage = null;
    public static int imageCount = 73;
    /**
     * Indexed by the number in each p<N>.dat resource; imageLoaded tracks which entries have been
     * loaded.
     */
    public static Image[] images = new Image[imageCount];
    public static boolean[] imageLoaded = new boolean[imageCount];
    public static int[] imageIds;
    public static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10 };
    public static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    public static int frameIndex;
    public static GameCanvas canvas;
    /**
     * Indices used here: 4 and 5 are the full-screen clip size, 6 the indent width, 7 the line
     * height and 8 the origin for mode-3 wipes.
     */
    static int[] screenDims = new int[14];
    static boolean ready;
    static boolean initialized;
    static boolean musicOn;
    static boolean stopRequested;
    static Font font;
    static Font boldFont;
    static Random random;
    /**
     * Sine of 0 to 90 whole degrees scaled by 65536, filled by loadSinTable.
     */
    static int[] sinTable = new int[91];
    /**
     * stepX, stepY, lineLength and the deltas are outputs of computeStep.
     */
    static int stepX;
    static int stepY;
    static int lineLength;
    static int deltaX;
    static int deltaY;
    /**
     * Outputs of computeAxisCrossing.
     */
    static int resultX;
    static int resultY;
    public static FrameHitboxes panelOne;
    public static FrameHitboxes panelTwo;
    public static FrameHitboxes panelThree;
    public static FrameHitboxes infoPanel;
    public static long frameCounter;
    public static long elapsedTime;
    public static int minutes;
    public static int seconds;
    public static int frames;
    public static boolean enabled = true;
    public static FrameHitboxes textPanel;
    public static char[] textChars = new char[] { '\u8bf7', '\u6309', '\u5de6', '\u8f6f', '\u952e', '\u7ee7', '\u7eed' };
    public static StringBuffer lineBufferA = new StringBuffer();
    public static StringBuffer lineBufferB = new StringBuffer();
    public static StringBuffer loadedText;
    public static StringBuffer infoText = new StringBuffer("\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4^\u5ba2\u670d\u7535\u8bdd\uff1a^000-00000000^\u5ba2\u670dEMAIL:^support@studio.example^");
    public static StringBuffer scratchBuffer = new StringBuffer();
    public static char[] stringDataA;
    public static char[] stringDataB;
    public static short[] stringIndexA;
    public static short[] stringIndexB;
    public static int tickCount;
    public static int counter;
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;
    public static int slotCount = 2;
    public static int slotSize = 9;
    /**
     * Per slot: 0 message length, 1 revealed line count, 2 revealed character count, 3 to 6 the
     * rectangle x, y, w and h, and 7 the current page.
     */
    public static int[][] slotState = new int[slotCount][slotSize];
    /**
     * Per slot, three ints per line: x, first char index and last char index, both -1 for an empty
     * line.
     */
    public static int[][] slotLines = new int[slotCount][];
    /**
     * One flag shared by both slots: set when the current page is fully shown, cleared when a
     * reveal starts.
     */
    public static boolean pageRevealed;
    public static int[] slotLineCount = new int[slotCount];
    public static int[] slotLinesPerPage = new int[slotCount];
    public static int[] slotCurrentLine = new int[slotCount];
    public static int[] slotPageCount = new int[slotCount];
    static int scrollY;
    /**
     * Pixels moved by each stepScrollY call.
     */
    static int scrollStep = 1;
    public static boolean wipeActive;
    public static boolean fadeOut;
    public static int wipeTick;
    public static int wipeSpeed;
    public static byte[] wipeSizes;
    public static int wipeStartX;
    public static int wipeEndX;
    public static int wipeDelta;
    public static int wipeStep;
    public static int particleOffset;
    /**
     * Full bar width; it fits in the byte array, and the step of 2 reaches it in six updates.
     */
    public static int wipeMaxSize = 12;
    public static int wipeMargin = 6;
    public static int wipeCountA = 20;
    public static int wipeCountB = 10;
    public static int wipeColor = 0;
    public static int transitionAction;
    public static Image moreGameImage;
}
