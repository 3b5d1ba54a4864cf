// Stand-in for rimulib's CameraPose (the maker's library, not available): where a cutscene camera stands, what it looks at, its field of view.
package cyou.rimuru.rimulib.client.cinematic;

import net.minecraft.world.phys.Vec3;

public record CameraPose(Vec3 position, Vec3 lookAt, float fov) {
}
