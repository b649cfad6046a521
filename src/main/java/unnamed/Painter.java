package unnamed;

public interface Painter {
    void drawOn(Mover attacker, int damage, int x, int y, int dir);

    boolean isHit(int mode, int x, int y);

    boolean update(Mover other);
}
