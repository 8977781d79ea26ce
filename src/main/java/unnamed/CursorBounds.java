package unnamed;

/**
 * One trackpad step: a pointer move (x1, y1) with one finger, a scroll (x2, y2) with more.
 * selecting holds the button during the move; released lets everything go.
 */
public class CursorBounds {
    public final int x1;
    public final int y1;
    public final int x2;
    public final int y2;
    public boolean threeFingers;
    public boolean selecting;
    public boolean released;

    public CursorBounds(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
