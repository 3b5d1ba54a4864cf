package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cyou.rimuru.rimulib.client.render.ScreenFx;
import org.junit.jupiter.api.Test;

/**
 * Checks that ScreenEffects keeps the peak of each channel and scales it by strength when it
 * merges into a ScreenFx that already holds values.
 */
class ImpactEffectsTest {

    @Test
    void eachChannelKeepsItsPeakAndIsScaledByStrengthWhenMerged() {
        ScreenEffects effects = new ScreenEffects();
        effects.addShake(0.6F);
        effects.addShake(0.2F);
        effects.addBloom(0.4F);
        effects.strength = 0.5F;
        ScreenFx fx = new ScreenFx();
        fx.bloom = 0.3F;
        effects.apply(fx);
        // The peak shake of 0.6, scaled by a strength of 0.5, gives 0.3.
        assertEquals(0.3F, fx.shake, 1.0E-6F);
        // Bloom scales to 0.4 × 0.5 = 0.2, which is below the 0.3 already in fx, so the merge
        // keeps 0.3.
        assertEquals(0.3F, fx.bloom, 1.0E-6F);
    }
}
