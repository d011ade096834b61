/*
 * Shows the tank parts shop: a grid background, pip bars for the chosen tiers, icon boxes for body
 * and cannon, a rotating preview, and labels with upgrade prices. handleInput changes bodyIndex,
 * cannonIndex and the matching upgrade prices, which GameMain.purchaseLoadout later adds up and
 * charges. paint both draws the screen and advances the preview animation, so the animation speed
 * follows the paint rate. Sprites come from GameMain.tankImage, which loadTankSprites loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Preview and purchase screen for the tank body and cannon. The field selectedRow picks the row
 * that left/right changes: 0 is body and 1 is cannon.
 */
public final class TankAssemblyScreen {
    /**
     * Top-left corner of a 128x128 panel centred on the screen; all drawing positions are relative
     * to it.
     */
    public int originX, originY;
    public int selectedRow = 0;
    public int frameCounter = 0;
    public int titleY;
    /**
     * While set, handleInput ignores every key.
     */
    public boolean locked;
    public int[][][] spriteRegions;
    public int bodyIndex = 0;
    public int cannonIndex = 0;
    /**
     * Tiers already owned; choosing one sets its upgrade price to 0. Both default to 0, since the
     * constructor does not set them.
     */
    public int ownedCannon, ownedBody;
    public int stage;
    /**
     * Preview state: the frame columns for body and cannon, the drawRegion transform, and phase,
     * the step from 1 to 4 that paint cycles through.
     */
    public int bodyFrame = 0, cannonFrame = 4, transform, phase = 1;
    /**
     * Price to switch to the chosen tier, or 0 when that tier is owned; GameMain.purchaseLoadout
     * charges the sum of the two.
     */
    public int cannonUpgrade = 0, bodyUpgrade = 0;

    // Picks the preview frames and sprite transform for the rotating tank preview
    private void setStage(int s) {
        stage = s;
        // Transform 2 is TRANS_MIRROR, so the four stages show frames 2/5 and 0/4, each both plain
        // and mirrored; any other value leaves the preview unchanged.
        switch (stage) {
            case 1:
                bodyFrame = 2;
                cannonFrame = 5;
                transform = 2;
                return;
            case 2:
                bodyFrame = 0;
                cannonFrame = 4;
                transform = 0;
                return;
            case 3:
                bodyFrame = 0;
                cannonFrame = 4;
                transform = 2;
                return;
            case 4:
                bodyFrame = 2;
                cannonFrame = 5;
                transform = 0;
                return;
            default:
        }
    }

    public static void loadTankSprites() {
        try {
            GameMain.tankImage = Image.createImage("/res/png/MyTank.png");
        } catch (Exception ie) {
            // On failure tankImage keeps its previous value, which may be null, and only a message
            // is printed.
            System.out.println("Map.png err!!");
        }
    }

    public TankAssemblyScreen() {
        originX = GameMain.screenWidth / 2 - 64;
        originY = GameMain.screenHeight / 2 - 64;
        titleY = GameMain.screenHeight / 2 - 57;
        // The sheet is a grid of 28x22 cells, with one row per tier and six frames across; for
        // example, tier 2, frame 4 is the cell at (112, 44).
        spriteRegions = new int[4][6][4];
        for (int tier = 0; tier < 4; tier++) {
            for (int frame = 0; frame < 6; frame++) {
                spriteRegions[tier][frame][0] = frame * 28;
                spriteRegions[tier][frame][1] = tier * 22;
                spriteRegions[tier][frame][2] = 28;
                spriteRegions[tier][frame][3] = 22;
            }
        }
        // Stage 1 matches the initial phase of 1, so the cycle starts in step.
        setStage(1);
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(1591576);
        for (int i = 0; i < GameMain.screenHeight; i += 24) {
            g.drawLine(0, i, GameMain.screenWidth, i);
        }
        for (int i = 0; i < GameMain.screenWidth; i += 24) {
            g.drawLine(i, 0, i, GameMain.screenHeight);
        }
        // Anchor mode 2 centres the title on the screen.
        GameMain.font.drawText("战车组装 - " + GameMain.money + "$", GameMain.screenWidth / 2, titleY, 2, g);
        g.setColor(7760476);
        int i;
        int j;
        // Three rows of four empty pips (frameImage x 145) are overdrawn with filled pips (x 158):
        // the body row shows bodyIndex + 1 of them and the cannon row cannonIndex + 1.
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 4; j++) {
                g.drawRegion(GameMain.frameImage, 145, 12, 13, 4, 0, originX + 67 + j * 12, originY + 26 + i * 8, 20);
            }
        }
        for (i = 0; i < bodyIndex + 1; i++) {
            g.drawRegion(GameMain.frameImage, 158, 12, 13, 4, 0, originX + 67 + i * 12, originY + 26 + 0, 20);
        }
        for (i = 0; i < cannonIndex + 1; i++) {
            g.drawRegion(GameMain.frameImage, 158, 12, 13, 4, 0, originX + 67 + i * 12, originY + 26 + 8, 20);
        }
        // The third row averages both tiers, rounded down: body 3 and cannon 2 give 5 / 2 + 1 = 3
        // pips.
        for (i = 0; i < (bodyIndex + cannonIndex) / 2 + 1; i++) {
            g.drawRegion(GameMain.frameImage, 158, 12, 13, 4, 0, originX + 67 + i * 12, originY + 26 + 16, 20);
        }
        g.fillRect(originX + 14, originY + 58, 30, 20);
        g.fillRect(originX + 14, originY + 86, 30, 20);
        g.drawRect(originX + 12, originY + 56 + 0, 33, 23);
        g.drawRect(originX + 12, originY + 56 + 28, 33, 23);
        g.setColor(65280);
        // The green box moves 28 pixels down when selectedRow is 1.
        g.drawRect(originX + 12, originY + 56 + selectedRow * 28, 33, 23);
        // The arrows beside the selected box show on two of every three paints (counter remainders
        // 1 and 2), which makes them blink.
        if (frameCounter % 3 > 0) {
            g.drawRegion(GameMain.frameImage, 139, 7, 5, 9, 0, originX + 6, originY + 63 + selectedRow * 28, 20);
            g.drawRegion(GameMain.frameImage, 139, 7, 5, 9, 2, originX + 47, originY + 63 + selectedRow * 28, 20);
        }
        frameCounter++;
        // Every tenth paint advances phase through 1, 2, 3, 4 and back to 1, so a full preview
        // turn takes 40 paints.
        if (frameCounter == 10) {
            frameCounter = 0;
            phase++;
            if (phase > 4) {
                phase = 1;
            }
            setStage(phase);
        }
        // The two boxes show fixed frames of the chosen tiers (0 for the body, 4 for the cannon).
        // The preview above draws both layers at the same spot with the stage's frames and
        // transform, the cannon over the body.
        g.drawRegion(GameMain.tankImage, spriteRegions[bodyIndex][0][0], spriteRegions[bodyIndex][0][1], spriteRegions[bodyIndex][0][2], spriteRegions[bodyIndex][0][3], 0, originX + 16, originY + 56, 20);
        g.drawRegion(GameMain.tankImage, spriteRegions[cannonIndex][4][0], spriteRegions[cannonIndex][4][1], spriteRegions[cannonIndex][4][2], spriteRegions[cannonIndex][4][3], 0, originX + 14, originY + 86, 20);
        g.drawRegion(GameMain.tankImage, spriteRegions[bodyIndex][bodyFrame][0], spriteRegions[bodyIndex][bodyFrame][1], spriteRegions[bodyIndex][bodyFrame][2], spriteRegions[bodyIndex][bodyFrame][3], transform, originX + 16, originY + 26, 20);
        g.drawRegion(GameMain.tankImage, spriteRegions[cannonIndex][cannonFrame][0], spriteRegions[cannonIndex][cannonFrame][1], spriteRegions[cannonIndex][cannonFrame][2], spriteRegions[cannonIndex][cannonFrame][3], transform, originX + 16, originY + 26, 20);
        GameMain.font.drawText("底盘: ", originX + 60, originY + 52, 0, g);
        String label;
        // The price appears only when switching would cost money; an owned tier shows just its
        // model number.
        if (bodyUpgrade != 0) {
            label = "型号" + (bodyIndex + 1) + ":" + bodyUpgrade + "$";
        } else {
            label = "型号" + (bodyIndex + 1);
        }
        GameMain.font.drawText(label, originX + 60, originY + 64, 0, g);
        GameMain.font.drawText("火炮: ", originX + 60, originY + 82, 0, g);
        if (cannonUpgrade != 0) {
            label = "型号" + (cannonIndex + 1) + ":" + cannonUpgrade + "$";
        } else {
            label = "型号" + (cannonIndex + 1);
        }
        GameMain.font.drawText(label, originX + 60, originY + 94, 0, g);
    }

    /**
     * keys needs at least four entries: keys[0] and keys[1] move selectedRow, clamped to 0..1, and
     * keys[2] and keys[3] step the selected row's tier. Several keys can act in one call, in this
     * order.
     */
    public final void handleInput(boolean[] keys) {
        if (locked) {
            return;
        }
        if (keys[0]) {
            selectedRow--;
            if (selectedRow < 0) {
                selectedRow = 0;
            }
        }
        if (keys[1]) {
            selectedRow++;
            if (selectedRow > 1) {
                selectedRow = 1;
            }
        }
        // Stepping a tier clamps it to 0..3, then prices it from the table unless it is the owned
        // tier. With ownedBody 1, going from tier 1 to 2 sets bodyUpgrade to 1200, and going back
        // to 1 sets it to 0.
        if (keys[2]) {
            if (selectedRow == 0) {
                bodyIndex--;
                if (bodyIndex < 0) {
                    bodyIndex = 0;
                }
                bodyUpgrade = GameMain.bodyPrices[bodyIndex];
                if (bodyIndex == ownedBody) {
                    bodyUpgrade = 0;
                }
            }
            if (selectedRow == 1) {
                cannonIndex--;
                if (cannonIndex < 0) {
                    cannonIndex = 0;
                }
                cannonUpgrade = GameMain.cannonPrices[cannonIndex];
                if (cannonIndex == ownedCannon) {
                    cannonUpgrade = 0;
                }
            }
        }
        if (keys[3]) {
            if (selectedRow == 0) {
                bodyIndex++;
                if (bodyIndex > 3) {
                    bodyIndex = 3;
                }
                bodyUpgrade = GameMain.bodyPrices[bodyIndex];
                if (bodyIndex == ownedBody) {
                    bodyUpgrade = 0;
                }
            }
            if (selectedRow == 1) {
                cannonIndex++;
                if (cannonIndex > 3) {
                    cannonIndex = 3;
                }
                cannonUpgrade = GameMain.cannonPrices[cannonIndex];
                if (cannonIndex == ownedCannon) {
                    cannonUpgrade = 0;
                }
            }
        }
    }
}
