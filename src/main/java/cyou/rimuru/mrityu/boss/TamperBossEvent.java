package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.BossBarPacket;
import cyou.rimuru.rimulib.net.RimuNet;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TamperBossEvent extends TimedEvent {
    private static MinecraftServer cachedServer;
    private static int dimensionId = -1;
    private static Vec3 position = Vec3.ZERO;
    private final UUID ownerId;
    private boolean notified;

    TamperBossEvent(final Caster caster, final long endTick) {
        this(caster, endTick, null);
    }

    TamperBossEvent(final Caster caster, final long endTick, final UUID ownerId) {
        super(EventType.TAMPER_BOSS, caster, caster.getId(), caster.getId(), endTick);
        this.ownerId = ownerId;
    }

    @Override
    public int getMaxTicks() {
        return 0;
    }

    @Override
    protected void onTick(final int ticks) {
        final Caster source = this.getCaster();
        if (this.notified || ticks < 20 || source == null) {
            if (ticks > 20 && source == null && this.eventId.equals(TamperState.INSTANCE.getSourceId())) {
                stop(this.host.getServer());
            }
            return;
        }
        this.notified = true;
        TamperBossEvent.start(this.host.getServer(), source, 100);
    }

    @Override
    protected void onStop() {
        if (this.eventId.equals(TamperState.INSTANCE.getSourceId()) && (this.ownerId != null || TamperState.INSTANCE.getTargetId() == null)) {
            TamperBossEvent.stop(this.host.getServer());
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
        return id != null && entity != null && entity.level().getGameTime() < TamperState.INSTANCE.getEndTick() && !id.equals(entity.getUUID());
    }

    public static boolean isTarget(final Entity entity) {
        final UUID id = TamperState.INSTANCE.getTargetId();
        return id != null && entity != null && entity.level().getGameTime() < TamperState.INSTANCE.getEndTick() && id.equals(entity.getUUID());
    }

    static void start(final MinecraftServer server, final Caster caster, final int tier) {
        TamperBossEvent.start(server, caster, tier, false);
    }

    static void start(final MinecraftServer server, final Caster caster, final int tier, final boolean visible) {
        TamperBossEvent.cachedServer = server;
        TamperBossEvent.dimensionId = caster.getDimension();
        TamperBossEvent.position = caster.getVector(Caster.POSITION_KEY);
        TamperState.INSTANCE.setActive(tier + 1, caster.getOwnerId(), visible);
        broadcast(server, TamperState.INSTANCE.getCount(), visible);
    }

    static void stopIfSource(final MinecraftServer server, final UUID ownerId) {
        if (TamperState.INSTANCE.isVisible() && ownerId != null && ownerId.equals(TamperState.INSTANCE.getSourceId())) {
            stop(server);
        }
    }

    static void stop(final MinecraftServer server) {
        if (TamperState.INSTANCE.getCount() <= 0) {
            return;
        }
        final boolean visible = TamperState.INSTANCE.isVisible();
        TamperState.INSTANCE.setActive(0, null, false);
        if (server == null || server != TamperBossEvent.cachedServer) {
            return;
        }
        broadcast(server, 0, visible);
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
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

        if (tick % 10 == 0) {
            broadcast(server, tick, TamperState.INSTANCE.isVisible());
        }
    }

    private static void broadcast(final MinecraftServer server, final int counter, final boolean visible) {
        final BossBarPacket packet = new BossBarPacket(
                Math.max(0, counter - 1),
                TamperBossEvent.dimensionId,
                TamperBossEvent.position.x,
                TamperBossEvent.position.y,
                TamperBossEvent.position.z,
                visible
        );
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            RimuNet.send(player, packet);
        }
    }

    static void reset() {
        TamperBossEvent.cachedServer = null;
        TamperBossEvent.dimensionId = -1;
    }
}
