package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackFrame;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

// Starts a boss attack on the client from its start snapshot (skill goto_), whether the server sent it
// or the client made it. The snapshot's extra ints hold, in eighths of a block where they are positions:
// attack id, instance id, yaw bits, centre x y z, followed entity id, point count, then per point
// "fixed" and x y z, then the ground height under the centre. The server's snapshot goes on with whether the
// attack is a copy that shares another's hits, that attack's instance id, the shared style's id and, last,
// the phase of the move; the client's own snapshot stops at the ground height and runs phase 1.
public final class AttackStarter {
    private AttackStarter() {
    }

    public static void start(I11lI snapshot) {
        int[] extra = snapshot.do__8();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || extra.length < 8) {
            return;
        }
        MoveDefinition attack = cyou.rimuru.mrityu.boss.attack.AttackRegistry.getById(extra[0]);
        int count = extra[7];
        if (attack == null || count < 0 || extra.length < 9 + count * 4) {
            return;
        }
        boolean fromServer = extra.length > 9 + count * 4;
        if (fromServer) {
            attack = attack.phase(extra[extra.length - 1]);
        }
        Vec3[] points = new Vec3[count];
        boolean[] fixed = new boolean[count];
        for (int i = 0; i < count; i++) {
            fixed[i] = extra[8 + i * 4] != 0;
            points[i] = new Vec3(extra[9 + i * 4] / 8.0, extra[10 + i * 4] / 8.0, extra[11 + i * 4] / 8.0);
        }
        Vec3 centre = new Vec3(extra[3] / 8.0, extra[4] / 8.0, extra[5] / 8.0);
        AttackFrame pose = new AttackFrame(centre, Float.intBitsToFloat(extra[2]), 1.0D, extra[8 + count * 4] / 8.0,
                (x, z) -> level.hasChunk(x >> 4, z >> 4)
                        ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1.0D : Double.NaN);
        IlIl running = new IlIl(attack, AttackRenderers.rendererFor(attack.id), snapshot.if_(), extra[1], snapshot.do__7(),
                extra[6], new ClientAttackFrame(pose), points, fixed);
        AttackRuntime.start(running, level.getGameTime(), fromServer && extra[9 + count * 4] != 0);
    }
}
