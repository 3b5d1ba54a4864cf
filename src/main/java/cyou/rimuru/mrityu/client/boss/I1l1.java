package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.I1lI1;
import cyou.rimuru.mrityu.boss.ll1I;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;

// The client's copy of each boss's running cast, from the server's I1lI1 syncs: which move, when it
// started, when it strikes and how far it has run, counted on between syncs by the client tick.
public final class I1l1 {
    private static final Int2ObjectOpenHashMap<IIII> CASTS = new Int2ObjectOpenHashMap<>();
    private static long clientTicks;

    private I1l1() {
    }

    public static void do_(I1lI1 payload) {
        CASTS.put(payload.bossId(), new IIII(payload.variant(), payload.startTick(), payload.now(),
                payload.fightTick(), payload.phase(), payload.players(), payload.extra(), clientTicks));
    }

    public static void if_() {
        CASTS.clear();
    }

    public static void do__2() {
        clientTicks++;
    }

    public static IIII do__3(int bossId) {
        return CASTS.get(bossId);
    }

    /** The boss's cast only if it is the one that started at startTick. */
    public static IIII do__4(int bossId, long startTick) {
        IIII cast = CASTS.get(bossId);
        return cast != null && cast.startTick == startTick ? cast : null;
    }

    public static final class IIII {
        /** Move id. */
        public final int if_;
        /** Tick the move strikes at, counted from its start; -1 while the server has not fixed it. */
        public final int int_;
        /** Per slot x, y, z in eighths of a block and the tick it starts at. */
        public final int[] if__2;
        final long startTick;
        private final int tick;
        private final int phase;
        private final int[] players;
        private final long receivedAt;

        IIII(int move, long startTick, int tick, int strikeTick, int phase, int[] players, int[] slots, long receivedAt) {
            this.if_ = move;
            this.startTick = startTick;
            this.tick = tick;
            this.int_ = strikeTick;
            this.phase = phase;
            this.players = players;
            this.if__2 = slots;
            this.receivedAt = receivedAt;
        }

        /** Ticks since the move started. */
        public float do_(float partialTick) {
            return tick + (clientTicks - receivedAt) + partialTick;
        }

        /** Ticks since the strike, or NaN before the server fixed it. */
        public float if_(float partialTick) {
            return int_ < 0 ? Float.NaN : do_(partialTick) - int_;
        }

        /** Tick the move strikes at: the fixed one, else the move's charge time. */
        public int if__2() {
            return int_ >= 0 ? int_ : ll1I.scaledBase(if_);
        }

        /** Whether the local player fights in it. */
        public boolean for_() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) {
                return false;
            }
            for (int id : players) {
                if (id == minecraft.player.getId()) {
                    return true;
                }
            }
            return false;
        }

        /** Whether the cast was broken off (phase 4) rather than run to its end. */
        public boolean if__3() {
            return phase == 4;
        }
    }
}
