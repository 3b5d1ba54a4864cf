// Stand-in for rimulib's FilmApi (the maker's library, not available): builds subjects, cuts, poses and cutscenes.
package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.client.cinematic.Cutscene;
import cyou.rimuru.rimulib.client.cinematic.Subject;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FilmApi {

    private FilmApi() {}

    /** A subject standing where the player stands and facing the given point. */
    public static Subject follow(Player player, Vec3 target) {
        return new Subject() {
            @Override
            public Vec3 feet(float partialTick) {
                return player.position();
            }

            @Override
            public Vec3 target() {
                return target;
            }

            @Override
            public Vec3 forward() {
                return target.subtract(player.position()).normalize();
            }
        };
    }

    public static Cutscene film(Subject subject, String name, String title, int color, List<Cutscene.Cut> cuts) {
        return new Cutscene(subject, name, title, color, cuts);
    }

    public static Cutscene.Cut cut(int start, int end, Cutscene.Shot shot) {
        return new Cutscene.Cut(start, end, shot);
    }

    public static CameraPose pose(Vec3 position, Vec3 lookAt, float fov) {
        return new CameraPose(position, lookAt, fov);
    }
}
