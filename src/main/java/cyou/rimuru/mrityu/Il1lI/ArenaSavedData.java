package cyou.rimuru.mrityu.Il1lI;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cyou.rimuru.mrityu.MrityuDemo;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// The arena and ritual state kept with the overworld: the floor Y of the carved arena (none until the
// first carve ends), whether it waits for a restore carve, and the start tick and owner of a completed
// ritual whose boss has not been spawned yet.
final class ArenaSavedData extends SavedData {
    private static final int NO_ARENA = Integer.MIN_VALUE;
    private static final Codec<ArenaSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("base_y", NO_ARENA).forGetter(state -> state.baseY),
            Codec.INT.optionalFieldOf("restore", 0).forGetter(state -> state.restore ? 1 : 0),
            Codec.STRING.optionalFieldOf("ritual", "").forGetter(ArenaSavedData::ritualText)
    ).apply(instance, ArenaSavedData::new));
    private static final SavedDataType<ArenaSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(MrityuDemo.MOD_ID, "arena"), ArenaSavedData::new, CODEC, null);

    private int baseY = NO_ARENA;
    private boolean restore;
    private long ritualStart = -1;
    private UUID owner;

    ArenaSavedData() {
    }

    private ArenaSavedData(int baseY, int restore, String ritual) {
        this.baseY = baseY;
        this.restore = restore != 0;
        if (!ritual.isEmpty()) {
            String[] parts = ritual.split(" ");
            this.ritualStart = Long.parseLong(parts[0]);
            this.owner = parts.length > 1 ? UUID.fromString(parts[1]) : null;
        }
    }

    private String ritualText() {
        return ritualStart < 0 ? "" : owner == null ? Long.toString(ritualStart) : ritualStart + " " + owner;
    }

    static ArenaSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Whether the arena has been carved. */
    boolean hasArena() {
        return baseY != NO_ARENA;
    }

    /** The arena's floor Y. */
    int getBaseY() {
        return baseY;
    }

    /** Start tick of the completed ritual whose boss is still to come, or -1. */
    long getRitualStart() {
        return ritualStart;
    }

    /** The player who completed that ritual, or null. */
    UUID getRitualOwner() {
        return owner;
    }

    /** A carve has ended at this floor Y; the arena no longer waits for a restore. */
    void markCarved(int baseY) {
        this.baseY = baseY;
        this.restore = false;
        setDirty();
    }

    /** A ritual was completed at this tick by this player. */
    void recordRitual(long start, UUID owner) {
        this.ritualStart = start;
        this.owner = owner;
        setDirty();
    }

    /** The ritual's boss has been handled. */
    void clearRitual() {
        if (ritualStart >= 0 || owner != null) {
            ritualStart = -1;
            owner = null;
            setDirty();
        }
    }

    /** The fight has reached the arena (phase two): it is restored once the fight is over. */
    void requestRestore() {
        if (!restore) {
            restore = true;
            setDirty();
        }
    }

    /** Whether a first carve builds the extended arena (walls and pillar): a ritual's boss is still to come. */
    boolean wantsExtendedArena() {
        return ritualStart >= 0;
    }

    /** Whether the arena waits for a restore carve. */
    boolean awaitsRestore() {
        return restore;
    }
}
