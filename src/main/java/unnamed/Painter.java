/*
 * Declares how an object takes a hit, steps toward a point and tests hits against a Mover.
 */
package unnamed;

public interface Painter {
    void takeHit(Mover attacker, int damage, int x, int y, int dir);

    boolean stepToward(int mode, int x, int y);

    boolean hits(Mover other);
}
