package cyou.rimuru.mrityu.boss;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The boss's own dimension, where no terrain is carved or pushed, and where each tracked boss last
 * stood outside it. A boss inside it is held: it takes no damage and is not ticked, and only
 * players inside it too can reach it.
 */
public final class SanctumDimension {

    public static final ResourceKey<Level> KEY =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("mrityu", "sanctum"));
    /**
     * Chunk ticket that keeps a boss sequence's chunks loaded and ticking. Its users add it again while they
     * need the chunks (IIlII and TerrainBreach every 20 ticks) and let it lapse when done, so it lasts a while.
     */
    public static final TicketType SEQUENCE_TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("mrityu", "sequence"),
            new TicketType(100L, TicketType.FLAG_LOADING | TicketType.FLAG_SIMULATION));

    private static final Map<UUID, OutsidePosition> SNAPSHOTS = new HashMap<>();

    private SanctumDimension() {
    }

    /** Forgets every snapshot when the server stops. */
    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> SNAPSHOTS.clear());
    }

    /** Where the boss last stood outside the dimension, or null. */
    public static OutsidePosition snapshotOf(BaseEntity boss) {
        return SNAPSHOTS.get(boss.getUuid());
    }

    /** Whether the boss is inside the dimension (kept in its record). */
    public static boolean isInsideForRecord(BaseEntity boss) {
        return inside(boss.getLevel());
    }

    /** Whether the player may turn projectiles aside: not from inside the dimension. */
    public static boolean mayDeflectProjectiles(Player player) {
        return !inside(player.level());
    }

    /** Whether the player can reach the boss: both inside the dimension or both outside it. */
    public static boolean canReach(Player player, BaseEntity boss) {
        return inside(player.level()) == inside(boss.getLevel());
    }

    /** Whether the boss is held inside the dimension this tick. */
    public static boolean isHeld(BaseEntity boss) {
        return inside(boss.getLevel());
    }

    /** A reborn boss starts without a snapshot. */
    public static void forgetSnapshot(BaseEntity boss) {
        SNAPSHOTS.remove(boss.getUuid());
    }

    /** Whether the boss takes no damage. */
    public static boolean isDamageImmune(BaseEntity boss) {
        return inside(boss.getLevel());
    }

    /** Snapshots every tracked boss outside the dimension and drops those no longer tracked. */
    public static void updateSnapshots(MinecraftServer server) {
        Set<UUID> tracked = new HashSet<>();
        for (II1l boss : IllI.allBosses()) {
            tracked.add(boss.getUuid());
            Level level = boss.getLevel();
            if (level != null && !inside(level)) {
                SNAPSHOTS.put(boss.getUuid(), new OutsidePosition(level.dimension(), boss.position(), boss.getYRot()));
            }
        }
        SNAPSHOTS.keySet().retainAll(tracked);
    }

    private static boolean inside(Level level) {
        return level != null && level.dimension() == KEY;
    }

    /** A position outside the dimension: its level, point and yaw. */
    public static final class OutsidePosition {
        public final ResourceKey<Level> dimension;
        public final Vec3 position;
        public final float yaw;

        OutsidePosition(ResourceKey<Level> dimension, Vec3 position, float yaw) {
            this.dimension = dimension;
            this.position = position;
            this.yaw = yaw;
        }
    }
}
