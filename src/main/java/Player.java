/**
 * The player: energy runs 0..5000 and the HUD's bar shows it.
 */
public final class Player {
    public long energy;
    public Unit unit = new Unit();
}
