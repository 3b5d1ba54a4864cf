package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.client.boss.BossCasts;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

// Base of the client effects timed by their boss's fight clock: the caster's id and tier, the snapshot's
// extra ints, and hooks that get the clock (null while the boss has none) each tick, for the post passes
// and for the screen effects.
public abstract class FightClockEffect extends IIlII {
    /** Tier of the caster boss, 1 when it is not in the level. */
    protected final int casterTier;
    /** The start snapshot's extra ints. */
    protected final int[] extras;
    /** Entity id of the caster boss. */
    protected final int casterId;

    protected FightClockEffect(I11lI data) {
        super(data);
        this.extras = data.do__8();
        this.casterId = data.if_();
        II1l boss = BossRegistry.find(Minecraft.getInstance(), casterId);
        this.casterTier = boss == null ? 1 : boss.getTier();
    }

    /** Smooth step of the clamped ramp. */
    protected static float smoothStep(float t) {
        return Easing.smoothStep(t);
    }

    /** Entity id of the caster boss. */
    public int entityId() {
        return casterId;
    }

    /** Whether the effect ends with its fight clock rather than with its own length. */
    protected boolean endsWithClock() {
        return false;
    }

    /** The caster's fight clock, or null. */
    protected BossCasts.Cast clock() {
        return BossCasts.castOf(casterId);
    }

    /** The fight clock's time at this partial tick, NaN without a clock. */
    protected float clockTime(float partialTick) {
        BossCasts.Cast clock = clock();
        return clock == null ? Float.NaN : clock.ticksSinceStrike(partialTick);
    }

    /** The effect's own age at this partial tick. */
    protected float age(float partialTick) {
        return tick + partialTick;
    }

    /** The caster's position at this partial tick plus an offset, the effect's origin without the caster. */
    protected Vec3 casterPosition(float partialTick, Vec3 offset) {
        II1l boss = BossRegistry.find(Minecraft.getInstance(), casterId);
        return (boss == null ? do__3 : boss.getPosition(partialTick)).add(offset);
    }

    /** The local player's position at this partial tick, the effect's origin without a player. */
    protected Vec3 playerPosition(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? do__3 : minecraft.player.getPosition(partialTick);
    }

    @Override
    public boolean finished() {
        if (endsWithClock()) {
            float time = clockTime(1.0F);
            return super.finished() && (Float.isNaN(time) || clock() == null);
        }
        return super.finished();
    }

    @Override
    protected void do__6(Minecraft minecraft, ClientLevel level, int t) {
        BossCasts.Cast clock = clock();
        onTick(minecraft, level, clock, t);
        if (clock != null) {
            onClockTick(minecraft, level, clock, t);
            onClockTickEnd(minecraft, level, clock, 1.0F);
        }
    }

    @Override
    public void do__9(RenderContext context, List<PostPass> passes) {
        BossCasts.Cast clock = clock();
        if (clock != null) {
            agePostPasses(context, passes, clock, age(context.partialTick()));
        }
    }

    @Override
    public void do__10(RenderContext context, ScreenFx fx) {
        BossCasts.Cast clock = clock();
        if (clock != null) {
            clockScreenEffects(context, fx, clock, clock.ticksSinceStrike(context.partialTick()));
            ageScreenEffects(context, fx, clock, age(context.partialTick()));
        }
    }

    /** Each tick, with the clock or null. */
    protected void onTick(Minecraft minecraft, ClientLevel level, BossCasts.Cast clock, int t) {
    }

    /** Each tick while the clock runs. */
    protected void onClockTick(Minecraft minecraft, ClientLevel level, BossCasts.Cast clock, int t) {
    }

    /** Each tick while the clock runs, at the end of the tick. */
    protected void onClockTickEnd(Minecraft minecraft, ClientLevel level, BossCasts.Cast clock, float partialTick) {
    }

    /** The post passes at the effect's age. */
    protected void agePostPasses(RenderContext context, List<PostPass> passes, BossCasts.Cast clock, float age) {
    }

    /** The screen effects at the clock's time. */
    protected void clockScreenEffects(RenderContext context, ScreenFx fx, BossCasts.Cast clock, float time) {
    }

    /** The screen effects at the effect's age. */
    protected void ageScreenEffects(RenderContext context, ScreenFx fx, BossCasts.Cast clock, float age) {
    }
}
