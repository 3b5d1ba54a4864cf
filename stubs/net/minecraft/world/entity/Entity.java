// Stand-in for Minecraft's Entity: position, motion, rotation, level, id, UUID, flags, tags and attachments that the mod reads and sets.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    public final SynchedEntityData entityData = new SynchedEntityData();
    private final RandomSource random = RandomSource.create();
    private EntityInLevelCallback levelCallback;
    private final Set<String> tags = new HashSet<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public double xo;
    public double yo;
    public double zo;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double fallDistance;
    /** Set when the motion must be sent to clients. */
    public boolean syncVelocity;
    /** Set when the entity's state must be sent to clients. */
    public boolean needsSync;

    private Entity vehicle;
    private RemovalReason removalReason;
    private boolean noGravity;
    private boolean permanentlyInvulnerable;
    private int remainingFireTicks;
    private int airSupply = getMaxAirSupply();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public void setLevelCallback(EntityInLevelCallback levelCallback) {
        this.levelCallback = levelCallback;
    }

    // ---- position and motion ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** The position interpolated from the old one, for rendering between ticks. */
    public Vec3 getPosition(float partialTick) {
        // Nothing in this stub updates xo, yo and zo, whereas Minecraft copies the position into
        // them every tick; left at zero, x = 10 with partialTick 0.5 gives 5.
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
                zo + (position.z - zo) * partialTick);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + getBbHeight(), position.z + half);
    }

    private float eyeHeight() {
        // Every type gets its eyes at 85% of its height here, whereas Minecraft lets a type set
        // its own eye height, so a 1.8-tall player's eyes sit at 1.53 instead of 1.62.
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return position.y + eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, eyeHeight(), 0.0);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity entity) {
        return distanceToSqr(entity.position());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean setCamera) {
        // Only the level, position and rotation are set, and Relative flags for position and
        // setCamera are ignored, whereas Minecraft also applies relative coordinates and moves the
        // entity between dimensions.
        this.level = level;
        setPos(x, y, z);
        setYRot(relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot);
        setXRot(relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot);
        return true;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // On the ground when a block's collision shape lies just below its feet.
    public boolean onGround() {
        // Minecraft keeps onGround as a flag set by movement; here it is worked out on each call
        // from a box 0.001 tall under the feet.
        AABB box = getBoundingBox();
        return level != null && !level.noCollision(this,
                new AABB(box.minX, box.minY - 1.0E-3, box.minZ, box.maxX, box.minY, box.maxZ));
    }

    public boolean isSprinting() {
        // Sprinting, water, fluid and in-wall checks always answer false in this stub, whereas
        // Minecraft computes them from the entity's state and surroundings.
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isEyeInFluid(TagKey<?> fluid) {
        return false;
    }

    public boolean isInWall() {
        return false;
    }

    // ---- riding ----

    public boolean isPassenger() {
        return vehicle != null;
    }

    public void stopRiding() {
        vehicle = null;
    }

    // ---- life ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // The first removal marks the entity and tells its level, which lets it go.
    public void remove(RemovalReason reason) {
        // Unlike Minecraft, removal here leaves any vehicle and passengers attached.
        if (removalReason == null) {
            removalReason = reason;
            if (levelCallback != null) levelCallback.onRemove(reason);
        }
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPermanentlyInvulnerable() {
        return permanentlyInvulnerable;
    }

    public void setPermanentlyInvulnerable(boolean permanentlyInvulnerable) {
        this.permanentlyInvulnerable = permanentlyInvulnerable;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int remainingFireTicks) {
        this.remainingFireTicks = remainingFireTicks;
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    // ---- names, tags, teams ----

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        // Minecraft decorates the display name with team formatting and hover text; here it is the
        // bare type name.
        return getName();
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    /** The stand-in keeps no scoreboard teams. */
    public PlayerTeam getTeam() {
        return null;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ---- events and sounds: the stand-in has no listeners or audio ----

    public void gameEvent(Holder<GameEvent> event) {
    }

    public void makeSound(SoundEvent sound) {
    }

    // ---- saving: the stand-in keeps its state in fields and writes no saved data ----

    public void saveWithoutId(TagValueOutput output) {
    }

    public void load(TagValueInput input) {
    }

    // ---- Fabric data attachments, which Fabric adds to every entity ----

    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <A> A removeAttached(AttachmentType<A> type) {
        return (A) attachments.remove(type);
    }
}
