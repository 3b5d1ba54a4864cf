package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.client.boss.I1l1;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

// Base of the client effects timed by their boss's fight clock: the caster's id and tier, the snapshot's
// extra ints, and hooks that get the clock (null while the boss has none) each tick, for the post passes
// and for the screen effects.
public abstract class IIIIl extends IIlII {
    /** Tier of the caster boss, 1 when it is not in the level. */
    protected final int do__9;
    /** The start snapshot's extra ints. */
    protected final int[] do__10;
    /** Entity id of the caster boss. */
    protected final int if__3;

    protected IIIIl(I11lI data) {
        super(data);
        this.do__10 = data.do__8();
        this.if__3 = data.if_();
        II1l boss = II1ll.do__3(Minecraft.getInstance(), if__3);
        this.do__9 = boss == null ? 1 : boss.getTier();
    }

    /** Smooth step of the clamped ramp. */
    protected static float int__3(float t) {
        return IllI.do_(t);
    }

    /** Entity id of the caster boss. */
    public int entityId() {
        return if__3;
    }

    /** Whether the effect ends with its fight clock rather than with its own length. */
    protected boolean for__3() {
        return false;
    }

    /** The caster's fight clock, or null. */
    protected I1l1.IIII do__32() {
        return I1l1.do__3(if__3);
    }

    /** The fight clock's time at this partial tick, NaN without a clock. */
    protected float if__4(float partialTick) {
        I1l1.IIII clock = do__32();
        return clock == null ? Float.NaN : clock.if_(partialTick);
    }

    /** The effect's own age at this partial tick. */
    protected float do__33(float partialTick) {
        return tick + partialTick;
    }

    /** The caster's position at this partial tick plus an offset, the effect's origin without the caster. */
    protected Vec3 do__37(float partialTick, Vec3 offset) {
        II1l boss = II1ll.do__3(Minecraft.getInstance(), if__3);
        return (boss == null ? do__3 : boss.getPosition(partialTick)).add(offset);
    }

    /** The local player's position at this partial tick, the effect's origin without a player. */
    protected Vec3 do__38(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? do__3 : minecraft.player.getPosition(partialTick);
    }

    @Override
    public boolean finished() {
        if (for__3()) {
            float time = if__4(1.0F);
            return super.finished() && (Float.isNaN(time) || do__32() == null);
        }
        return super.finished();
    }

    @Override
    protected void do__6(Minecraft minecraft, ClientLevel level, int t) {
        I1l1.IIII clock = do__32();
        do__34(minecraft, level, clock, t);
        if (clock != null) {
            if__6(minecraft, level, clock, t);
            do__35(minecraft, level, clock, 1.0F);
        }
    }

    @Override
    public void do__9(IIII1 context, List<PostPass> passes) {
        I1l1.IIII clock = do__32();
        if (clock != null) {
            do__39(context, passes, clock, do__33(context.do__3()));
        }
    }

    @Override
    public void do__10(IIII1 context, ScreenFx fx) {
        I1l1.IIII clock = do__32();
        if (clock != null) {
            if__9(context, fx, clock, clock.if_(context.do__3()));
            do__41(context, fx, clock, do__33(context.do__3()));
        }
    }

    /** Each tick, with the clock or null. */
    protected void do__34(Minecraft minecraft, ClientLevel level, I1l1.IIII clock, int t) {
    }

    /** Each tick while the clock runs. */
    protected void if__6(Minecraft minecraft, ClientLevel level, I1l1.IIII clock, int t) {
    }

    /** Each tick while the clock runs, at the end of the tick. */
    protected void do__35(Minecraft minecraft, ClientLevel level, I1l1.IIII clock, float partialTick) {
    }

    /** The post passes at the effect's age. */
    protected void do__39(IIII1 context, List<PostPass> passes, I1l1.IIII clock, float age) {
    }

    /** The screen effects at the clock's time. */
    protected void if__9(IIII1 context, ScreenFx fx, I1l1.IIII clock, float time) {
    }

    /** The screen effects at the effect's age. */
    protected void do__41(IIII1 context, ScreenFx fx, I1l1.IIII clock, float age) {
    }
}
