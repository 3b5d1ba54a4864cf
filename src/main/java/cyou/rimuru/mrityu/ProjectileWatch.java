package cyou.rimuru.mrityu;

import cyou.rimuru.mrityu.boss.I11I;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

/** Start of the projectile watch: each entity that joins a server level is offered to the boss's deflection (I11I). */
final class ProjectileWatch {
    private ProjectileWatch() {
    }

    static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> I11I.trackProjectile(entity));
    }
}
