package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.BattleClockPayload;
import cyou.rimuru.mrityu.boss.ll1I;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;

// The client's copy of each boss's running cast, from the server's BattleClockPayload syncs: which move, when it
// started, when it strikes and how far it has run, counted on between syncs by the client tick.
public final class BossCasts {
    private static final Int2ObjectOpenHashMap<Cast> CASTS = new Int2ObjectOpenHashMap<>();
    private static long clientTicks;

    private BossCasts() {
    }

    public static void apply(BattleClockPayload payload) {
        CASTS.put(payload.bossId(), new Cast(payload.variant(), payload.startTick(), payload.now(),
                payload.fightTick(), payload.phase(), payload.players(), payload.extra(), clientTicks));
    }

    public static void clear() {
        CASTS.clear();
    }

    public static void tick() {
        clientTicks++;
    }

    public static Cast castOf(int bossId) {
        return CASTS.get(bossId);
    }

    /** The boss's cast only if it is the one that started at startTick. */
    public static Cast castStartedAt(int bossId, long startTick) {
        Cast cast = CASTS.get(bossId);
        return cast != null && cast.startTick == startTick ? cast : null;
    }

    public static final class Cast {
        /** Move id. */
        public final int moveId;
        /** Tick the move strikes at, counted from its start; -1 while the server has not fixed it. */
        public final int strikeTick;
        /** Per slot x, y, z in eighths of a block and the tick it starts at. */
        public final int[] slots;
        final long startTick;
        private final int tick;
        private final int phase;
        private final int[] players;
        private final long receivedAt;

        Cast(int move, long startTick, int tick, int strikeTick, int phase, int[] players, int[] slots, long receivedAt) {
            this.moveId = move;
            this.startTick = startTick;
            this.tick = tick;
            this.strikeTick = strikeTick;
            this.phase = phase;
            this.players = players;
            this.slots = slots;
            this.receivedAt = receivedAt;
        }

        /** Ticks since the move started. */
        public float ticksSinceStart(float partialTick) {
            return tick + (clientTicks - receivedAt) + partialTick;
        }

        /** Ticks since the strike, or NaN before the server fixed it. */
        public float ticksSinceStrike(float partialTick) {
            return strikeTick < 0 ? Float.NaN : ticksSinceStart(partialTick) - strikeTick;
        }

        /** Tick the move strikes at: the fixed one, else the move's charge time. */
        public int strikeAt() {
            return strikeTick >= 0 ? strikeTick : ll1I.scaledBase(moveId);
        }

        /** Whether the local player fights in it. */
        public boolean hasLocalPlayer() {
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
        public boolean isInterrupted() {
            return phase == 4;
        }
    }
}
