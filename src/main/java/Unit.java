/**
 * The player's tank. The HUD shows health as a percent of GameMain.maxHealth.
 */
public final class Unit {
    public int health;
}
