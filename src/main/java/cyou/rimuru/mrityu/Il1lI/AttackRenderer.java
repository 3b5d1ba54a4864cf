package cyou.rimuru.mrityu.Il1lI;

// The client renderer of one boss attack: registered by attack name in I1l1 and called for each running
// instance of that attack.
public interface AttackRenderer {
    /** Draws the attack's telegraph and plays its timed sounds. */
    void drawTelegraph(IlIl attack);

    /** Adds the attack's screen effects. */
    void addScreenEffects(IlIl attack, ScreenEffects effects);

    /** Draws the attack's icon. */
    void drawIcon(IconCanvas canvas, int param);

    /** Size of the icon. */
    int iconSize();
}
