/*
 * Runs the game's screens as one state machine on a full-screen canvas. A background thread
 * started by the constructor calls repaint every 100 ms unless paused. paint draws according to
 * state and always finishes with the bottom bar, and keyPressed turns soft keys and game actions
 * into state changes. Shared data lives in GameMain statics such as cursor, screen size, images
 * and money. Order matters: startBattle builds mapBufferImage before state 0 shows it, and
 * openAssembly creates assemblyScreen before state 6 uses it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas. state uses the numbers that GameMain.drawBottomBar labels: 1
 * main menu, 4 text page, 0 battle, 3 in-game menu, 2 leave the battle, 6 tank assembly.
 */
public final class GameContext extends Canvas implements Runnable {
    /**
     * Static so the MIDlet's pauseApp and startApp can set it. While it is true, run keeps
     * sleeping but stops calling repaint.
     */
    public static boolean paused;
    /**
     * Null until openAssembly, yet state 6 paints it and sends keys to it, so state 6 is only
     * entered through openAssembly.
     */
    public TankAssemblyScreen assemblyScreen;
    public Player player = new Player();
    public int state = 1;
    /**
     * The text of state 4 and its help page index. page is -1 while it shows the mission briefing.
     */
    public String text;
    /**
     * Holds -1 on the briefing and 0 or more on help pages.
     */
    public int page;
    /**
     * Cleared only by the back key on the main menu, which ends the repaint loop.
     */
    private boolean running = true;

    public GameContext() {
        setFullScreenMode(true);
        // paint and drawMenu lay out with these copies, not with getWidth and getHeight.
        GameMain.screenWidth = getWidth();
        GameMain.screenHeight = getHeight();
        new Thread(this).start();
    }

    // Repaints about ten times a second while the MIDlet is not paused
    public void run() {
        while (running) {
            if (!paused) {
                repaint();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // Counts paints, so a caller can tell whether the repaint loop is running.
        GameMain.tick++;
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (state == 6) {
            assemblyScreen.paint(g);
        } else if (state == 0 || state == 2 || state == 3) {
            // Anchor 20 is TOP|LEFT. States 0, 2 and 3 share the prebuilt map, and the menus are
            // drawn over it.
            g.drawImage(GameMain.mapBufferImage, 0, 0, 20);
            if (state == 3) {
                // Item 0 opens assembly and item 1 saves, matching the cursor check in keyPressed
                // case 3.
                drawMenu(new String[]{"战车组装", "保存游戏"}, GameMain.cursor, g);
            } else if (state == 2) {
                drawMenu(new String[]{"离开战斗?"}, -1, g);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            if (state == 1) {
                drawMenu(new String[]{"新游戏", "继续游戏", GameMain.vibrateOn ? "震动 开" : "震动 关", "帮助"},
                        GameMain.cursor, g);
            } else {
                // The box leaves the bottom bar free. Its 16-pixel edges and 8 more pixels of margin
                // on each side bound the text.
                GameMain.drawFrame(8, 8, GameMain.screenWidth - 16, GameMain.screenHeight - 32, g);
                // The last two arguments give the line and column limits. For example, on a
                // 240x320 screen with lineHeight 14 and charWidth 12 they would be 256/16 = 16
                // lines and 192/12 = 16 columns.
                GameMain.font.drawWrappedText(text, 24, 24, 0,
                        (GameMain.screenHeight - 64) / (GameMain.font.lineHeight + 2),
                        (GameMain.screenWidth - 48) / GameMain.font.charWidth, g);
            }
        }
        GameMain.needsRedraw = true;
        // Drawn last so the bar sits above every screen.
        GameMain.drawBottomBar(g, state);
    }

    // A centred frame with one line an item. An arrow marks the selected item; -1 marks none.
    private void drawMenu(String[] items, int selected, Graphics g) {
        // Centres the block of items. With screenHeight 320 and 4 items, y = 160 - 8 - 40 = 112,
        // and the frame spans 96..208 and is 112 pixels wide.
        int y = GameMain.screenHeight / 2 - 8 - items.length * 10;
        GameMain.drawFrame(GameMain.screenWidth / 2 - 56, y - 16, 112, items.length * 20 + 32, g);
        for (int i = 0; i < items.length; i++) {
            GameMain.font.drawText(items[i], GameMain.screenWidth / 2, y + i * 20, 2, g);
        }
        if (selected >= 0) {
            // Takes a 5x9 arrow from frameImage, mirrors it with transform 2 (TRANS_MIRROR), and
            // places it 36 pixels left of centre and 3 pixels below the top of the selected line.
            g.drawRegion(GameMain.frameImage, 139, 7, 5, 9, 2, GameMain.screenWidth / 2 - 36, y + selected * 20 + 3, 20);
        }
    }

    protected void keyPressed(int keyCode) {
        // -6 and -7 are the left and right soft keys.
        int action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        // The left soft key and FIRE both select. Only the right soft key means back.
        boolean select = keyCode == -6 || action == FIRE;
        boolean back = keyCode == -7;
        switch (state) {
            case 1:
                if (back) {
                    running = false;
                    GameMain.midlet.destroyApp(true);
                    GameMain.midlet.notifyDestroyed();
                } else if (select) {
                    selectMainMenu();
                } else {
                    moveCursor(action, 4);
                }
                return;
            case 4:
                if (select) {
                    nextPage();
                }
                return;
            case 0:
                // In battle only the left soft key opens the menu, always on its first item. FIRE
                // does nothing here.
                if (keyCode == -6) {
                    GameMain.cursor = 0;
                    state = 3;
                } else if (back) {
                    state = 2;
                }
                return;
            case 3:
                if (back) {
                    state = 0;
                } else if (select && GameMain.cursor == 0) {
                    openAssembly();
                } else if (select) {
                    GameMain.saveGame();
                } else {
                    moveCursor(action, 2);
                }
                return;
            case 2:
                if (select) {
                    // Images are released before returning to the main menu. A later battle
                    // reloads them in startBattle.
                    GameMain.releaseImages();
                    GameMain.cursor = 0;
                    state = 1;
                } else if (back) {
                    state = 0;
                }
                return;
            case 6:
                if (back) {
                    state = 3;
                } else if (select) {
                    // A refused purchase leaves the screen as it is.
                    if (GameMain.purchaseLoadout()) {
                        assemblyScreen.ownedBody = GameMain.bodyType;
                        assemblyScreen.ownedCannon = GameMain.cannonType;
                        assemblyScreen.bodyUpgrade = 0;
                        assemblyScreen.cannonUpgrade = 0;
                    }
                } else {
                    // The array order is up, down, left, right.
                    assemblyScreen.handleInput(new boolean[]{action == UP, action == DOWN, action == LEFT, action == RIGHT});
                }
                return;
            default:
        }
    }

    private void moveCursor(int action, int count) {
        if (action == UP) {
            // Adding count - 1 instead of subtracting 1 keeps the operand non-negative, because
            // Java's % keeps the sign. With count 4 and cursor 0, (0 + 3) % 4 = 3, which wraps to
            // the last item.
            GameMain.cursor = (GameMain.cursor + count - 1) % count;
        } else if (action == DOWN) {
            GameMain.cursor = (GameMain.cursor + 1) % count;
        }
    }

    private void selectMainMenu() {
        switch (GameMain.cursor) {
            case 0:
                // Money and tiers are cleared before the first mission is briefed.
                GameMain.resetState();
                showBriefing();
                return;
            case 1:
                // Without a save the menu stays.
                if (GameMain.hasSave()) {
                    GameMain.loadGame();
                    // Values derived from the loaded tiers, such as maxHealth, are recomputed
                    // before play.
                    GameMain.refreshStats();
                    showBriefing();
                }
                return;
            case 2:
                GameMain.vibrateOn = !GameMain.vibrateOn;
                // The toggle is saved at once. vibrateIfEnabled then gives feedback only when the
                // new value is on.
                GameMain.saveGame();
                GameMain.vibrateIfEnabled();
                return;
            case 3:
                page = 0;
                text = GameMain.helpTexts[0];
                state = 4;
                return;
            default:
        }
    }

    private void showBriefing() {
        page = -1;
        // missionIndex counts from 1, so mission 3 shows missionTexts[2].
        text = GameMain.missionTexts[GameMain.missionIndex - 1];
        state = 4;
    }

    // 下页: the briefing goes on to the battle, the last help page back to the main menu
    private void nextPage() {
        if (page < 0) {
            startBattle();
        } else if (++page < GameMain.helpTexts.length) {
            text = GameMain.helpTexts[page];
        } else {
            // The cursor is left on the Help item.
            state = 1;
        }
    }

    private void startBattle() {
        GameMain.level = GameMain.missionIndex;
        // Each battle starts at full energy and full health.
        player.energy = 5000;
        player.unit.health = GameMain.maxHealth;
        try {
            GameMain.mapImage = Image.createImage("/res/png/Map.png");
            GameMain.hudImage = Image.createImage("/res/png/hud.png");
        } catch (Exception e) {
            System.out.println("Map.png err!!");
        }
        // The map is drawn once into a screen-sized buffer that each paint of the battle shows.
        GameMain.mapBufferImage = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
        // map is indexed [x][y], and drawTile is called for every cell.
        for (int x = 0; x < GameMain.map.length; x++) {
            for (int y = 0; y < GameMain.map[x].length; y++) {
                GameMain.drawTile(x, y, GameMain.map[x][y]);
            }
        }
        // state changes last, so the paint thread cannot show state 0 before the buffer is built.
        state = 0;
    }

    private void openAssembly() {
        TankAssemblyScreen.loadTankSprites();
        assemblyScreen = new TankAssemblyScreen();
        // Index and owned tier start equal, so no upgrade is pending when the screen opens.
        assemblyScreen.bodyIndex = assemblyScreen.ownedBody = GameMain.bodyType;
        assemblyScreen.cannonIndex = assemblyScreen.ownedCannon = GameMain.cannonType;
        state = 6;
    }
}
