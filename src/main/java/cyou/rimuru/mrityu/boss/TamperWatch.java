package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.rimulib.ModLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Records trespasses and answers them. It keeps, for the running server, how many trespasses there
 * were and how many each player or boss caused; boss damage to a trespasser is raised by that count
 * ({@link #getTamperValue}). The counts are saved with the world by the boss saved data.
 */
public final class TamperWatch {

    public static final ModLog do_ = new ModLog("TamperWatch");

    /** The most boss damage is raised by. */
    private static final float MAX_VALUE = 10.0F;

    private static MinecraftServer server;
    private static int total;
    private static final Map<UUID, Integer> counts = new HashMap<>();

    private TamperWatch() {
    }

    /** Keeps the counts per server: a starting server starts from its saved counts, a stopped one leaves none. */
    public static void do_() {
        ServerLifecycleEvents.SERVER_STARTED.register(TamperWatch::bind);
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> {
            if (stopped == server) bind(null);
        });
    }

    private static synchronized void bind(MinecraftServer next) {
        if (next == server) return;
        server = next;
        total = 0;
        counts.clear();
    }

    private static synchronized void count(UUID culprit) {
        total++;
        if (culprit != null) counts.merge(culprit, 1, Integer::sum);
    }

    public static void trespass(String text) {
        count(null);
        do_.warn("Trespass: {}", text);
    }

    /** A trespass by a player. */
    public static void do__10(String text, ServerPlayer player) {
        count(player == null ? null : player.getUUID());
        do_.warn("Trespass by {}: {}", player == null ? null : player.getUUID(), text);
    }

    /** A trespass on a boss entity, by the entity that caused it if known. */
    public static void do__3(Object entity, String text, Entity culprit) {
        count(culprit == null ? null : culprit.getUUID());
        do_.warn("Trespass on {} by {}: {}", entity, culprit, text);
    }

    /**
     * Answers a trespass on a boss, with what it carried, by the player if known: a live boss starts
     * the tamper boss event (TamperBossEvent), aimed at the player, who alone can be hit while it lasts.
     */
    public static void do__5(MinecraftServer on, Object boss, String text, Object payload, ServerPlayer player) {
        count(player == null ? null : player.getUUID());
        do_.error("Trespass on {} by {}: {} ({})", boss, player == null ? null : player.getUUID(), text, payload);
        if (!(boss instanceof II1l caster) || !(caster.getLevel() instanceof ServerLevel level) || level.getServer() != on) {
            return;
        }
        long now = level.getGameTime();
        if (player == null) {
            ActiveSkills.add(new TamperBossEvent(caster, now));
            return;
        }
        TamperBossEvent.setTarget(player.getUUID(), now + BossEventKind.TAMPER_BOSS.durationTicks);
        ActiveSkills.add(new TamperBossEvent(caster, now, player.getUUID()));
    }

    /** A boss skill that was brought back after it ended without being cancelled. */
    public static void do__6(ServerLevel level, UUID owner) {
        count(owner);
        do_.warn("Skill of {} brought back after an unrequested end", owner);
    }

    /** An entity's tick failed. */
    public static void do__18(Object entity, String text, Throwable failure) {
        count(null);
        do_.error("Tick of {} failed: {}", entity, text, failure);
    }

    /** A boss record that did not match the store; {@code hard} when it contradicts it. */
    public static void do__19(UUID boss, boolean hard) {
        count(hard ? boss : null);
        do_.warn("Record of boss {} does not match the store{}", boss, hard ? " and was refused" : "");
    }

    /** How much boss damage to the entity is raised: 1 plus its trespasses, at most 10. */
    public static synchronized float getTamperValue(LivingEntity entity) {
        return Math.min(MAX_VALUE, 1.0F + counts.getOrDefault(entity.getUUID(), 0));
    }

    /** The trespasses counted for each culprit on this server. */
    public static synchronized Map<UUID, Integer> do__12(MinecraftServer on) {
        return on == server ? new HashMap<>(counts) : new HashMap<>();
    }

    /** The trespasses counted on this server. */
    public static synchronized int do__13(MinecraftServer on) {
        return on == server ? total : 0;
    }

    /** Restores a culprit's saved count. */
    public static synchronized void do__14(MinecraftServer on, UUID culprit, int count) {
        bind(on);
        if (culprit != null && count > 0) counts.put(culprit, count);
    }

    /** Restores the saved count. */
    public static synchronized void do__15(MinecraftServer on, int count) {
        bind(on);
        total = Math.max(0, count);
    }
}
