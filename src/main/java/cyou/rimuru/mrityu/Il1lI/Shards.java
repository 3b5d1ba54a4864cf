package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import cyou.rimuru.rimulib.client.text.HudType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;

// The shards a HUD box breaks into: the box is cut into columns and rows, and each piece flies away
// from an anchor point, spins and falls under a gravity that scales with the screen height. Drawn in
// one colour (draw), or each carrying the part of a screen snapshot it was cut from (render).
public final class Shards {
    private final float[] shards;
    private final float gravity;

    private Shards(float[] shards, float gravity) {
        this.shards = shards;
        this.gravity = gravity;
    }

    /**
     * Cuts the box at x, y of size w by h into cols by rows shards, thrown away from ax, ay; the
     * seed fixes each shard's speed and spin.
     */
    public static Shards cut(float x, float y, float w, float h, int cols, int rows, float ax, float ay,
            float screenHeight, int seed) {
        cols = Math.max(1, cols);
        rows = Math.max(1, rows);
        float cw = w / cols;
        float ch = h / rows;
        float[] shards = new float[cols * rows * 7];
        int i = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                float cx = x + (col + 0.5F) * cw;
                float cy = y + (row + 0.5F) * ch;
                float dx = cx - ax;
                float dy = cy - ay;
                float length = Math.max(1.0F, Mth.sqrt(dx * dx + dy * dy));
                float speed = 1.5F + 2.5F * hash(seed, i, 1);
                shards[i * 7] = cx;
                shards[i * 7 + 1] = cy;
                shards[i * 7 + 2] = cw * 0.5F;
                shards[i * 7 + 3] = ch * 0.5F;
                shards[i * 7 + 4] = dx / length * speed;
                shards[i * 7 + 5] = dy / length * speed - 2.0F * hash(seed, i, 2);
                shards[i * 7 + 6] = (hash(seed, i, 3) - 0.5F) * 0.6F;
                i++;
            }
        }
        return new Shards(shards, screenHeight * 0.004F);
    }

    /**
     * Draws the shards t ticks after the break at the given opacity in the colour rgb; mirrored spins
     * them the other way. Shards that left the screen are skipped.
     */
    public void draw(GuiGraphicsExtractor g, float t, float alpha, boolean mirrored, int screenWidth,
            int screenHeight, int rgb) {
        int a = Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
        if (a <= 0) {
            return;
        }
        int argb = a << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < shards.length; i += 7) {
            float cx = shards[i] + shards[i + 4] * t;
            float cy = shards[i + 1] + shards[i + 5] * t + 0.5F * gravity * t * t;
            float hw = shards[i + 2];
            float hh = shards[i + 3];
            if (cx + hw < 0 || cx - hw > screenWidth || cy - hh > screenHeight) {
                continue;
            }
            float angle = shards[i + 6] * t * (mirrored ? -1.0F : 1.0F);
            float cos = Mth.cos(angle);
            float sin = Mth.sin(angle);
            HudType.quad(g,
                    cx + -hw * cos - -hh * sin, cy + -hw * sin + -hh * cos,
                    cx + hw * cos - -hh * sin, cy + hw * sin + -hh * cos,
                    cx + hw * cos - hh * sin, cy + hw * sin + hh * cos,
                    cx + -hw * cos - hh * sin, cy + -hw * sin + hh * cos,
                    argb);
        }
    }

    /**
     * Draws the shards t ticks after the break, each showing the part of the screen snapshot of its batch
     * that it was cut from, at the given opacity; shards that left the screen are skipped.
     */
    void render(GuiGraphicsExtractor g, RenderSnapshot snapshot, float t, float alpha, int number) {
        int a = Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
        if (a <= 0) {
            return;
        }
        TextureSetup texture = TextureSetup.singleTexture(snapshot.textureView,
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        for (int i = 0; i < shards.length; i += 7) {
            float x = shards[i];
            float y = shards[i + 1];
            float hw = shards[i + 2];
            float hh = shards[i + 3];
            float cx = x + shards[i + 4] * t;
            float cy = y + shards[i + 5] * t + 0.5F * gravity * t * t;
            if (cx + hw < 0 || cx - hw > g.guiWidth() || cy - hh > g.guiHeight()) {
                continue;
            }
            // Drawn at a quarter scale so that the shard's edges keep a quarter of a GUI pixel.
            Matrix3x2f pose = new Matrix3x2f(g.pose()).translate(cx, cy).rotate(shards[i + 6] * t).scale(0.25F);
            g.guiRenderState.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED, texture, pose,
                    Math.round(-hw * 4.0F), Math.round(-hh * 4.0F), Math.round(hw * 4.0F), Math.round(hh * 4.0F),
                    snapshot.scaleX(x - hw), snapshot.scaleX(x + hw), snapshot.flippedY(y - hh),
                    snapshot.flippedY(y + hh), a << 24 | 0xFFFFFF, null));
        }
    }

    private static float hash(int seed, int value, int salt) {
        int hash = seed * 374761393 + value * 668265263 + salt * 1274126177;
        hash = (hash ^ hash >>> 13) * 1274126177;
        return ((hash ^ hash >>> 16) & 0xFFFFFF) / 16777216.0F;
    }
}
