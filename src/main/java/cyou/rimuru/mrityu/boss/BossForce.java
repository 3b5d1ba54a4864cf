package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.tamper.Ledger;
import cyou.rimuru.mrityu.tamper.Tampers;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.scores.PlayerTeam;

@SuppressWarnings("unused")
public final class BossForce {

    private BossForce() {
    }

    public static volatile boolean clientDown;

    /**
     * Invoked via {@link #clientFell}; null until set.
     */
    public static volatile Consumer<Object> clientDeath;

    private static final Ledger LEDGER = Tampers.INSTANCE;

    /**
     * Non-player entities currently forced down, tracked by identity.
     */
    private static final Set<Object> DOWN = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * Players currently carried, tracked by identity.
     */
    private static final Set<Object> CARRIED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * True while {@link #DOWN} is non-empty; fast-path guard before the set lookup.
     */
    private static volatile boolean creatures;

    /**
     * True while {@link #CARRIED} is non-empty; fast-path guard before the set lookup.
     */
    private static volatile boolean carrying;

    public static boolean answering() {
        return LEDGER.isAnswering();
    }

    public static void respawning(Object player) {
        if (player instanceof ServerPlayer sp) {
            l1ll.rememberRespawn(sp);
            LEDGER.respawned(sp);
        }
    }

    public static void clientFell(Object player) {
        Consumer<Object> callback = clientDeath;
        if (callback != null) {
            callback.accept(player);
        }
    }

    public static void turnBegins(Object server) {
        if (server instanceof MinecraftServer minecraftServer) {
            l1ll.onServerTick(minecraftServer);
        }
    }

    public static void turnEnds(Object server) {
        if (server instanceof MinecraftServer minecraftServer) {
            l1ll.postTick(minecraftServer);
        }
    }

    static void force(LivingEntity entity) {
        if (entity instanceof Player) {
            return;
        }
        DOWN.add(entity);
        creatures = true;
    }

    static void release(Object entity) {
        DOWN.remove(entity);
        creatures = !DOWN.isEmpty();
    }

    /**
     * Players resolve via the ledger; other entities via the forced-down set.
     */
    public static boolean forced(Object entity) {
        if (entity instanceof ServerPlayer) {
            return LEDGER.isForced((Object) entity);
        }
        return creatures && DOWN.contains(entity);
    }

    public static boolean forcedListener(Object listener) {
        return listener instanceof ServerGamePacketListenerImpl impl && LEDGER.isForced((Object) impl.player);
    }

    /**
     * Forces the health of a forced entity to zero.
     */
    public static void zero(Object living) {
        if (living instanceof LivingEntity entity && forced(living)) {
            entity.getEntityData().set(LivingEntity.DATA_HEALTH_ID, 0.0F);
        }
    }

    public static boolean holds(Object player) {
        return player instanceof ServerPlayer sp && LEDGER.isHolding(sp.getUUID());
    }

    /**
     * Player damage path: runs vanilla's pre-checks unless the source is exempt, then applies the damage.
     */
    public static boolean hurt(Object self, Object level, Object damageSource, float amount) {
        ServerPlayer player = (ServerPlayer) self;
        ServerLevel serverLevel = (ServerLevel) level;
        DamageSource damage = (DamageSource) damageSource;
        if (player.isRemoved()) {
            return false;
        }
        // Exempt sources skip the invulnerability, gamerule, PvP and difficulty checks.
        if (!l1ll.isCustomSource(damage)) {
            if (player.getAbilities().invulnerable && !damage.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return false;
            }
            ServerGamePacketListenerImpl connection = player.connection;
            if (connection != null && !connection.hasClientLoaded() && !damage.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return false;
            }
            GameRules rules = serverLevel.getGameRules();
            if ((damage.is(DamageTypeTags.IS_DROWNING) && !rules.get(GameRules.DROWNING_DAMAGE))
                    || (damage.is(DamageTypeTags.IS_FALL) && !rules.get(GameRules.FALL_DAMAGE))
                    || (damage.is(DamageTypeTags.IS_FIRE) && !rules.get(GameRules.FIRE_DAMAGE))
                    || (damage.is(DamageTypeTags.IS_FREEZING) && !rules.get(GameRules.FREEZE_DAMAGE))) {
                return false;
            }
            Entity attacker = damage.getEntity();
            if (attacker instanceof AbstractArrow arrow) {
                attacker = arrow.getOwner();
            }
            if (attacker instanceof Player attackerPlayer && attackerPlayer != player && !pvp(serverLevel, player, attackerPlayer)) {
                return false;
            }
            if (damage.scalesWithDifficulty()) {
                amount = switch (serverLevel.getDifficulty()) {
                    case PEACEFUL -> 0.0F;
                    case EASY -> Math.min(amount / 2.0F + 1.0F, amount);
                    case HARD -> amount * 3.0F / 2.0F;
                    default -> amount;
                };
            }
            if (amount == 0.0F) {
                return false;
            }
        }
        return l1ll.applyPooledDamage(serverLevel, player, damage, amount);
    }

    private static boolean pvp(ServerLevel level, ServerPlayer self, Player attacker) {
        if (!level.isPvpAllowed()) {
            return false;
        }
        PlayerTeam selfTeam = self.getTeam();
        return selfTeam == null || !selfTeam.isAlliedTo(attacker.getTeam()) || selfTeam.isAllowFriendlyFire();
    }

    /**
     * Reset the forced-down and carried state and the pins.
     */
    static void clear() {
        DOWN.clear();
        creatures = false;
        CARRIED.clear();
        carrying = false;
        TamperBossEvent.reset();
    }

    /**
     * Add/remove a player in the carried set and keep the volatile fast-path flag in step.
     */
    static void carry(ServerPlayer player, boolean pinned) {
        if (pinned) {
            CARRIED.add(player);
        } else {
            CARRIED.remove(player);
        }
        carrying = !CARRIED.isEmpty();
    }

    /**
     * Drop carried entries that are not players currently in the server's player list.
     */
    static void tidy(MinecraftServer server) {
        if (!carrying) {
            return;
        }
        synchronized (CARRIED) {
            Iterator<Object> iterator = CARRIED.iterator();
            while (iterator.hasNext()) {
                Object member = iterator.next();
                if (!(member instanceof ServerPlayer player) || server.playerList.getPlayer(player.getUUID()) != player) {
                    iterator.remove();
                }
            }
        }
        carrying = !CARRIED.isEmpty();
    }

    /**
     * Checks the carried set by object identity, not by uuid.
     */
    public static boolean carried(Object player) {
        return carrying && CARRIED.contains(player);
    }

    public static boolean pinned(ServerPlayer player) {
        return carried(player) || (LEDGER.isPinned(player.getUUID()) && !BossBattle.isExempt(player.getUUID())) || TamperBossEvent.isActive();
    }

    public static boolean carriedListener(Object listener) {
        return carrying && listener instanceof ServerGamePacketListenerImpl impl && CARRIED.contains(impl.player);
    }

    public static boolean carriedInventory(Object inventory) {
        return carrying && inventory instanceof Inventory inv && CARRIED.contains(inv.player);
    }

    public static boolean forcedCreature(Object entity) {
        return creatures && !(entity instanceof Player) && DOWN.contains(entity);
    }

    /**
     * Death handling for a forced-down non-player entity; fires the after-death event when a source is given.
     */
    public static void diedLiving(Object entity, Object damageSource) {
        if (entity instanceof LivingEntity living && !(entity instanceof Player) && DOWN.contains(entity)) {
            BossHealth.forget(living);
            if (damageSource instanceof DamageSource source) {
                told(living, source);
            }
        }
    }

    /**
     * Death handling for a forced player; fires the after-death event when a source is given.
     */
    public static void died(Object player, Object damageSource) {
        if (player instanceof ServerPlayer sp && LEDGER.isForced((Object) sp)) {
            l1ll.markRevived(sp);
            if (damageSource instanceof DamageSource source) {
                told(sp, source);
            }
        }
    }

    /**
     * Fires Fabric's AFTER_DEATH event; a listener failure is logged, not rethrown.
     */
    private static void told(LivingEntity living, DamageSource source) {
        try {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(living, source);
        } catch (RuntimeException exception) {
            MrityuDemo.LOGGER.warn(message(), new Object[]{exception});
        }
    }
    
    /**
     * Resolves the warning message through the decoding bootstrap, caching the result or the linkage error in cell 0.
     */
    private static String message() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError linkage) {
                linked = Linkage.keep(0, null, linkage);
            }
        }
        return (String) linked.get();
    }
    
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(BossForce.class, "", bootstrapType());
                linked = Linkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException linkage) {
                linked = Linkage.keep(1, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linked = Linkage.keep(1, null, linkage);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        Class<?>[] argument = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, argument);
    }

    /**
     * Decodes an encoded constant: XORs its chars with an LCG stream seeded from the lookup class and name,
     * then returns a long, an int or an interned string depending on the requested type.
     */
    @SuppressWarnings("rawtypes")
    private static Object decode(MethodHandles.Lookup lk, String methodName, Class klass, String encoded) {
        int s = lk.lookupClass().getName().hashCode() * 31 + methodName.hashCode() ^ 0x79a4d6b1;
        char[] b = encoded.toCharArray();
        for (int i = 0; i < b.length; i++) {
            s = s * 1103515245 + 12345;
            b[i] ^= s >>> 16;
        }
        if (klass == long.class) {
            return ((long) b[0] << 48) | ((long) b[1] << 32) | ((long) b[2] << 16) | b[3];
        }
        if (klass == int.class) {
            return (b[0] << 16) | b[1];
        }
        return new String(b).intern();
    }

    /**
     * A cached link result: either a value or the linkage error to rethrow. The first published result per cell wins.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int key, Object value, LinkageError error) {
            Linkage next = new Linkage(value, error);
            cells.compareAndSet(key, null, next);
            return cells.get(key);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        // Invokes a call-site bootstrap and checks the result is a CallSite of the requested type.
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        // Invokes a constant bootstrap and converts its result to the requested type.
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        // Maps a reflective lookup failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError linkage = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(thrown.getMessage());
            }
            linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkage;
        }
        
        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <Throws extends Throwable> RuntimeException pass(Throwable thrown) throws Throws {
            throw (Throws) thrown;
        }
        
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
    }
}
