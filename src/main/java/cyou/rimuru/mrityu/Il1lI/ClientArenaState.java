package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

// The client's copy of the arena and ritual state sent by the server (I11ll): the arena floor Y (-1 when
// there is no arena), the stage mask, the ritual charge and the phase. The server resends it while the
// player is in range; without a fresh copy for STALE_TICKS ticks, or in another level, it is no longer valid.
public final class ClientArenaState {
    static final int STALE_TICKS = 200;

    private static int baseY = -1;
    private static int mask;
    private static int charge;
    private static int phase;
    private static int age = STALE_TICKS;
    /** Whether the charge fell at the last change, so that only the first fall of a drain plays its cue. */
    private static boolean draining;
    private static ClientLevel level;

    private ClientArenaState() {
    }

    /** Takes a new copy from the server; near the altar, a change of the charge against a fresh copy plays its notes. */
    public static void receive(I11ll state) {
        boolean fresh = isFresh();
        int previousCharge = charge;
        int previousPhase = phase;
        boolean falling = state.slot() < previousCharge;
        boolean drainStarts = falling && !draining;
        draining = falling || state.slot() == previousCharge && draining;
        baseY = state.containerId();
        mask = state.revision();
        charge = state.slot();
        phase = state.button();
        age = 0;
        level = Minecraft.getInstance().level;
        if (fresh) {
            I1IIl.playNoteBlock(Minecraft.getInstance(), baseY, previousCharge, charge, previousPhase, phase, drainStarts);
        }
    }

    /** Ages the copy by one client tick. */
    public static void tick(Minecraft minecraft) {
        if (minecraft.level != level) {
            clear();
            level = minecraft.level;
        } else if (age < STALE_TICKS) {
            age++;
        }
    }

    /** Forgets the copy. */
    public static void clear() {
        baseY = -1;
        mask = 0;
        charge = 0;
        phase = 0;
        age = STALE_TICKS;
        draining = false;
    }

    /** Whether the copy is fresh. */
    public static boolean isFresh() {
        return age < STALE_TICKS;
    }

    /** The arena floor Y, or -1. */
    public static int getBaseY() {
        return baseY;
    }

    /** The ritual charge. */
    public static int getCharge() {
        return charge;
    }

    /** The stage mask. */
    public static int getMask() {
        return mask;
    }

    /** The phase. */
    public static int getPhase() {
        return phase;
    }
}
