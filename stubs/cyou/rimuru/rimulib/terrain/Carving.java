// Stand-in for rimulib's Carving (the maker's library, not available): a flatten cut in progress. Columns within
// the radius, nearest first, are cleared above their surface height and get their top block reshaped; the edits
// wait in a ChunkEdits batch and are written a number of chunks per tick. stopAll() cancels every running cut.
package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.ModLog;
import cyou.rimuru.rimulib.api.CarveApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class Carving implements CarveApi.Cut {
    private static final ModLog LOG = new ModLog("rimulib");
    private static final Set<Carving> RUNNING = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final List<Predicate<BlockState>> KEPT = new CopyOnWriteArrayList<>();

    private final ServerLevel level;
    private final double centreX;
    private final double centreZ;
    private final CarveApi.Surface surface;
    private final CarveApi.Reshape reshape;
    private final String name;
    private final boolean keepBlocks;
    private final int perTick;
    private final long[] columns;
    private final ChunkEdits edits;
    private int next;
    private int changed;
    private boolean cancelled;

    public Carving(ServerLevel level, Vec3 centre, double radius, CarveApi.Surface surface, CarveApi.Reshape reshape,
            String name, boolean keepBlocks, int perTick) {
        this.level = level;
        this.centreX = centre.x;
        this.centreZ = centre.z;
        this.surface = surface;
        this.reshape = reshape;
        this.name = name;
        this.keepBlocks = keepBlocks;
        this.perTick = Math.max(1, perTick);
        this.edits = new ChunkEdits(level, true);
        List<Long> within = new ArrayList<>();
        for (int x = (int) Math.floor(centreX - radius); x <= (int) Math.ceil(centreX + radius); x++) {
            for (int z = (int) Math.floor(centreZ - radius); z <= (int) Math.ceil(centreZ + radius); z++) {
                if (distance(x, z) <= radius) {
                    within.add(pack(x, z));
                }
            }
        }
        within.sort((a, b) -> Double.compare(distance(a), distance(b)));
        columns = within.stream().mapToLong(Long::longValue).toArray();
        RUNNING.add(this);
    }

    public static void keep(Predicate<BlockState> kept) {
        KEPT.add(kept);
    }

    public static void stopAll() {
        List<Carving> running;
        synchronized (RUNNING) {
            running = new ArrayList<>(RUNNING);
        }
        running.forEach(Carving::cancel);
    }

    @Override
    public boolean done() {
        return next == columns.length && edits.isEmpty();
    }

    @Override
    public void tick(double radius) {
        if (cancelled || done()) {
            return;
        }
        while (next < columns.length && distance(columns[next]) <= radius) {
            carve(columns[next++]);
        }
        changed += edits.writeNext(perTick);
        finishIfDone();
    }

    @Override
    public void start() {
        if (cancelled) {
            return;
        }
        while (next < columns.length) {
            carve(columns[next++]);
        }
        changed += edits.writeAll();
        finishIfDone();
    }

    @Override
    public void cancel() {
        cancelled = true;
        RUNNING.remove(this);
    }

    private void finishIfDone() {
        if (done() && RUNNING.remove(this)) {
            LOG.info("cut {} done: {} blocks changed in {} columns", name, changed, columns.length);
        }
    }

    // Clears the column above its surface height and reshapes the block at that height.
    private void carve(long column) {
        int x = (int) (column >> 32);
        int z = (int) column;
        int height = surface.height(x, z);
        if (height < level.getMinY() || height > level.getMaxY()) {
            return;
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = level.getMaxY(); y > height; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !kept(state)) {
                edits.put(pos, air);
            }
        }
        BlockPos top = new BlockPos(x, height, z);
        BlockState previous = level.getBlockState(top);
        if (!kept(previous)) {
            BlockState reshaped = reshape.reshape(x, height, z, previous);
            if (reshaped != null) {
                edits.put(top, reshaped);
            }
        }
    }

    private boolean kept(BlockState state) {
        if (!keepBlocks) {
            return false;
        }
        for (Predicate<BlockState> kept : KEPT) {
            if (kept.test(state)) {
                return true;
            }
        }
        return false;
    }

    private double distance(long column) {
        return distance((int) (column >> 32), (int) column);
    }

    private double distance(int x, int z) {
        double dx = x + 0.5 - centreX;
        double dz = z + 0.5 - centreZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static long pack(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }
}
