/*
 * Runs the tamper boss phase as a TimedBossEvent, with progress kept in the TamperState singleton.
 * An event waits at least 20 ticks for a live boss, then calls start exactly once. start caches
 * the server, boss id and position, sets the count to tier+1 and sends a BossPacket to all
 * players. While the count stays above 1, the static tick pauses game elements, resets flying
 * counters and rebroadcasts on every tenth counter value; a count of exactly 1 ends the phase
 * through stop. The static fields are shared by all instances, and reset clears them.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.BossPacket;
import cyou.rimuru.rimulib.net.RimuNet;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TamperBossEvent extends TimedBossEvent {
    /**
     * stop broadcasts only to the server cached here; a null or different server still clears the
     * state but sends nothing.
     */
    private static MinecraftServer cachedServer;
    /**
     * -1 until start runs, and again after reset.
     */
    private static int bossId = -1;
    private static Vec3 position = Vec3.ZERO;
    private final UUID ownerId;
    /**
     * Keeps runTick from calling start more than once per instance.
     */
    private boolean notified;

    TamperBossEvent(final II1l caster, final long endTick) {
        this(caster, endTick, null);
    }

    TamperBossEvent(final II1l caster, final long endTick, final UUID ownerId) {
        super(BossEventKind.TAMPER_BOSS, caster, caster.position(), caster.position(), endTick);
        this.ownerId = ownerId;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    protected void runTick(final int ticks) {
        final II1l source = this.liveBoss();
        // Example: at tick 25, with the boss gone and this event's boss still the tamper source,
        // the phase stops. At tick 20 exactly with the boss gone, nothing happens.
        if (this.notified || ticks < 20 || source == null) {
            if (ticks > 20 && source == null && this.bossUuid.equals(TamperState.INSTANCE.getSourceId())) {
                stop(this.serverLevel.getServer());
            }
            return;
        }
        this.notified = true;
        // Tier 100 sets the count to 101.
        TamperBossEvent.start(this.serverLevel.getServer(), source, 100);
    }

    @Override
    protected void onDropped() {
        // Stops only if this event's boss is the source and either the event has an owner or no
        // target is set.
        if (this.bossUuid.equals(TamperState.INSTANCE.getSourceId()) && (this.ownerId != null || TamperState.INSTANCE.getTargetId() == null)) {
            TamperBossEvent.stop(this.serverLevel.getServer());
        }
    }

    public static boolean isActive() {
        return TamperState.INSTANCE.getCount() > 0;
    }

    static void setTarget(final UUID uuid, final long endTick) {
        TamperState.INSTANCE.setTarget(uuid, endTick);
    }

    public static boolean isOtherTarget(final Entity entity) {
        final UUID id = TamperState.INSTANCE.getTargetId();
        // False when no target is set, the target has expired by the entity's level time, the
        // entity is null, or the entity is the target itself.
        return id != null && entity != null && entity.level().getGameTime() < TamperState.INSTANCE.getEndTick() && !id.equals(entity.getUUID());
    }

    public static boolean isTarget(final Entity entity) {
        final UUID id = TamperState.INSTANCE.getTargetId();
        return id != null && entity != null && entity.level().getGameTime() < TamperState.INSTANCE.getEndTick() && id.equals(entity.getUUID());
    }

    static void start(final MinecraftServer server, final II1l caster, final int tier) {
        TamperBossEvent.start(server, caster, tier, false);
    }

    static void start(final MinecraftServer server, final II1l caster, final int tier, final boolean visible) {
        TamperBossEvent.cachedServer = server;
        TamperBossEvent.bossId = caster.getId();
        TamperBossEvent.position = caster.position();
        // Tier 0 gives count 1, which the next tick call turns into stop.
        TamperState.INSTANCE.setActive(tier + 1, caster.getUuid(), visible);
        broadcast(server, TamperState.INSTANCE.getCount(), visible);
    }

    static void stopIfSource(final MinecraftServer server, final UUID ownerId) {
        // Applies only to visible phases whose source matches ownerId.
        if (TamperState.INSTANCE.isVisible() && ownerId != null && ownerId.equals(TamperState.INSTANCE.getSourceId())) {
            stop(server);
        }
    }

    static void stop(final MinecraftServer server) {
        if (TamperState.INSTANCE.getCount() <= 0) {
            return;
        }
        final boolean visible = TamperState.INSTANCE.isVisible();
        // The state is cleared before the server check, so the phase ends even when nothing is
        // broadcast.
        TamperState.INSTANCE.setActive(0, null, false);
        if (server == null || server != TamperBossEvent.cachedServer) {
            return;
        }
        broadcast(server, 0, visible);
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Resends each player's open container contents after the phase ends.
            player.containerMenu.sendAllDataToRemote();
        }
    }

    public static void tick(final MinecraftServer server) {
        final int count = TamperState.INSTANCE.getCount();
        if (count <= 0) {
            return;
        }
        if (count == 1) {
            stop(server);
            return;
        }

        final int tick = TamperState.INSTANCE.TAMPER_BOSS_INCREMENT_TICK();
        // Pause game elements and keep players from being kicked for flying meanwhile.
        server.tickRateManager.runGameElements = false;
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.resetFlyingTicks();
        }

        // The value from TAMPER_BOSS_INCREMENT_TICK is broadcast only when it is a multiple of 10.
        if (tick % 10 == 0) {
            broadcast(server, tick, TamperState.INSTANCE.isVisible());
        }
    }

    private static void broadcast(final MinecraftServer server, final int counter, final boolean visible) {
        // The counter is sent minus 1 and floored at 0, so stop's 0 and a count of 1 both send 0,
        // and count 101 sends 100. The last flag is the inverse of visible.
        final BossPacket packet = new BossPacket(
                Math.max(0, counter - 1),
                TamperBossEvent.bossId,
                TamperBossEvent.position.x,
                TamperBossEvent.position.y,
                TamperBossEvent.position.z,
                !visible
        );
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            RimuNet.send(player, packet);
        }
    }

    static void reset() {
        // Until start runs again, stop sees no cached server and will not broadcast.
        TamperBossEvent.cachedServer = null;
        TamperBossEvent.bossId = -1;
    }
}
