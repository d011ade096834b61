/*
 * Boots the MIDlet in MicroEmulator's headless host with an in-memory record store and keeps the
 * one GameContext it creates. Each test resets the canvas to the main menu with no save, then
 * drives it by calling keyPressed directly. It paints into off-screen images and checks state,
 * GameMain statics and pixel colours. GameMain statics persist from test to test, so each test
 * sets the values it depends on, and the map test restores the map it alters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the game in MicroEmulator's headless host and drives it through GameContext.keyPressed.
 */
public class GameContextTest {
    /**
     * The direction and FIRE codes pass through getGameAction, so they depend on the host mapping
     * -1..-5 to those actions. -6 and -7 are the soft keys that GameContext checks by value.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final int MAP_COLOUR = 0x287828, GREEN = 0x00FF00;
    static GameContext game;

    @BeforeClass
    public static void startHost() {
        // The memory store keeps saves from outliving the run. The system class loader lets the
        // test read the same GameMain statics that the MIDlet sets.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MMidlet"});
        // Set during startApp, which Headless.main has already run.
        game = GameMain.game;
    }

    @Before
    public void mainMenuWithoutSave() throws Exception {
        // The tests paint by hand, so the repaint loop is held.
        GameContext.paused = true;
        // Deleting the store makes Continue find no save at the start of every test.
        if (GameMain.hasSave()) {
            RecordStore.deleteRecordStore("Tankwar");
        }
        // Only the screen and cursor are reset. Other GameMain statics keep what earlier tests
        // left.
        game.state = 1;
        GameMain.cursor = 0;
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Runs on the test thread with no event queue, so each key takes effect before the
            // next.
            game.keyPressed(keys[i]);
        }
    }

    static Image shot() {
        Image image = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
        // Calling paint directly also advances GameMain.tick.
        game.paint(image.getGraphics());
        return image;
    }

    static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha byte so colours compare as plain RGB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(Image image, int x, int y) {
        return pixels(image, x, y, 1, 1)[0];
    }

    // New game, then 下页 on the briefing.
    static void toBattle() {
        // The first FIRE picks New game with cursor 0 and shows the briefing. The second calls
        // startBattle.
        press(FIRE, FIRE);
        assertEquals(0, game.state);
    }

    @Test
    public void startsOnTheMainMenuAndPausingStopsTheRepaints() throws Exception {
        assertSame(game, Display.getDisplay(GameMain.midlet).getCurrent());
        assertEquals(1, game.state);
        shot();
        press(DOWN, DOWN);
        // From 0, two DOWN presses reach 2. The three UP presses go to 1, then 0, then wrap to 3.
        assertEquals(2, GameMain.cursor);
        press(UP, UP, UP);
        assertEquals(3, GameMain.cursor);

        // A second startApp must reuse the canvas. It also clears the paused flag set before the
        // test, so the loop repaints.
        GameMain.midlet.startApp();
        assertSame(game, GameMain.game);
        int tick = GameMain.tick;
        Thread.sleep(500);
        assertTrue(GameMain.tick > tick);
        // The 300 ms wait lets any repaint already under way finish before tick is sampled.
        GameMain.midlet.pauseApp();
        Thread.sleep(300);
        tick = GameMain.tick;
        Thread.sleep(500);
        assertEquals(tick, GameMain.tick);
    }

    @Test
    public void newGameResetsMoneyAndTiers() {
        // Nonzero values show that New game really resets them.
        GameMain.money = 999;
        GameMain.bodyType = 2;
        GameMain.cannonType = 3;
        press(FIRE);
        assertEquals(0, GameMain.money);
        assertEquals(0, GameMain.bodyType);
        assertEquals(0, GameMain.cannonType);
        assertEquals(4, game.state);
    }

    @Test
    public void continueNeedsASaveAndBriefsItsMission() {
        // DOWN selects Continue. With no save, FIRE leaves the menu showing.
        press(DOWN, FIRE);
        assertEquals(1, game.state);
        // 1350 leaves a remainder of 150 and 30000 a quotient of 150, both stored as negative bytes.
        int[] moneys = {1234, 1350, 30000};
        for (int i = 0; i < moneys.length; i++) {
            GameMain.money = moneys[i];
            GameMain.bodyType = 2;
            GameMain.cannonType = 1;
            GameMain.vibrateOn = true;
            GameMain.missionIndex = 3;
            GameMain.saveGame();
            // The in-memory values are cleared so every value checked afterwards must come from
            // the save.
            GameMain.resetState();
            GameMain.vibrateOn = false;
            GameMain.missionIndex = 1;
            // The cursor is still on Continue from the first press.
            game.state = 1;
            press(FIRE);
            assertEquals(moneys[i], GameMain.money);
            assertEquals(2, GameMain.bodyType);
            assertEquals(1, GameMain.cannonType);
            assertTrue(GameMain.vibrateOn);
            assertEquals(100, GameMain.maxHealth);
            assertEquals(4, game.state);
            assertEquals(GameMain.missionTexts[2], game.text);
        }
        shot();
    }

    @Test
    public void vibrationTogglesAndPersists() {
        GameMain.vibrateOn = false;
        // Two DOWN presses reach the vibration item. FIRE toggles it and saves.
        press(DOWN, DOWN, FIRE);
        assertTrue(GameMain.vibrateOn);
        GameMain.vibrateOn = false;
        GameMain.loadGame();
        assertTrue(GameMain.vibrateOn);
        // The cursor still points at vibration, so this press turns it off and saves again.
        press(FIRE);
        GameMain.loadGame();
        assertFalse(GameMain.vibrateOn);
        assertEquals(1, game.state);
    }

    @Test
    public void helpStepsThroughEveryPageBackToTheMenu() {
        // UP wraps from New game to Help.
        press(UP, FIRE);
        for (int i = 0; i < GameMain.helpTexts.length; i++) {
            assertEquals(4, game.state);
            assertEquals(GameMain.helpTexts[i], game.text);
            shot();
            // The left soft key selects like FIRE.
            press(SOFT1);
        }
        assertEquals(1, game.state);
    }

    @Test
    public void battleShowsTheMapCellsAndAHudThatFollowsThePlayer() {
        for (int x = 0; x < GameMain.map.length; x++) {
            // Every cell gets sprite 4 as a background, then two cells get sprites 1 and 2.
            Arrays.fill(GameMain.map[x], 4);
        }
        GameMain.map[10][20] = 1;
        GameMain.map[8][14] = 2;
        toBattle();
        assertEquals(5000, game.player.energy);
        assertEquals(GameMain.maxHealth, game.player.unit.health);
        Image image = shot();
        // Sprite 1 of cell (10, 20) covers 93..119 x 52..66; sprite 2 of cell (8, 14) 148..164 x 6..14.
        assertEquals(MAP_COLOUR, pixel(image, 93, 52));
        assertEquals(MAP_COLOUR, pixel(image, 119, 66));
        assertFalse(MAP_COLOUR == pixel(image, 120, 66));
        assertEquals(MAP_COLOUR, pixel(image, 148, 6));
        assertEquals(MAP_COLOUR, pixel(image, 164, 14));
        assertFalse(MAP_COLOUR == pixel(image, 147, 6));

        int bar = GameMain.screenHeight - 25;
        // The energy bar starts at x = 48 and is 80 pixels long at 5000. At 2500 it should end at
        // 48 + 80 * 2500 / 5000 = 88.
        assertEquals(0xFA0000, pixel(image, 48 + 80, bar));
        // A 48x16 area at the left of the bar, captured at full health, should change when health
        // falls to a fifth.
        int[] fullHealth = pixels(image, 0, GameMain.screenHeight - 32, 48, 16);
        game.player.energy = 2500;
        game.player.unit.health = GameMain.maxHealth / 5;
        image = shot();
        assertEquals(0xAF0000, pixel(image, 48 + 40, bar));
        assertFalse(0xAF0000 == pixel(image, 48 + 41, bar));
        assertFalse(Arrays.equals(fullHealth, pixels(image, 0, GameMain.screenHeight - 32, 48, 16)));
        // A fresh 40 by 40 array of zeros replaces the altered map, so later battles do not draw
        // these cells.
        GameMain.map = new int[40][40];
    }

    @Test
    public void inGameMenuSavesAndCloses() {
        toBattle();
        GameMain.money = 777;
        press(SOFT1);
        assertEquals(3, game.state);
        shot();
        // DOWN moves to Save and FIRE saves. The menu stays open, which is why the right soft key
        // then returns to battle.
        press(DOWN, FIRE);
        assertTrue(GameMain.hasSave());
        GameMain.money = 0;
        GameMain.loadGame();
        assertEquals(777, GameMain.money);
        press(SOFT2);
        assertEquals(0, game.state);
    }

    @Test
    public void leavingTheBattleAsksFirst() {
        toBattle();
        press(SOFT2);
        assertEquals(2, game.state);
        shot();
        // Pressing back a second time cancels the prompt. Back then the left soft key confirms and
        // releases the map image.
        press(SOFT2);
        assertEquals(0, game.state);
        assertNotNull(GameMain.mapImage);
        press(SOFT2, SOFT1);
        assertEquals(1, game.state);
        assertNull(GameMain.mapImage);
    }

    static TankAssemblyScreen toAssembly(int body, int cannon) {
        toBattle();
        GameMain.bodyType = body;
        GameMain.cannonType = cannon;
        // The left soft key opens the menu on item 0, and FIRE opens assembly there.
        press(SOFT1, FIRE);
        assertEquals(6, game.state);
        return game.assemblyScreen;
    }

    @Test
    public void assemblyStepsTiersAndPricesAndMarksTheRow() {
        TankAssemblyScreen screen = toAssembly(1, 0);
        assertEquals(1, screen.ownedBody);
        // Two LEFT presses from tier 1 end at 0. Three RIGHT presses from tier 1 end at 3, so the
        // index is expected to stop at both ends.
        press(LEFT, LEFT);
        assertEquals(0, screen.bodyIndex);
        assertEquals(100, screen.bodyUpgrade);
        press(RIGHT);
        assertEquals(0, screen.bodyUpgrade);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, screen.bodyIndex);
        assertEquals(3600, screen.bodyUpgrade);
        // DOWN moves to the cannon row. RIGHT raises the cannon from 0 to 1 at a price of 500.
        press(DOWN, RIGHT);
        assertEquals(1, screen.cannonIndex);
        assertEquals(500, screen.cannonUpgrade);
        Image image = shot();
        // The green mark appears on the cannon row at offset 84 and not on the body row at 56.
        assertEquals(GREEN, pixel(image, screen.originX + 12, screen.originY + 84));
        assertFalse(GREEN == pixel(image, screen.originX + 12, screen.originY + 56));
        press(SOFT2);
        assertEquals(3, game.state);
    }

    @Test
    public void buyingChargesTheNewPartsOnlyWhenMoneyCoversThem() {
        TankAssemblyScreen screen = toAssembly(0, 0);
        // 100 does not cover a one-tier body upgrade, so FIRE must leave money, tier and screen
        // unchanged.
        GameMain.money = 100;
        press(RIGHT, FIRE);
        assertEquals(100, GameMain.money);
        assertEquals(0, GameMain.bodyType);
        assertEquals(0, screen.ownedBody);

        GameMain.money = 5000;
        // The body is already at index 1, so two more RIGHT presses reach 3, priced at 3600. The
        // cannon goes to 1 for 500, which leaves 5000 - 4100 = 900.
        press(RIGHT, RIGHT, DOWN, RIGHT, FIRE);
        assertEquals(5000 - 3600 - 500, GameMain.money);
        assertEquals(3, screen.ownedBody);
        assertEquals(1, screen.ownedCannon);
        assertEquals(0, screen.bodyUpgrade + screen.cannonUpgrade);
        assertEquals(160, GameMain.maxHealth);
        assertEquals(15, GameMain.splashRadius);
        assertEquals(8, GameMain.shellCount);
        // Loading after the money is cleared shows that the purchase was saved.
        GameMain.money = 0;
        GameMain.loadGame();
        assertEquals(900, GameMain.money);
        assertEquals(3, GameMain.bodyType);
    }
}
