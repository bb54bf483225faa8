/*
 * Keeps one player's score, lives, position, power-ups and a stack of Effect instances, one for
 * each bomb the player may hold. reset restores the starting loadout, with the invulnerability
 * period timed from the moment of the call. applyPowerUp turns a code from 0 to 6 into one change
 * and records that power-up's display name.
 */
import java.util.Stack;

public class PlayerState {

    public int lives;
    public int score;
    public boolean invulnerable;
    public long invulnerableStart;
    public boolean shielded;
    public int[] scores;
    public byte powerLevel;
    public byte bombCount;
    public boolean shieldCracker;
    public byte lifeCount;
    public boolean alive;
    public int speed;
    public String lastPowerUp = "";
    public Stack effects;
    // position in quarter cells, four to a cell
    public int posX;
    public int posY;
    // the step of the last move, one of GameScreen.DIRECTIONS
    public int[] direction;

    public PlayerState() {
        shielded = false;
        shieldCracker = false;
        effects = new Stack();
        this.alive = true;
    }

    /**
     * Score, lives, lifeCount, position and shielded are left as they were.
     */
    public void reset() {
        powerLevel = 1;
        bombCount = 1;
        // Clearing the stack and then pushing one Effect keeps the stack size equal to bombCount,
        // which is set to 1 above.
        effects.removeAllElements();
        effects.push(new Effect());
        speed = 150;
        shieldCracker = false;
        alive = true;
        invulnerable = true;
        invulnerableStart = System.currentTimeMillis();
    }

    public void applyPowerUp(int p) {
        // Any code other than 0 to 6 changes nothing, not even lastPowerUp.
        switch (p) {
            case 0:
                this.shielded = true;
                lastPowerUp = "Shield";
                break;
            case 1:
                this.invulnerable = true;
                lastPowerUp = "Invulnerable";
                this.invulnerableStart = System.currentTimeMillis();
                break;
            case 2:
                this.lifeCount++;
                lastPowerUp = "Life";
                break;
            case 3:
                this.shieldCracker = true;
                lastPowerUp = "Shieldcracker";
                break;
            case 4:
                // Bombs are capped at five, and each extra bomb pushes one more Effect, so the
                // stack size keeps tracking bombCount.
                if (bombCount < 5) {
                    bombCount++;
                    effects.push(new Effect());
                }
                lastPowerUp = "Firecracker";
                break;
            case 5:
                if (powerLevel < 3) {
                    powerLevel++;
                }
                lastPowerUp = "Power Up";
                break;
            case 6:
                // Speed falls in steps of 50 and stops at 100; for example, 150 becomes 100, and
                // later pickups leave it there.
                if (this.speed > 100) {
                    this.speed -= 50;
                }
                lastPowerUp = "Speed Up";
                break;
        }
    }
}
