/*
 * Draws and advances a 240x320 effect of 50 stars in three depth layers, one step per paint call.
 * In mode 3 each star falls while drifting sideways for a random run of frames, and wraps back to
 * the top after leaving the bottom. Modes 1 and 2 draw diagonal streaks whose sideways speed gets
 * periodic gusts from updateScroll, and mode 2 adds lightning bolts and full-screen flashes. Star
 * positions and drift state are static, so every instance shares and moves the same stars.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * StarField - 240x320 畫面上的三層星點粒子效果。
 * mode 3：星點飄落；mode 1：斜飛星群；mode 2：斜飛星群加閃電。
 */
public final class StarField {
    /** 星點總數。 */
    private static int starCount = 50;
    /** 星點的 X 座標。 */
    private static int[] xs = new int[starCount];
    /** 星點的 Y 座標。 */
    private static int[] ys = new int[starCount << 1];
    /**
     * 每顆星兩格：[i<<1] 是水平方向（1=左移，2=右移，其他=不動），
     * [(i<<1)+1] 是該方向剩餘的幀數。
     */
    private static int[] drifts = new int[starCount << 1];
    /** 三層星點各自的結束索引。 */
    private int[] layerEnds = new int[3];
    /** 滾動速度的幀計數器。 */
    private static int frameTick = 0;
    /** 斜飛星群額外的水平位移。 */
    private int scrollSpeed;

    /**
     * Bounds for how long a star keeps one drift direction.
     */
    private static short minLife = 10;
    private static short maxLife = 20;

    /** 顯示模式：3=飄落，1=斜飛，2=斜飛加閃電。 */
    private static int mode;
    /** 閃電效果的幀計數，0 時畫閃電，1 時整幀閃白。 */
    private int phase;
    private int phaseLength;

    private static Random random = new Random();

    public StarField(int modeBits) {
        initStars();
        mode = 3;
        frameTick = 0;
    }

    private void initStars() {
        // With 50 stars the layers end at 6, 28 and 50, giving 6 far stars, 22 middle ones and 22
        // near ones.
        layerEnds[0] = starCount / 3 - 10;
        layerEnds[1] = (starCount << 1) / 3 - 5;
        layerEnds[2] = starCount;
        for (int i = 0; i < starCount; i++) {
            xs[i] = randomInt(0, 240);
            // Negative Y places every star at or above the top edge, up to 320 pixels up.
            ys[i] = -randomInt(0, 320);
        }
    }

    private void drawStars(Graphics g) {
        g.setColor(208, 208, 208);
        // Each star is a short slanted line; the near layer is white and one pixel longer.
        for (int i = layerEnds[0]; --i >= 0;) {
            g.drawLine(xs[i], ys[i], xs[i] + 2, ys[i] + 5);
        }

        g.setColor(208, 208, 208);
        for (int i = layerEnds[1]; --i >= layerEnds[0];) {
            g.drawLine(xs[i], ys[i], xs[i] + 2, ys[i] + 5);
        }

        g.setColor(0xFF, 0xFF, 0xFF);
        for (int i = layerEnds[2]; --i >= layerEnds[1];) {
            g.drawLine(xs[i], ys[i], xs[i] + 2, ys[i] + 6);
        }

        // Far stars move 2 plus the gust speed right and 6 down, and respawn near the top once
        // past x 240 or past a limit redrawn each frame between 80 and 106; the middle layer
        // reaches 106 to 213 and the near layer 240 to 320.
        for (int i = layerEnds[0]; --i >= 0;) {
            xs[i] += scrollSpeed + 2;
            ys[i] += 6;
            if (xs[i] > 240 || ys[i] > randomInt(80, 106)) {
                xs[i] = randomInt(-80, 240);
                ys[i] = randomInt(-4, 80);
            }
        }

        for (int i = layerEnds[1]; --i >= layerEnds[0];) {
            xs[i] += 2 + scrollSpeed;
            ys[i] += 6;
            if (xs[i] > 240 || ys[i] > randomInt(106, 213)) {
                xs[i] = randomInt(-160, 240);
                ys[i] = randomInt(-4, 80);
            }
        }

        for (int i = layerEnds[2]; --i >= layerEnds[1];) {
            xs[i] += 3 + scrollSpeed;
            ys[i] += 9;
            if (xs[i] > 240 || ys[i] > randomInt(240, 320)) {
                xs[i] = randomInt(-80, 240);
                ys[i] = randomInt(-4, 80);
            }
        }

        updateScroll();
    }

    /** 更新斜飛星群的額外水平位移。 */
    private void updateScroll() {
        // A gust starts after 41 quiet frames at speed 4, then drops by 1 every 10 frames, so it
        // lasts 40 frames before the next quiet spell.
        if (scrollSpeed == 0) {
            if (++frameTick > 40) {
                frameTick = 0;
                scrollSpeed = 4;
            }
        } else if (scrollSpeed > 0) {
            if (frameTick++ > 8) {
                frameTick = 0;
                scrollSpeed--;
            }
        } else if (scrollSpeed < 0) {
            if (frameTick++ > 8) {
                frameTick = 0;
                scrollSpeed++;
            }
        }
    }

    /**
     * 每幀繪製並推進粒子，依 mode 選擇效果。
     */
    public final void paint(Graphics g) {
        if (mode == 3) {
            // 第一層：1px 點
            g.setColor(208, 208, 208);
            for (int i = 0; i < layerEnds[0]; i++) {
                g.fillRect(xs[i], ys[i], 1, 1);
            }
            // 第二層：2px 矩形
            g.setColor(208, 208, 208);
            for (int i = layerEnds[0]; i < layerEnds[1]; i++) {
                g.fillRect(xs[i], ys[i], 2, 2);
            }
            // 第三層：2px 矩形（白）
            g.setColor(255, 255, 255);
            for (int i = layerEnds[1]; i < layerEnds[2]; i++) {
                g.fillRect(xs[i], ys[i], 2, 2);
            }
            // 第一層：左右飄移，每幀下落 1
            int i = layerEnds[0];
            // All drifts start at 0. On the first frame a star does not move sideways; its counter
            // drops to -1 and a direction is rolled on the next frame.
            while (--i >= 0) {
                if (drifts[(i << 1) + 1] < 0) {
                    // Direction 1 moves left, 2 moves right and 3 stays still; since the counter
                    // is decremented on the rolling frame and rerolled only below 0, a direction
                    // holds for 11 to 21 frames.
                    drifts[i << 1] = randomInt(1, 3);
                    drifts[(i << 1) + 1] = randomInt(minLife, maxLife);
                }
                drifts[(i << 1) + 1]--;
                if (drifts[i << 1] == 1) {
                    // Leaving past the left edge wraps the star to just inside the right edge, and
                    // past the right edge to just inside the left.
                    if (xs[i] > -2) xs[i]--;
                    else xs[i] = 240 - randomInt(1, 3);
                } else if (drifts[i << 1] == 2) {
                    if (xs[i] < 240) xs[i]++;
                    else xs[i] = randomInt(1, 3);
                }
                ys[i]++;
                // Falling below 320 respawns the star at a random X near the top.
                if (ys[i] > 320) {
                    xs[i] = randomInt(0, 240);
                    ys[i] = randomInt(0, -4);
                }
            }
            // 第二層：左右飄移，每幀下落 2
            i = layerEnds[1];
            while (--i >= layerEnds[0]) {
                if (drifts[(i << 1) + 1] < 0) {
                    drifts[i << 1] = randomInt(1, 3);
                    drifts[(i << 1) + 1] = randomInt(minLife, maxLife);
                }
                drifts[(i << 1) + 1]--;
                if (drifts[i << 1] == 1) {
                    if (xs[i] > -2) xs[i]--;
                    else xs[i] = 240 - randomInt(1, 3);
                } else if (drifts[i << 1] == 2) {
                    if (xs[i] < 240) xs[i]++;
                    else xs[i] = randomInt(1, 3);
                }
                ys[i] += 2;
                if (ys[i] > 320) {
                    xs[i] = randomInt(0, 240);
                    ys[i] = randomInt(0, -6);
                }
            }
            // 第三層：左右飄移 2，每幀下落 1
            i = layerEnds[2];
            while (--i >= layerEnds[1]) {
                if (drifts[(i << 1) + 1] < 0) {
                    drifts[i << 1] = randomInt(1, 3);
                    drifts[(i << 1) + 1] = randomInt(minLife, maxLife);
                }
                drifts[(i << 1) + 1]--;
                if (drifts[i << 1] == 1) {
                    if (xs[i] > -2) xs[i] -= 2;
                    else xs[i] = 240 - randomInt(1, 3);
                } else if (drifts[i << 1] == 2) {
                    if (xs[i] < 240) xs[i] += 2;
                    else xs[i] = randomInt(1, 3);
                }
                ys[i]++;
                if (ys[i] > 320) {
                    xs[i] = randomInt(0, 240);
                    ys[i] = randomInt(0, -10);
                }
            }
            // The gust counter keeps running in this mode as well.
            updateScroll();
        } else if (mode == 1) {
            drawStars(g);
        } else if (mode == 2) {
            drawStars(g);
            g.setColor(0xFFFFFF);
            // Phase 0 draws a bolt and picks the cycle length with even odds. With 2, the next
            // frame flashes and the one after brings another bolt. With 100 to 200, one flash is
            // followed by dark frames until phase wraps to 0. phaseLength is set here before the
            // modulo reads it, so the cycle must start at phase 0.
            if (phase == 0) {
                int base = randomInt(0, 1);
                // 從畫面頂端隨機 X 位置畫一道閃電
                drawBranch(g, randomInt(30, 210), -1, 5);
                if (base == 1) {
                    phaseLength = randomInt(100, 200);
                } else {
                    phaseLength = 2;
                }
            } else if (phase == 1) {
                // 整幀白色閃光
                g.fillRect(0, 0, 0xF0, 0x140);
            }
            phase++;
            phase %= phaseLength;
        }
    }

    /**
     * 遞迴繪製閃電分支。
     */
    private void drawBranch(Graphics g, int x, int y, int width) {
        // Each recursive call moves y down by at least 20, so starting from -1 the depth stays
        // under about 17 levels on the 320-pixel-high screen.
        if (x < 0 || y > 320 || x > 240) {
            return;
        }
        // Slot 0 is the trunk and is always drawn; slots 1 to width-1 are side branches, each
        // drawn with even odds.
        for (int i = 0; i < width; i++) {
            g.setColor(0xFFFFFF);
            if (i != 0 && randomInt(0, 1) == 0) {
                continue;
            }
            int segLen;
            int xStep;
            // The trunk segment runs 20 to 50 down with a sideways step of a third of its length
            // either way (length 45 gives 15 or -15). A branch step is 16 to 35 either way (-3
            // becomes -18).
            if (i == 0 && width != 1) {
                segLen = randomInt(20, 50);
                xStep = segLen / 3 * randomNonZero(-1, 1);
            } else {
                segLen = randomInt(20, 50);
                xStep = randomNonZero(-20, 20);
                if (xStep < 0) {
                    xStep -= 15;
                } else {
                    xStep += 15;
                }
            }
            // Lines are drawn side by side, so the trunk is 2 pixels wide and width-1 branches are
            // 1 pixel.
            for (int j = 0; j < width && j < 2; j++) {
                g.drawLine(x + j, y, j + x + xStep, y + segLen);
            }
            // The trunk carries on at full width from the segment's end; a side branch carries on
            // at width 1, and a width-1 call draws one more segment without recursing.
            if (width != 1) {
                if (i == 0) {
                    drawBranch(g, x + xStep, y + segLen, width);
                } else {
                    drawBranch(g, x + xStep, y + segLen, 1);
                }
            }
        }
    }

    private static int randomInt(int lo, int hi) {
        // Math.abs of Integer.MIN_VALUE stays negative, so the clamp keeps results in range: for
        // randomInt(1, 3) that value gives -2 + 1 = -1, raised to 1. Otherwise the result is lo
        // plus a remainder from 0 to hi-lo.
        int r = Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
        if (r > hi) r = hi;
        if (r < lo) r = lo;
        return r;
    }

    private static int randomNonZero(int lo, int hi) {
        // Rerolls until nonzero, so randomNonZero(-1, 1) yields only -1 or 1.
        int r;
        while ((r = randomInt(lo, hi)) == 0) {
        }
        return r;
    }
}
