// Stand-in for rimulib's CarveApi (the maker's library, not available): block edits on a server level: painting
// many blocks, swapping chunk sections, progressive flatten cuts; watchers told of each change, joiners that
// fix up painted states, blocks that cuts keep, and time-turn callbacks.
package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.terrain.Carving;
import cyou.rimuru.rimulib.terrain.ChunkEdits;
import cyou.rimuru.rimulib.terrain.TimeTurn;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

public final class CarveApi {
    private CarveApi() {
    }

    /** Told of the library's block changes in the levels it listens to. */
    public interface Watcher {
        boolean listening(ServerLevel level);

        /** Called before a chunk section (by index) is first changed; false leaves that section as it is. */
        boolean keepSection(ServerLevel level, LevelChunk chunk, int sectionIndex);

        /** Called after a block changed, with the state it had before. */
        void changed(ServerLevel level, int x, int y, int z, BlockState previous);
    }

    /** Fixes up a state about to be painted, given the states around it as they will be. */
    @FunctionalInterface
    public interface Joiner {
        BlockState join(BlockState state, BlockPos pos, Function<BlockPos, BlockState> stateAt);
    }

    /** Target surface height of a column; a height outside the level leaves the column alone. */
    @FunctionalInterface
    public interface Surface {
        int height(int x, int z);
    }

    /** New state of a cut's surface block, or null to leave it. */
    @FunctionalInterface
    public interface Reshape {
        BlockState reshape(int x, int y, int z, BlockState previous);
    }

    /** A prepared cut: ticked outward, finished at once, or cancelled. */
    public interface Cut {
        boolean done();

        /** Carves the columns within the radius of the centre, writing at most the cut's chunks per tick. */
        void tick(double radius);

        void cancel();

        /** Carves and writes everything left at once. */
        void start();
    }

    public static void watch(Watcher watcher) {
        ChunkEdits.watch(watcher);
    }

    /** Blocks that cuts built with keepBlocks() never change. */
    public static void keepBlocks(Predicate<BlockState> kept) {
        Carving.keep(kept);
    }

    public static void joinWith(Joiner joiner) {
        ChunkEdits.join(joiner);
    }

    public static void onTimeTurn(Consumer<ServerLevel> listener) {
        TimeTurn.listen(listener);
    }

    public static void turnTime(ServerLevel level) {
        TimeTurn.turn(level);
    }

    /** Sets every block of the map, joined, chunk by chunk. */
    public static void paint(ServerLevel level, Map<BlockPos, BlockState> blocks) {
        ChunkEdits edits = new ChunkEdits(level, true);
        blocks.forEach(edits::put);
        edits.writeAll();
    }

    /** Puts each non-null section of the replacement in place of the chunk's section at that index. */
    public static void swap(ServerLevel level, LevelChunk chunk, LevelChunkSection[] replacement) {
        ChunkEdits.swap(level, chunk, replacement);
    }

    /** Has the level's light engine catch up and sends the chunk's light to the players watching it. */
    public static void relight(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        light.tryScheduleUpdate();
        ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(chunk.getPos(), light, null, null);
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false)) {
            player.connection.send(packet);
        }
    }

    public static void resend(ServerLevel level, LevelChunk chunk) {
        // Sending whole chunks to clients is the host's networking, which the stand-in host does not have.
    }

    /** A cut that lowers every column within the radius to its surface height and reshapes its new top block. */
    public static Flatten flatten(ServerLevel level, Vec3 centre, double radius, Surface surface, Reshape reshape) {
        return new Flatten(level, centre, radius, surface, reshape);
    }

    public static final class Flatten {
        private final ServerLevel level;
        private final Vec3 centre;
        private final double radius;
        private final Surface surface;
        private final Reshape reshape;
        private String name = "flatten";
        private boolean keepBlocks;
        private boolean lazy;
        private int perTick = Integer.MAX_VALUE;

        private Flatten(ServerLevel level, Vec3 centre, double radius, Surface surface, Reshape reshape) {
            this.level = level;
            this.centre = centre;
            this.radius = radius;
            this.surface = surface;
            this.reshape = reshape;
        }

        /** Name of the cut in the log. */
        public Flatten named(String name) {
            this.name = name;
            return this;
        }

        /** Leave the blocks given to keepBlocks(Predicate) as they are. */
        public Flatten keepBlocks() {
            keepBlocks = true;
            return this;
        }

        /** Carve nothing before the cut is ticked or started. */
        public Flatten lazy() {
            lazy = true;
            return this;
        }

        /** Most chunks written in one tick. */
        public Flatten perTick(int chunks) {
            perTick = chunks;
            return this;
        }

        public Cut prepare() {
            Carving cut = new Carving(level, centre, radius, surface, reshape, name, keepBlocks, perTick);
            if (!lazy) {
                cut.start();
            }
            return cut;
        }
    }
}
