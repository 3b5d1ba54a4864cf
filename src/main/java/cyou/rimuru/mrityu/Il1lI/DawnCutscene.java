package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.client.cinematic.Cutscene;

import java.util.List;

import net.minecraft.world.phys.Vec3;

// The dawn's cutscene for a player near the arena: one slow orbit round the arena centre, rising as the
// dawn goes on and looking at the light gathering above the centre, timed by the dawn's own clock.
public final class DawnCutscene {
    static final int END = 486;
    static final double RADIUS = 44.0;
    static final double HEIGHT = 14.0;
    static final double RISE = 22.0;

    private DawnCutscene() {
    }

    public static Cutscene create(Il1Il dawn) {
        Vec3 centre = dawn.getCenter();
        Vec3 start = dawn.getStart();
        double startAngle = Math.atan2(start.z - centre.z, start.x - centre.x);
        Cutscene.Shot orbit = (subject, age, dt) -> {
            double angle = startAngle + age / END * Math.PI;
            double height = dawn.getGroundY() + HEIGHT + RISE * age / END;
            Vec3 eye = new Vec3(centre.x + Math.cos(angle) * RADIUS, height, centre.z + Math.sin(angle) * RADIUS);
            return new CameraPose(eye, new Vec3(centre.x, dawn.getGroundY() + 8.0 + RISE * age / END, centre.z), 70F);
        };
        return new Cutscene(dawn.subject(), "dawn", "", 0, List.of(new Cutscene.Cut(0, END, orbit)))
                .clock(dawn::timeAt);
    }
}
