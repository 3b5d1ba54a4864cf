package cyou.rimuru.mrityu.Il1lI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.rendertype.RenderType;

// How effect geometry is drawn: its render type, shading family, lighting, sides, brightening in the
// mirrored pass and draw order. Derived states share their base's settings under another family.
public final class EffectRenderState {
    /** Shading families: do_ shaded per vertex, if_ flat, int_ glowing, try_ plain. */
    public enum Shading { do_, if_, int_, try_ }

    public static final EffectRenderState SOLID = new EffectRenderState("solid", Shading.do_, true, false, false, 2);
    public static final EffectRenderState GLOW = new EffectRenderState("glow", Shading.int_, false, true, true, 3);
    /** The state of shapes given none. */
    public static final EffectRenderState TRANSLUCENT = new EffectRenderState("translucent", Shading.try_, false, true, false, 4);
    /** Beams: drawn as the glow state in the glowing family. */
    public static final EffectRenderState BEAM = new EffectRenderState("beam", Shading.int_, false, true, true, 5);

    private static final RenderType SHADOW = new RenderType("effect_shadow", null);
    private static final Map<String, EffectRenderState> derived = new ConcurrentHashMap<>();

    final Shading family;
    private final String name;
    private final RenderType type;
    private final boolean lit;
    private final boolean twoSided;
    private final boolean brighten;
    private final int order;

    private EffectRenderState(String name, Shading family, boolean lit, boolean twoSided, boolean brighten, int order) {
        this.name = name;
        this.family = family;
        this.type = new RenderType("effect_" + name, null);
        this.lit = lit;
        this.twoSided = twoSided;
        this.brighten = brighten;
        this.order = order;
    }

    /** The base state drawn in another family. */
    public static EffectRenderState inFamily(EffectRenderState base, Shading family) {
        if (base.family == family) {
            return base;
        }
        return derived.computeIfAbsent(base.name + "_" + family.name(),
                key -> new EffectRenderState(key, family, base.lit, base.twoSided, base.brighten, base.order));
    }

    /** Whether mirrored quads are brightened rather than dimmed. */
    public boolean brightensMirrored() {
        return brighten;
    }

    /** Draw order. */
    public int drawOrder() {
        return order;
    }

    /** Render type of the boxes' shadow pass. */
    public static RenderType shadowType() {
        return SHADOW;
    }

    /** Whether faces show from both sides. */
    public boolean isTwoSided() {
        return twoSided;
    }

    public RenderType renderType() {
        return type;
    }

    /** Whether the geometry takes the world's light. */
    public boolean isLit() {
        return lit;
    }
}
