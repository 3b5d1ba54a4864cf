// Stand-in for rimulib's Subject (the maker's library, not available): what a cutscene camera follows.
package cyou.rimuru.rimulib.client.cinematic;

import net.minecraft.world.phys.Vec3;

public interface Subject {
    Vec3 feet(float partialTick);

    Vec3 target();

    Vec3 forward();
}
