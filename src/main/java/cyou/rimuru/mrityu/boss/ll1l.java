/*
 * Collects damage dealt to living entities during a server tick and, at the end of that tick,
 * sends nearby players packets that describe it. track merges hits into a shared insertion-ordered
 * map keyed by damage kind and target UUID, summing amounts and settling a priority. flush runs
 * after every server tick: it empties the map, splits hits by level, keeps those within RANGE of
 * each player, sorts them nearest first and groups them by kind into packets of at most 64. The
 * map has no locking, so track and flush must run on the same thread.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1llI;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ll1l
{
    private ll1l() {}

    /**
     * Compared in squared form against distanceToSqr, so 160 becomes 25600.
     */
    static final double RANGE = 160.0;
    /**
     * Insertion order decides how hits at equal distance are ordered, because the later list sort
     * is stable.
     */
    private static final java.util.Map<String, TrackedHit> pending = new java.util.LinkedHashMap<>();
    private static int sentCount;
    /**
     * A summed total at or above this value makes a hit priority 1, unless a higher rule applies
     * first.
     */
    private static final float THRESHOLD = 1000.0F;

    public static void register()
    {
        // Each call adds another tick listener, so calling do_ twice would run flush twice
        // per tick.
        ServerTickEvents.END_SERVER_TICK.register(ll1l::flush);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Pending hits are dropped only if the server already reports itself stopped at this
            // point.
            if (server.isStopped()) {
                pending.clear();
            }
        });
    }

    static void track(ServerLevel level, LivingEntity target, DamageSource source,
                      float amount, boolean forceDetailed)
    {
        // Non-positive amounts are ignored unless detail is forced, in which case the hit is
        // tracked with nothing added to its total.
        if (amount <= 0 && !forceDetailed)
        {
            return;
        }

        // kind of the damage source, -1 when unknown
        II1l mrityuSource = source instanceof BossDamageSource mds ? IllI.findBoss(mds.attackerId) : null;
        // Hits whose source kind is unknown share kind -1 and are grouped together when flushed.
        int kind = mrityuSource != null ? mrityuSource.getId() : -1;

        // Joins the kind, a decoded separator and the target UUID, so repeated hits of one kind on
        // one target within a tick merge, while different kinds on the same target stay separate.
        String key = kind + loadStringConstant() + target.getUUID();
        TrackedHit previous = pending.get(key);
        // Negative amounts add nothing, so a forced hit of -5 onto a previous total of 40 keeps
        // 40.
        float total = (previous == null ? 0f : previous.total()) + Math.max(0, amount);

        // The checks run in order: forced gives 2; a source whose do_() is true with a total below
        // THRESHOLD gives 3; otherwise a total of 1000 or more gives 1, and anything else gives 0.
        // For example, hits of 600 and then 500 on one key make 1100, so the second hit gets
        // priority 1.
        int priority;
        if (forceDetailed) priority = 2;
        else if (source instanceof BossDamageSource mdsp
                && (mdsp.isPrimary() && total < THRESHOLD)) priority = 3;
        else if (total >= THRESHOLD) priority = 1;
        else priority = 0;
        // a detailed hit stays detailed for the rest of the tick
        if (previous != null && previous.priority() == 2)
        {
            priority = 2;
        }

        // Places the point 85% up the bounding box and takes it from the latest hit, so the entry
        // follows a moving target.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.85, 0);

        // put replaces the earlier entry, and LinkedHashMap keeps the key in its original
        // insertion position.
        pending.put(key, new TrackedHit(level, kind, target.getUUID(), target.getId(),
                at, total, priority));
    }

    private static void flush(MinecraftServer server)
    {
        if (pending.isEmpty()) return;

        // Copying and then clearing sends each entry at most once; entries whose level is not
        // among the server's levels are dropped.
        List<TrackedHit> hits = new ArrayList<>(pending.values());
        pending.clear();

        for (ServerLevel level : server.getAllLevels())
        {
            List<TrackedHit> inWorld = new ArrayList<>();
            for (TrackedHit hit : hits)
            {
                // Levels are compared by identity.
                if (hit.level() == level) inWorld.add(hit);
            }
            if (inWorld.isEmpty()) continue;

            for (ServerPlayer player : level.players())
            {
                // Players who can't receive this packet type are skipped entirely.
                if (!RimuNet.canSend(player, I1llI.do__5)) continue;
                Vec3 eye = player.position();

                List<TrackedHit> valid = new ArrayList<>();
                for (TrackedHit hit : inWorld)
                {
                    // The test is inclusive, so a hit exactly 160 blocks away is still sent.
                    if (hit.position().distanceToSqr(eye) <= RANGE * RANGE) valid.add(hit);
                }
                if (valid.isEmpty()) continue;

                // closest hits kept when over the per packet limit
                valid.sort((a, b) -> Double.compare(
                        a.position().distanceToSqr(eye), b.position().distanceToSqr(eye)));

                // Keeps nearest-first order inside each kind and orders the kinds by their nearest
                // hit.
                java.util.Map<Integer, List<TrackedHit>> byKind = new java.util.LinkedHashMap<>();
                for (TrackedHit hit : valid)
                {
                    byKind.computeIfAbsent(hit.kind(), k -> new ArrayList<>()).add(hit);
                }

                for (var entry : byKind.entrySet())
                {
                    List<TrackedHit> group = entry.getValue();
                    // Caps each kind at 64 hits per player per tick; with 70 hits, the 64 nearest
                    // are sent.
                    int count = Math.min(group.size(), 64);
                    java.util.UUID[] uuids = new java.util.UUID[count];
                    int[] ids = new int[count];
                    // Stores three ints per hit, x, y and z, starting at index i * 3.
                    int[] splitCoords = new int[count * 3];
                    int[] amounts = new int[count];
                    byte[] priorities = new byte[count];
                    for (int i = 0; i < count; i++)
                    {
                        TrackedHit hit = group.get(i);
                        uuids[i] = hit.uuid();
                        ids[i] = hit.entityId();
                        // Coordinates are fixed point in eighths of a block, so x = 12.3 becomes
                        // round(98.4) = 98.
                        splitCoords[i * 3] = (int) Math.round(hit.position().x * 8.0);
                        splitCoords[i * 3 + 1] = (int) Math.round(hit.position().y * 8.0);
                        splitCoords[i * 3 + 2] = (int) Math.round(hit.position().z * 8.0);
                        // Rounds totals and raises them to at least 1, so a forced zero-damage hit
                        // and a total of 0.4 both send 1.
                        amounts[i] = Math.max(1, Math.round(hit.total()));
                        // Priority always fits a byte because it is between 0 and 3.
                        priorities[i] = (byte) hit.priority();
                    }
                    // Sends one packet per kind per player, whose parallel arrays describe the
                    // same hit at each index i.
                    RimuNet.send(player, new I1llI(entry.getKey(), uuids, ids, splitCoords,
                            amounts, priorities));
                    sentCount += count;
                }
            }
        }
    }

    /**
     * Holds one merged entry per kind and target for the tick; level is kept so flush can match it
     * against each server level.
     */
    private record TrackedHit(ServerLevel level, int kind, java.util.UUID uuid, int entityId,
                              Vec3 position, float total, int priority) {}
    
    // decodes a constant keyed by the calling class name and the constant name
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String data) {
        // Uses the same scheme as ll1I.bootstrap with a different mask, so data meant for one
        // class doesn't decode correctly in the other.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xAF6CE650;
        char[] decoded = data.toCharArray();
        
        for (int i = 0; i < decoded.length; i++) {
            key = key * 1103515245 + 12345;
            decoded[i] = (char) (decoded[i] ^ (key >>> 16));
        }
        
        if (type == long.class) {
            return ((long) decoded[0] << 48)
                 | ((long) decoded[1] << 32)
                 | ((long) decoded[2] << 16)
                 | decoded[3];
        }
        
        if (type == int.class) {
            return (decoded[0] << 16) | decoded[1];
        }
        
        return new String(decoded).intern();
    }
    
    /**
     * Slot 0 caches the separator used in track's key; it is decoded on the first tracked hit, and
     * any failure is rethrown on every later call.
     */
    private static String loadStringConstant() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                // A one-char payload decodes to a one-char string, because the string branch keeps
                // every char.
                cell = LinkCell.keep(0, LinkCell.constant(lookupBootstrap(), MethodHandles.lookup(), "NW", String.class, "\u114d"), null);
            } catch (LinkageError problem) {
                cell = LinkCell.keep(0, null, problem);
            }
        }
        return (String)cell.get();
    }
    
    /**
     * Slot 1 of this class's own cells holds its bootstrap handle, separate from the one in ll1I.
     */
    private static MethodHandle lookupBootstrap() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ll1l.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException problem) {
                cell = LinkCell.keep(1, null, LinkCell.failure(problem));
            } catch (LinkageError problem) {
                cell = LinkCell.keep(1, null, problem);
            }
        }
        return (MethodHandle)cell.get();
    }
    
    /**
     * Must match this class's bootstrap signature exactly, or findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
            MethodHandles.Lookup.class, String.class, Class.class, String.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
    
    private static final class LinkCell
    {
        /**
         * Two slots: 0 for the separator string and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        
        final Object value;
        final LinkageError error;
        
        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static LinkCell keep(int index, Object value, LinkageError error) {
            // Only the first stored cell survives, and losers of a race receive the winner's cell.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Checks the handle's shape, then casts the result to args[2]; any non-Error
                // failure is wrapped in BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle converter = MethodHandles.identity((Class<?>) args[2]);
                Object result = bootstrap.invokeWithArguments(args);
                return converter.invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException problem) {
            // Maps reflective failures to the matching LinkageError subtype and keeps the original
            // cause.
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
                result = new IllegalAccessError(problem.getMessage());
            }
            if (problem instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(problem.getMessage());
            }
            if (problem instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(problem.getMessage());
            }
            result.initCause(problem.getCause() != null ? problem.getCause() : problem);
            return result;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
