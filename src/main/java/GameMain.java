/*
 * Holds the game's global state in static fields, together with helpers that act on it: the
 * player's loadout, money and settings, the images and the tile map. saveGame and loadGame copy
 * the loadout, settings, mission index and levelFlags to and from a 20-byte record in the RMS
 * store "Tankwar". refreshStats derives health, splash radius and shell count from the chosen body
 * and cannon. purchaseLoadout reads the prices and indices chosen on game.assemblyScreen, so game
 * must be set before it runs. The drawing helpers paint framed panels, the bottom soft-key bar or
 * HUD, and isometric tile sprites into mapBufferImage.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMain {
    /**
     * Each row is {source x, source y, width, height, anchor x, anchor y} in mapImage;
     * drawTileSprite subtracts the last two from the target position so that point of the sprite
     * sits on the tile.
     */
    public static int[][] spriteRects = {
            {54, 91, 10, 8, 4, 6},
            {42, 117, 27, 15, 15, 8},
            {89, 123, 17, 9, 8, 6},
            {106, 124, 10, 8, 5, 3},
            new int[6]
    };
    public static GameContext game;
    public static MMidlet midlet;
    public static Image mapImage;
    public static Image[] imageCache = new Image[30];
    public static Image tankImage;
    public static Image tileImage;
    public static Image iconImage;
    public static Image fontImage;
    public static Image panelImage;
    public static Image mapBufferImage;
    /**
     * Loaded during class initialisation; loadImage returns null for a missing file instead of
     * throwing, so a missing sheet only fails later, when it is drawn.
     */
    public static Image explosionImage = loadImage("/res/png/explosion.png");
    public static Image flameImage = loadImage("/res/png/flame.png");
    public static int screenWidth;
    public static int screenHeight;
    public static int tick;
    public static int cursor;
    public static Image frameImage = loadImage("/res/png/frame.png");
    public static Image barImage = loadImage("/res/png/bar.png");
    public static BitmapFont font = new BitmapFont(loadImage("/res/png/font.png"), 7, 13);
    public static Image dialogImage;
    public static Image hudImage;
    public static int[][] map = new int[40][40];
    public static int[] levelFlags = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final String[] missionTexts = {
            " 任务目标   \n-消灭10辆战车。\n-保卫指挥部。",
            " 任务目标   \n-消灭20辆战车。\n-轰倒敌军蓝旗。\n-保卫指挥部。",
            " 任务目标   \n-击毁所有飞机。\n-保卫指挥部。",
            " 任务目标   \n-摧毁所有炸弹。",
            " 任务目标   \n-消灭20辆战车。\n-摧毁所有炸弹。",
            " 任务目标   \n-击沉战列舰。\n-保卫指挥部。",
            " 任务目标   \n-炸毁港口。\n-摧毁所有炸弹。\n-轰倒敌军蓝旗。",
            " 任务目标   \n-摧毁所有雷达站。\n-消灭20辆战车。",
            " 任务目标   \n-保卫机场。   \n-消灭25辆战车。",
            " 任务目标   \n-炸毁目标机场。"
    };
    public static final String[] helpTexts = {
            "　按键操作: 　　\n控制移动: 　　\n2/4/6/8键\n开火:5键",
            "　游戏制作发行　\nSample&Demo公司\n人员名单 　　\n-userone　　 -usertwo　　-userthree 　-userfour　　",
            " 汉化:无名   \n修改:Rowan  \n示例游戏网  \nwww.sample-games.example",
            " (C)2007版权所有，保留一切权利，包括B+5视，魁梧脚戏乌拉！"
    };
    public static int level;
    public static int money;
    public static int maxHealth;
    public static int shellCount;
    public static int splashRadius;
    public static int bodyType;
    public static int cannonType;
    public static int[] cannonPrices = {100, 500, 1500, 4500};
    public static int[] bodyPrices = {100, 400, 1200, 3600};
    /**
     * Indexed by bodyType and cannonType (0 to 3), parallel to the price tables; refreshStats
     * turns them into maxHealth and splashRadius.
     */
    public static int[] bodyStats = {15, 45, 100, 160};
    public static int[] cannonStats = {1, 15, 45, 100};
    public static boolean soundOn = true;
    public static boolean vibrateOn;
    public static int difficulty;
    public static boolean started;
    public static boolean needsRedraw;
    public static int missionIndex = 1;
    public static boolean restarting;
    public static int score = 0;

    /**
     * Changes memory only; nothing reaches the record store until saveGame runs.
     */
    public static void resetState() {
        level = 1;
        money = 0;
        maxHealth = 5;
        shellCount = 12;
        splashRadius = 1;
        cannonType = 0;
        bodyType = 0;
        for (int i = 0; i <= 1; i++) {
            levelFlags[i] = 0;
        }

        for (int i = 2; i <= 10; i++) {
            levelFlags[i] = 1;
        }

    }

    public static void vibrateIfEnabled() {
        // Vibration is skipped while GameContext.paused is set, even when it is enabled.
        if (vibrateOn && !GameContext.paused) {
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    public static void saveGame() {
        // Layout: 0 body, 1 cannon, 2 money remainder, 3 sound, 4 vibrate, 5 difficulty, 6
        // mission, 7 money quotient, 8 always zero, 9 to 19 the eleven levelFlags.
        byte[] buffer = new byte[20];
        buffer[0] = (byte) bodyType;
        buffer[1] = (byte) cannonType;
        // money is split into remainder and quotient of 200 to fit in bytes
        buffer[2] = (byte) (money % 200);
        buffer[3] = (byte) (soundOn ? 1 : 0);
        buffer[4] = (byte) (vibrateOn ? 1 : 0);
        buffer[5] = (byte) difficulty;
        buffer[6] = (byte) missionIndex;
        // For example, 1234 is stored as 34 and 6. loadGame reads byte 7 unsigned, so quotients up
        // to 255 (money up to 51199) read back unchanged.
        buffer[7] = (byte) (money / 200);
        buffer[8] = 0;
        for (int i = 0; i < 11; i++) {
            buffer[9 + i] = (byte) levelFlags[i];
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("Tankwar", true);
            try {
                // The store holds one record: the first save adds it, which gives it RMS record ID
                // 1, and later saves overwrite record 1.
                if (rs.getNumRecords() < 1) {
                    rs.addRecord(buffer, 0, buffer.length);
                } else {
                    rs.setRecord(1, buffer, 0, buffer.length);
                }
            } finally {
                // Closing in finally keeps the store from staying open when add or set throws; any
                // failure is only printed, so the caller cannot tell that a save failed.
                rs.closeRecordStore();
            }
            System.out.println("Saving RMS xong!");
        } catch (Exception e) {
            System.out.println("Save RMS Error! " + e.toString());
        }
    }

    public static void loadGame() {
        byte[] buffer = new byte[20];
        try {
            // If the store is missing or unreadable, the exception is swallowed and the fresh
            // all-zero buffer is decoded instead, giving body 0, cannon 0, sound off, money 0 and
            // zeroed levelFlags.
            RecordStore rs = RecordStore.openRecordStore("Tankwar", false);
            try {
                buffer = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        bodyType = buffer[0];
        cannonType = buffer[1];
        soundOn = (buffer[3] == 1);
        vibrateOn = (buffer[4] == 1);
        difficulty = buffer[5];
        missionIndex = buffer[6];
        // Both bytes are masked because remainders 128..199 and quotients 128..255 are stored as
        // negative bytes.
        money = (buffer[7] & 0xFF) * 200 + (buffer[2] & 0xFF);
        // Both bytes are read unsigned, so money is never negative and the clamp does not fire.
        if (money < 0) {
            money = 0;
        }
        for (int i = 0; i < 11; i++) {
            levelFlags[i] = buffer[9 + i];
        }
        System.out.println("Completet load RMS! " + buffer[5]);
    }

    /**
     * With createIfNecessary false, opening throws when no store named Tankwar exists, so true
     * only means the store exists; its record is not checked.
     */
    public static final boolean hasSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Tankwar", false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: bodyType 2 and cannonType 1 give maxHealth 100, splashRadius 15 and 12 - 3 = 9
     * shells; types 3 and 3 leave 6 shells.
     */
    public static void refreshStats() {
        maxHealth = bodyStats[bodyType];
        splashRadius = cannonStats[cannonType];
        shellCount = 12 - (bodyType + cannonType);
    }

    public static boolean purchaseLoadout() {
        // The upgrade fields hold 0 for parts already owned, so cost counts only new parts; with
        // 600 money, a 400 body and a 500 cannon cost 900, and the purchase is refused with
        // nothing changed.
        int cost = game.assemblyScreen.bodyUpgrade + game.assemblyScreen.cannonUpgrade;
        if (cost > money) {
            return false;
        }
        money -= cost;
        bodyType = game.assemblyScreen.bodyIndex;
        cannonType = game.assemblyScreen.cannonIndex;
        // The record stores only the part types, not the derived stats, which refreshStats
        // rebuilds from those types.
        saveGame();
        refreshStats();
        return true;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        try {
            // The interior fill stops 16 pixels inside each side, where the border tiles go.
            g.setColor(11839121);
            g.fillRect(x + 16, y + 16, width - 32, height - 32);
            int col;
            // frameImage is a strip of 16x16 tiles: the corners sit at x 0, 16, 32 and 48
            // (top-left, top-right, bottom-left, bottom-right), and the edges at 64 and 80 (top,
            // bottom) and 96 and 112 (left, right). Edge tiles repeat every 16 pixels between the
            // corners, and the corners are drawn last.
            for (col = 16; col < width - 16; col += 16) {
                g.drawRegion(frameImage, 64, 0, 16, 16, 0, x + col, y, 20);
                g.drawRegion(frameImage, 80, 0, 16, 16, 0, x + col, y + height - 16, 20);
            }
            for (col = 16; col < height - 16; col += 16) {
                g.drawRegion(frameImage, 96, 0, 16, 16, 0, x, y + col, 20);
                g.drawRegion(frameImage, 112, 0, 16, 16, 0, x + width - 16, y + col, 20);
            }
            g.drawRegion(frameImage, 0, 0, 16, 16, 0, x, y, 20);
            g.drawRegion(frameImage, 16, 0, 16, 16, 0, x + width - 16, y, 20);
            g.drawRegion(frameImage, 32, 0, 16, 16, 0, x, y + height - 16, 20);
            g.drawRegion(frameImage, 48, 0, 16, 16, 0, x + width - 16, y + height - 16, 20);
        } catch (Exception e) {
            System.out.println("draw Frame err!!");
        }
    }

    public static void drawBottomBar(Graphics g, int state) {
        // The bar is drawn only while needsRedraw is set, and the flag is cleared at once, so
        // repeated calls draw it a single time until the flag is set again.
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        // States 1, 2, 4, 6, 7, 8 and 12 get the 17-pixel soft-key strip; every other state gets
        // the 32-pixel in-game HUD, which reads game.player.
        if (state == 6 || state == 7 || state == 1 || state == 4 || state == 2 || state == 8 || state == 12) {
            g.setClip(0, screenHeight - 17, screenWidth, 17);
            g.setColor(3945257);
            g.fillRect(0, screenHeight - 8, screenWidth, 8);
            g.setColor(11576469);
            g.drawLine(1, screenHeight - 8, screenWidth - 2, screenHeight - 8);
            g.drawRegion(barImage, 0, 15, 46, 17, 0, 0, screenHeight - 17, 20);
            g.drawRegion(barImage, 63, 15, 46, 17, 0, screenWidth - 46, screenHeight - 17, 20);
            g.setColor(7760476);
            g.drawLine(1, screenHeight - 1, screenWidth - 2, screenHeight - 1);
        } else {
            g.setClip(0, screenHeight - 32, screenWidth, 32);
            g.drawImage(hudImage, 0, screenHeight - 32, 20);
            font.drawText(String.valueOf(level), screenWidth - 16, screenHeight - 32, 0, g);
            font.drawText(money + "$", screenWidth / 2, screenHeight - 22, 2, g);
            // Energy is on a 0 to 5000 scale: the red channel runs from 100 at zero to 250 at
            // full. On a 176-pixel-wide screen, 2500 energy gives a bar 80 * 2500 / 5000 = 40
            // pixels long, drawn as a zero-height rectangle, that is, a line.
            g.setColor((int) game.player.energy * 150 / 5000 + 100, 0, 0);
            g.drawRect(48, screenHeight - 25, (int) ((screenWidth - 96) * game.player.energy / 5000L), 0);
            // Health as a whole percentage of maxHealth, rounded down by integer division: 3 of 5
            // shows 60%.
            font.drawText(game.player.unit.health * 100 / maxHealth + "%", 14, screenHeight - 32, 0, g);
        }
        // Soft-key labels; a state with no case here, such as 5, gets none.
        switch (state) {
            case 0:
                font.drawText("菜单", 7, screenHeight - 15, 0, g);
                font.drawText("退出", screenWidth - 40, screenHeight - 15, 0, g);
                return;
            case 3:
            case 7:
            case 8:
            case 12:
                font.drawText("选择", 7, screenHeight - 15, 0, g);
                font.drawText("关闭", screenWidth - 36, screenHeight - 15, 0, g);
                return;
            case 4:
                font.drawText("下页", 7, screenHeight - 15, 0, g);
                return;
            case 6:
                font.drawText("选择", 7, screenHeight - 15, 0, g);
                font.drawText("退出", screenWidth - 40, screenHeight - 15, 0, g);
                return;
            case 1:
                font.drawText("选择", 7, screenHeight - 15, 0, g);
                font.drawText("退出", screenWidth - 40, screenHeight - 15, 0, g);
                return;
            case 2:
                font.drawText("是", 7, screenHeight - 15, 0, g);
                font.drawText("否", screenWidth - 40, screenHeight - 15, 0, g);
                return;
        }
    }

    /**
     * 释放所有图像资源
     */
    public static void releaseImages() {
        // Only these references and the 30 cache slots are cleared; images held by other fields,
        // such as frameImage, barImage and hudImage, stay loaded.
        tankImage = null;
        mapImage = null;
        tileImage = null;
        panelImage = null;
        iconImage = null;
        fontImage = null;
        for (int i = 0; i < 30; i++) {
            imageCache[i] = null;
        }
        // This only asks the VM to collect garbage; collection may happen later or not at all.
        System.gc();
    }

    // Draws a sprite from the map sheet at the isometric position of a tile
    public static void drawTileSprite(int tileX, int tileY, int offsetX, int offsetY, int spriteIndex) {
        // getGraphics needs mapBufferImage to be mutable. Example: sprite 0 at tile (10, 10) with
        // no offset lands at x = 20 * 12 - 12 - 4 = 224 and y = 21 * 6 - 126 - 6 = -6. One step in
        // tileX moves the sprite 12 right and 6 down; one step in tileY moves it 12 left and 6
        // down.
        mapBufferImage.getGraphics().drawRegion(
                mapImage,
                spriteRects[spriteIndex][0], spriteRects[spriteIndex][1],
                spriteRects[spriteIndex][2], spriteRects[spriteIndex][3],
                0,
                -spriteRects[spriteIndex][4] + (tileX - tileY + 20) * 12 - 12 + offsetX,
                -spriteRects[spriteIndex][5] + (tileX + tileY + 1) * 6 - 126 + offsetY,
                20
        );
    }

    /**
     * Same as drawTileSprite with no pixel offset.
     */
    public static void drawTile(int tileX, int tileY, int spriteIndex) {
        drawTileSprite(tileX, tileY, 0, 0, spriteIndex);
    }
}
