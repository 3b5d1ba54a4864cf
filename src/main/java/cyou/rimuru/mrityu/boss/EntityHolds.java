package cyou.rimuru.mrityu.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Holds living entities for the boss: a held entity hangs without gravity where the boss puts it, facing a point. */
final class EntityHolds {
    private EntityHolds() {
    }

    /** The hold on one entity, from its creation until {@link #release()}; a held player is carried by the server. */
    static final class Hold {
        private final LivingEntity entity;
        private final Vec3 focus;
        private final boolean noGravity;
        private boolean released;

        Hold(LivingEntity entity, Vec3 focus) {
            this.entity = entity;
            this.focus = focus;
            this.noGravity = entity.isNoGravity();
            entity.setNoGravity(true);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.syncVelocity = true;
            if (entity instanceof ServerPlayer player) {
                BossForce.carry(player, true);
            }
        }

        /** Puts the held entity at {@code pos}, step {@code step} of its move, facing the focus. */
        void moveTo(Vec3 pos, int step) {
            if (released || entity.isRemoved()) {
                return;
            }
            float yaw = (float) Math.toDegrees(Math.atan2(focus.z - pos.z, focus.x - pos.x)) - 90.0F;
            if (entity instanceof ServerPlayer player) {
                player.connection.teleport(pos.x, pos.y, pos.z, yaw, player.getXRot());
            } else {
                entity.setPos(pos.x, pos.y, pos.z);
                entity.setYRot(yaw);
            }
            entity.setDeltaMovement(Vec3.ZERO);
            entity.resetFallDistance();
            entity.syncVelocity = true;
        }

        /** Lets the entity go: its gravity comes back and a player is no longer carried. */
        void release() {
            if (released) {
                return;
            }
            released = true;
            entity.setNoGravity(noGravity);
            if (entity instanceof ServerPlayer player) {
                BossForce.carry(player, false);
            }
        }
    }
}
