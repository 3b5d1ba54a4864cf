package cyou.rimuru.mrityu.Il1lI;

// The telegraph of the first hidden skill SkillNetwork registers: when the skill strikes, dust rises
// at each of its fixed points, the kind of ground there chosen per point; its icon is a ring.
final class GroundDustTelegraph implements AttackRenderer {
    private static final int MAX_POINTS = 12;

    @Override
    public void drawTelegraph(IlIl attack) {
        if (!attack.isInRange(0F)) {
            return;
        }
        for (int i = 0; i < Math.min(MAX_POINTS, attack.pointCount()); i++) {
            if (attack.isPointFixed(i)) {
                GroundDust.spawnRing(attack, attack.getPoint(i), attack.stateAt(i), 3.5F, attack.computeSeed() + i);
            }
        }
    }

    /** Its dust is drawn from the attack's particles after the level (AttackRuntime.submit); it asks for no screen effects. */
    @Override
    public void addScreenEffects(IlIl attack, ScreenEffects effects) {
    }

    @Override
    public void drawIcon(IconCanvas canvas, int color) {
        canvas.setColor(color);
        canvas.circle(0F, 0F, 0.8F, 0.16F);
    }

    @Override
    public int iconSize() {
        return 10;
    }
}
