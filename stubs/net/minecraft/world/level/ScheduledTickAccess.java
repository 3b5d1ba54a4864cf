// Stand-in for Minecraft's ScheduledTickAccess: where block and fluid ticks are scheduled (the stand-in schedules none).
package net.minecraft.world.level;

public interface ScheduledTickAccess {
}
