/*
 * Collects one frame's boxes, ribbons, rings and discs, quads and calls to registered icon
 * routines, then groups them by render type in submit and hands each group to the collector as
 * custom geometry. Each group's callback builds an Emitter that maps positions through an optional
 * owner frame, can reflect them about a mirror height, picks a winding, shades colors and writes
 * camera-relative vertices while spending a shared work budget. Lit boxes sample block and sky
 * light and darken near the ground. When there is no owner and a box qualifies, a shadow pass
 * rasterizes the casters onto a grid, softens it and draws dark quads over the terrain on its own
 * budget. Shapes are added after clear() and drawn by submit().
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Collects the shapes of one frame and submits them as custom geometry,
 * batched by render type, with optional mirrored copies and soft ground
 * shadows under solid boxes.
 */
public final class ShapeRenderer {

    /** Per-frame work budget; reported in the warning when the budget runs out. */
    public static final int MAX_WORK = 40_000;

    /**
     * Packed light value used when no level is loaded; Emitter.begin resets the light to it before
     * each shape.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    /** Per-shape options returned by the add methods. */
    public interface ShapeSettings {
        ShapeSettings noShadow();
        ShapeSettings xray();
        /**
         * Multiplies rather than replaces, so chained calls compound: alpha(0.5).alpha(0.5) leaves
         * a scale of 0.25.
         */
        ShapeSettings alpha(float scale);
    }

    /**
     * Base of every recorded shape. The add methods set state before the shape is stored. The
     * shadow flag only gates the second, mirrored render in submit; ground shadows are chosen by
     * BoxShape.castsShadow alone.
     */
    abstract static class Shape implements ShapeSettings {
        EffectRenderState state;
        boolean shadow = true, xray;
        float alphaScale = 1f;

        @Override public ShapeSettings noShadow() { shadow = false; return this; }
        @Override public ShapeSettings xray() { xray = true; return this; }
        @Override public ShapeSettings alpha(float scale) { alphaScale *= scale; return this; }

        abstract void render(Emitter emitter);
        /**
         * A null center makes Emitter.setLightFrom keep the light set by begin.
         */
        Vec3 center() { return null; }
    }

    static final class BoxShape extends Shape {
        BoxMesh box;
        Vec3 origin;
        Matrix4f transform;
        int color;

        boolean castsShadow() {
            // Only the do_ and if_ families cast, and only when the alpha scale is at least 0.3,
            // the color's alpha byte is at least 0x4C and the mesh holds at least one whole quad.
            // For example, color alpha 0x80 with scale 0.5 passes, while alpha 0x40 fails.
            return (state.family == EffectRenderState.Shading.do_
                            || state.family == EffectRenderState.Shading.if_)
                    && alphaScale >= 0.3f && (color >>> 24) >= 0x4C
                    && box.vertexCount >= 4;
        }

        // World-space AABB of the box's 8 transformed corners:
        // minimum x/y/z in out[0..2], maximum in out[3..5].
        void computeBounds(Vector3f corner, double[] out) {
            // Starting at opposite extremes lets the first corner set both the minimum and the
            // maximum.
            out[0] = out[1] = out[2] = Double.MAX_VALUE;
            out[3] = out[4] = out[5] = -Double.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick min or max for x, y and z; i = 5 (binary 101) gives
                // max x, min y, max z, so the eight values of i visit every corner once.
                corner.set((i & 1) == 0 ? box.minCorner.x : box.maxCorner.x,
                        (i & 2) == 0 ? box.minCorner.y : box.maxCorner.y,
                        (i & 4) == 0 ? box.minCorner.z : box.maxCorner.z);
                // The transform is applied before the origin is added, so it acts about the box
                // origin, not about the world origin.
                transform.transformPosition(corner);
                double px = origin.x + corner.x, py = origin.y + corner.y,
                        pz = origin.z + corner.z;
                out[0] = Math.min(out[0], px);
                out[1] = Math.min(out[1], py);
                out[2] = Math.min(out[2], pz);
                out[3] = Math.max(out[3], px);
                out[4] = Math.max(out[4], py);
                out[5] = Math.max(out[5], pz);
            }
        }

        @Override
        void render(Emitter emitter) {
            // The inverse-transpose of the transform's 3x3 part keeps normals perpendicular to
            // faces under non-uniform scale; it is built once per render rather than per vertex.
            Matrix3f normalMat = new Matrix3f(transform);
            normalMat.invert();
            normalMat.transpose();
            // Borrows the emitter's per-quad buffers; each quad fills them and hands them to
            // addQuadRaw before the next quad overwrites them.
            Vector3f scratch = emitter.tmpPos;
            Vector3f scratchNormal = emitter.tmpNormal;
            double[] sx = emitter.xs, sy = emitter.ys, sz = emitter.zs;
            float[] nx = emitter.nx, ny = emitter.ny, nz = emitter.nz;
            float[] us = emitter.us, vs = emitter.vs;
            int[] colors = emitter.colors;
            // The if_ family gives every vertex an up normal instead of the mesh normal.
            boolean flatNormals = state.family == EffectRenderState.Shading.if_;
            boolean lit = state.isLit();
            // Per-vertex coverage is read only for lit states; a null array means full coverage in
            // fadeColor.
            float[] ao = lit ? box.coverage() : null;
            double boxMinY = 0;
            double boxMaxY = 0;
            // NaN turns off the ground-contact darkening in fadeColor; it stays NaN for unlit
            // boxes and for boxes drawn in an owner frame.
            double terrainUnderY = Double.NaN;
            if (lit) {
                // Bounds go into the emitter's shared array; only min Y, max Y and the center are
                // used below.
                computeBounds(scratch, emitter.bounds);
                boxMinY = emitter.bounds[1];
                boxMaxY = emitter.bounds[4];
                double mx = (emitter.bounds[0] + emitter.bounds[3]) * 0.5;
                double my = (boxMinY + boxMaxY) * 0.5;
                double mz = (emitter.bounds[2] + emitter.bounds[5]) * 0.5;
                if (emitter.owner == null) {
                    // Light is sampled at the box center and at the block above its top, so a box
                    // partly sunk in blocks still receives the brighter of the two.
                    emitter.light = packLight(mx, my, mz, boxMaxY);
                    double below = ParticleBursts.groundHeight(mx, boxMaxY, mz);
                    // Ground more than 63 blocks below the top is treated as absent. Example: top
                    // at 70 and ground at 5 gives 5 < 7, so NaN; ground at 64 gives 63.98.
                    terrainUnderY = below < boxMaxY - 63.0 ? Double.NaN : below - 0.02;
                } else {
                    // With an owner the center is mapped to world space and the top is placed at
                    // the center plus the half-height scaled by the owner's scale; no ground
                    // darkening is computed here.
                    Vec3 localCenter = emitter.owner.toWorld(mx, my, mz);
                    double height = emitter.owner.scale;
                    emitter.light = packLight(localCenter.x, localCenter.y,
                            localCenter.z, localCenter.y + (boxMaxY - my) * height);
                }
            }
            // Vertices are read in groups of four; trailing vertices that do not make a whole quad
            // are skipped.
            for (int i = 0; i + 3 < box.vertexCount; i += 4) {
                for (int v = 0; v < 4; v++) {
                    int p = i + v;
                    transform.transformPosition(scratch.set(box.positions[p * 3],
                            box.positions[p * 3 + 1], box.positions[p * 3 + 2]));
                    sx[v] = origin.x + scratch.x;
                    sy[v] = origin.y + scratch.y;
                    sz[v] = origin.z + scratch.z;
                    if (flatNormals) {
                        scratchNormal.set(0, 1, 0);
                    } else {
                        normalMat.transform(scratchNormal.set(box.normals[p * 3],
                                box.normals[p * 3 + 1], box.normals[p * 3 + 2]));
                        scratchNormal.normalize();
                    }
                    nx[v] = scratchNormal.x;
                    ny[v] = scratchNormal.y;
                    nz[v] = scratchNormal.z;
                    us[v] = box.uvs[p * 2];
                    vs[v] = box.uvs[p * 2 + 1];
                    // The mesh's per-vertex color is multiplied by the shape's color before any
                    // fading.
                    int argb = cyou.rimuru.mrityu.Il1lI.ArgbColors.multiply(box.colors[p], color);
                    if (lit) {
                        argb = fadeColor(
                                argb, ao == null ? 1f : ao[p],
                                sy[v], boxMinY, boxMaxY, terrainUnderY);
                    }
                    colors[v] = argb;
                }
                // Passes faceCamera as false, so the mesh's own vertex order sets the winding
                // unless the state is two-sided and x-ray.
                emitter.addQuadRaw(sx, sy, sz, nx, ny, nz, us, vs, colors, false);
            }
        }

        /**
         * Scales RGB, never alpha, by a product of factors: the vertex's coverage, a contact
         * factor for vertices within 1.8 blocks above the ground line, and a height factor for
         * boxes taller than 1.5. Example: a vertex at the ground line has contact 1 and keeps
         * 0.66; 0.9 above gives contact 0.5 and keeps 0.915. In a 3-block box, a vertex at the
         * bottom keeps 0.86 and one at the top keeps 1.
         */
        private static int fadeColor(
                int argb, float coverage, double vertexY,
                double minY, double maxY, double terrainUnderY) {
            float opacity = coverage;
            if (!Double.isNaN(terrainUnderY)) {
                float contact = 1f - clamp01(
                        (float) (vertexY - terrainUnderY) / 1.8f);
                opacity *= 1f - 0.34f * contact * contact;
            }
            double height = maxY - minY;
            if (height > 1.5) {
                float above = clamp01(
                        (float) ((vertexY - minY) / height));
                opacity *= 0.86f + 0.14f * above;
            }
            // Colors left at or near full opacity are returned unchanged rather than repacked.
            if (opacity >= 0.999f) return argb;
            return argb & 0xFF000000
                    | toByte(((argb >> 16) & 0xFF) / 255f * opacity) << 16
                    | toByte(((argb >> 8) & 0xFF) / 255f * opacity) << 8
                    | toByte((argb & 0xFF) / 255f * opacity);
        }
    }

    /**
     * Widths and colors may be shorter than the spine; indexes past their end reuse the last
     * entry.
     */
    static final class RibbonShape extends Shape {
        Vec3[] points;
        float[] widths;
        int[] colors;
        Vector3f normal;

        @Override
        Vec3 center() {
            // The middle spine point is the light sample; an empty spine yields null, so no light
            // is sampled.
            return points.length == 0 ? null : points[points.length / 2];
        }

        @Override
        void render(Emitter emitter) {
            int n = points.length;
            // A single point cannot form a segment, so nothing is drawn.
            if (n < 2) return;
            Vec3[] lefts = new Vec3[n], rights = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // Central difference for inner points and a one-sided difference at the two ends.
                Vec3 tangent = points[Math.min(n - 1, i + 1)]
                        .subtract(points[Math.max(0, i - 1)]);
                Vec3 side;
                if (normal != null) {
                    side = new Vec3(normal.x, normal.y, normal.z);
                } else {
                    // Crossing the tangent with the direction from the emitter origin gives a side
                    // axis across the line of sight, so the ribbon faces the viewer.
                    side = tangent.cross(points[i].subtract(emitter.origin));
                }
                // The cross product vanishes when the spine points at the viewer or two points
                // coincide; the up axis then stands in.
                if (side.lengthSqr() < 1.0e-10) side = new Vec3(0, 1, 0);
                // Half the width goes to each side; a width of 0.4 puts the edges 0.2 either side
                // of the spine.
                side = side.normalize().scale(
                        widths[Math.min(i, widths.length - 1)] * 0.5);
                lefts[i] = points[i].subtract(side);
                rights[i] = points[i].add(side);
            }
            for (int i = 0; i + 1 < n; i++) {
                // v runs from 0 at the first point to 1 at the last; with three points the rows
                // sit at 0, 0.5 and 1.
                float v0 = (float) i / (n - 1), v1 = (float) (i + 1) / (n - 1);
                int c0 = colors[Math.min(i, colors.length - 1)];
                int c1 = colors[Math.min(i + 1, colors.length - 1)];
                // View-facing ribbons let the emitter choose the winding from the camera; a fixed
                // normal keeps the listed order.
                emitter.addQuad(lefts[i], rights[i], rights[i + 1], lefts[i + 1],
                        new float[] {0f, 1f, 1f, 0f},
                        new float[] {v0, v0, v1, v1},
                        new int[] {c0, c0, c1, c1}, normal == null);
            }
        }
    }

    /**
     * An annulus cut into segments quads; an inner radius of 0 collapses the inner edge to the
     * center, turning it into a disc.
     */
    static final class RingShape extends Shape {
        Vec3 center;
        Vector3f normal;
        float innerRadius, outerRadius;
        int color, color2, segments;

        @Override
        Vec3 center() { return center; }

        @Override
        void render(Emitter emitter) {
            // The helper axis is kept away from the normal so the cross products stay well
            // defined; u and v then form an orthonormal pair in the ring's plane.
            Vector3f side = Math.abs(normal.y) < 0.9f
                    ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
            Vector3f u = new Vector3f(side).cross(normal).normalize();
            Vector3f v = new Vector3f(normal).cross(u).normalize();
            for (int s = 0; s < segments; s++) {
                // Each segment spans one equal slice of the full turn; six segments give 60
                // degrees each.
                double a0 = Math.PI * 2 * s / segments;
                double a1 = Math.PI * 2 * (s + 1) / segments;
                Vec3 d0 = circlePoint(u, v, a0), d1 = circlePoint(u, v, a1);
                Vec3 i0 = center.add(d0.scale(innerRadius)), i1 = center.add(d1.scale(innerRadius));
                Vec3 o0 = center.add(d0.scale(outerRadius)), o1 = center.add(d1.scale(outerRadius));
                float u0 = (float) s / segments, u1 = (float) (s + 1) / segments;
                // Inner vertices take color and outer ones color2, giving a radial gradient for
                // discs; u follows the circumference and v runs from inner 0 to outer 1.
                emitter.addQuad(i0, o0, o1, i1,
                        new float[] {u0, u0, u1, u1}, new float[] {0f, 1f, 1f, 0f},
                        new int[] {color, color2, color2, color}, false);
            }
        }

        private static Vec3 circlePoint(Vector3f u, Vector3f v, double a) {
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            return new Vec3(u.x * ca + v.x * sa, u.y * ca + v.y * sa,
                    u.z * ca + v.z * sa);
        }
    }

    static final class QuadShape extends Shape {
        Vec3[] points;
        int color;

        @Override
        Vec3 center() { return points[0]; }

        @Override
        void render(Emitter emitter) {
            // UVs map the quad so p0 and p1 lie on v = 1 and p2 and p3 on v = 0.
            emitter.addQuad(points[0], points[1], points[2], points[3],
                    new float[] {0f, 1f, 1f, 0f}, new float[] {1f, 1f, 0f, 0f},
                    new int[] {color, color, color, color}, false);
        }
    }

    /** Calls a registered custom-geometry routine by id. */
    static final class EffectShape extends Shape {
        /**
         * id selects the registered routine, pos is the plane center, scale sizes plane units and
         * param is passed to the routine as is.
         */
        int id;
        Vec3 pos;
        float scale;
        int param;

        @Override
        void render(Emitter emitter) {
            // An unknown id draws nothing.
            AttackRenderer effect = AttackRenderers.rendererFor(id);
            if (effect == null) return;
            PlaneEmitter planar = new PlaneEmitter(emitter, pos, scale);
            // A RuntimeException from the routine is reported and swallowed, so the rest of the
            // batch still renders; quads emitted before the failure stay.
            try {
                effect.drawIcon(planar, param);
            } catch (RuntimeException e) {
                AttackRenderers.reportFailure(id, e);
            }
        }
    }

    /**
     * Handed to {@link AttackRenderer#drawIcon}: draws scaled 2D plane coordinates
     * (u to the right, v downward) as quads in the camera plane.
     */
    static final class PlaneEmitter implements IconCanvas {
        /**
         * Axes come from the camera rotation when the canvas is built and stay fixed for all of
         * its drawing calls.
         */
        private final Emitter out;
        private final Vec3 center;
        private final float scale;
        private final Vector3f axisX, axisY;
        /**
         * Opaque white until setColor is called.
         */
        private int color = -1;

        PlaneEmitter(Emitter out, Vec3 center, float scale) {
            this.out = out;
            this.center = center;
            this.scale = scale;
            this.axisX = out.axisX();
            this.axisY = out.axisY();
        }

        /**
         * u moves along the camera's right axis and v along its down axis; the point (1, 0) at
         * scale 2 lands two units right of the center.
         */
        private Vec3 point(float u, float v) {
            return center.add(axisX.x * u * scale - axisY.x * v * scale,
                    axisX.y * u * scale - axisY.y * v * scale,
                    axisX.z * u * scale - axisY.z * v * scale);
        }

        @Override public void setColor(int argb) { color = argb; }

        @Override
        public void line(float ax, float ay, float bx, float by, float width) {
            Vec3 a = point(ax, ay), b = point(bx, by);
            // The side axis is perpendicular to both the segment and the line of sight, so the
            // strip faces the viewer.
            Vec3 facing = b.subtract(a).cross(a.subtract(out.origin));
            // A zero-length segment, or one seen end-on, has no usable side axis and is skipped.
            if (facing.lengthSqr() < 1.0e-12) return;
            // The width is in plane units, so it is scaled like the coordinates, half to each
            // side.
            Vec3 side = facing.normalize().scale(width * scale * 0.5);
            float[] u = {0f, 1f, 1f, 0f}, v = {0f, 0f, 1f, 1f};
            out.addQuad(a.subtract(side), a.add(side), b.add(side), b.subtract(side),
                    u, v, new int[] {color, color, color, color}, true);
        }

        @Override
        public void circle(float cx, float cy, float radius, float width) {
            arc(cx, cy, radius, width, 0f, 1f);
        }

        @Override
        public void arc(float cx, float cy, float radius, float width,
                          float fromT, float toT) {
            // About 24 segments per full turn, never fewer than 6: a full circle uses 24 and a
            // quarter arc 6.
            int segments = Math.max(6, Math.round(24 * Math.abs(toT - fromT)));
            for (int s = 0; s < segments; s++) {
                // fromT and toT are fractions of a full turn, so 0 to 1 is the whole circle.
                double a0 = Math.PI * 2 * (fromT + (toT - fromT) * s / segments);
                double a1 = Math.PI * 2 * (fromT + (toT - fromT) * (s + 1) / segments);
                line(cx + radius * (float) Math.cos(a0), cy + radius * (float) Math.sin(a0),
                        cx + radius * (float) Math.cos(a1), cy + radius * (float) Math.sin(a1), width);
            }
        }

        @Override
        public void fillCircle(float cx, float cy, float radius) {
            // Filled as a fan of 16 triangles around the center.
            int segments = 16;
            for (int s = 0; s < segments; s++) {
                double a0 = Math.PI * 2 * s / segments;
                double a1 = Math.PI * 2 * (s + 1) / segments;
                Vec3 c = point(cx, cy);
                Vec3 p0 = point(cx + radius * (float) Math.cos(a0), cy + radius * (float) Math.sin(a0));
                Vec3 p1 = point(cx + radius * (float) Math.cos(a1), cy + radius * (float) Math.sin(a1));
                float[] u = {0f, 1f, 1f, 1f}, v = {0f, 0f, 1f, 1f};
                // Each triangle is sent as a quad whose last two corners coincide.
                out.addQuad(c, p0, p1, p1, u, v,
                        new int[] {color, color, color, color}, true);
            }
        }

        @Override
        public void polygon(float cx, float cy, float radius, int sides, float rotation, float width) {
            for (int s = 0; s < sides; s++) {
                // rotation is in radians and turns every corner by the same angle.
                double a0 = rotation + Math.PI * 2 * s / sides;
                double a1 = rotation + Math.PI * 2 * (s + 1) / sides;
                line(cx + radius * (float) Math.cos(a0), cy + radius * (float) Math.sin(a0),
                        cx + radius * (float) Math.cos(a1), cy + radius * (float) Math.sin(a1), width);
            }
        }

        @Override
        public void fillDiamond(float cx, float cy, float halfDiagonal) {
            Vec3 top = point(cx, cy - halfDiagonal);
            Vec3 right = point(cx + halfDiagonal, cy);
            Vec3 bottom = point(cx, cy + halfDiagonal);
            Vec3 left = point(cx - halfDiagonal, cy);
            float[] u = {0f, 1f, 1f, 0f}, v = {0f, 0f, 1f, 1f};
            // Corners run top, right, bottom, left around the center.
            out.addQuad(top, right, bottom, left, u, v,
                    new int[] {color, color, color, color}, true);
        }

        @Override
        public void fillPolygon(float... coords) {
            // Coordinates are x, y pairs; an odd trailing value is ignored and fewer than three
            // points draw nothing.
            int points = coords.length / 2;
            if (points < 3) return;
            Vec3 root = point(coords[0], coords[1]);
            // Fan from the first point: four points give the triangles (0, 1, 2) and (0, 2, 3),
            // each sent as a quad with a repeated corner.
            for (int i = 1; i + 1 < points; i++) {
                Vec3 b = point(coords[i * 2], coords[i * 2 + 1]);
                Vec3 c = point(coords[(i + 1) * 2], coords[(i + 1) * 2 + 1]);
                float[] u = {0f, 1f, 1f, 1f}, v = {0f, 0f, 1f, 1f};
                out.addQuad(root, b, c, c, u, v,
                        new int[] {color, color, color, color}, true);
            }
        }
    }

    /**
     * Insertion order is kept inside each batch and in the shadow pass's scan.
     */
    private final List<Shape> shapes = new ArrayList<>();
    /**
     * Static, so the warning throttle is shared by every renderer: one warning per 200 exhausted
     * submits.
     */
    private static int warnCounter;
    /**
     * Null means shapes are in world space; otherwise the emitter maps coordinates through this
     * frame, and ground shadows and the box contact fade are left out.
     */
    final ClientAttackFrame owner;
    private final ShadowPass shadowPass = new ShadowPass();

    ShapeRenderer(ClientAttackFrame owner) {
        this.owner = owner;
    }

    void clear() {
        shapes.clear();
    }

    private <T extends Shape> T add(T shape, EffectRenderState state) {
        // A missing state falls back to TRANSLUCENT.
        shape.state = state == null ? EffectRenderState.TRANSLUCENT : state;
        shapes.add(shape);
        return shape;
    }

    /**
     * Records a box mesh placed at {@code origin}; a null transform is
     * the identity.
     */
    public ShapeSettings addBox(BoxMesh box, EffectRenderState state, Vec3 origin,
                                Matrix4fc transform, int argb) {
        BoxShape shape = new BoxShape();
        shape.box = box;
        shape.origin = origin;
        // The transform is copied into a new matrix so the caller may reuse its own after the
        // call.
        shape.transform = transform == null
                ? new Matrix4f() : new Matrix4f(transform);
        shape.color = argb;
        return add(shape, state);
    }

    public ShapeSettings addBox(BoxMesh box, EffectRenderState state, Vec3 origin, int argb) {
        return addBox(box, state, origin, null, argb);
    }

    public ShapeSettings addLine(Vec3 from, Vec3 to, float width,
                                 int argb, int argb2, EffectRenderState state) {
        // A two-point ribbon that fades from argb at from to argb2 at to and faces the viewer.
        return addRibbon(new Vec3[]{from, to},
                new float[]{width, width}, new int[]{argb, argb2}, state, null);
    }

    /** Ribbon along a spine; it faces the viewer unless {@code normalHint} fixes its side axis. */
    public ShapeSettings addRibbon(Vec3[] spine, float[] widths, int[] argb,
                                   EffectRenderState state, Vector3fc normalHint) {
        RibbonShape shape = new RibbonShape();
        // Arrays are cloned so later edits by the caller do not change the recorded shape.
        shape.points = spine.clone();
        shape.widths = widths.clone();
        shape.colors = argb.clone();
        shape.normal = normalHint == null ? null : new Vector3f(normalHint);
        EffectRenderState resolved = state == null ? EffectRenderState.TRANSLUCENT : state;
        // BEAM is drawn through the GLOW state of the int_ shading family.
        if (resolved == EffectRenderState.BEAM) {
            resolved = EffectRenderState.inFamily(EffectRenderState.GLOW, EffectRenderState.Shading.int_);
        }
        return add(shape, resolved);
    }

    public ShapeSettings addRing(Vec3 center, Vector3fc normal, float radius,
                                 float thickness, int argb,
                                 EffectRenderState state, int segments) {
        RingShape shape = new RingShape();
        shape.center = center;
        shape.normal = new Vector3f(normal).normalize();
        // The ring straddles radius; radius 1 with thickness 0.5 spans 0.75 to 1.25, and a
        // thickness of 3 clamps the inner edge to 0, spanning 0 to 2.5.
        shape.innerRadius = Math.max(0f, radius - thickness * 0.5f);
        shape.outerRadius = radius + thickness * 0.5f;
        shape.color = argb;
        shape.color2 = argb;
        // Fewer than six segments are raised to six.
        shape.segments = Math.max(6, segments);
        // Rings and discs start with x-ray set, unlike the other shapes.
        shape.xray = true;
        return add(shape, state);
    }

    public ShapeSettings addDisc(Vec3 center, Vector3fc normal, float radius,
                                 int centerArgb, int edgeArgb, EffectRenderState state, int segments) {
        RingShape shape = new RingShape();
        shape.center = center;
        shape.normal = new Vector3f(normal).normalize();
        // Zero inner radius fills the center; colors blend from centerArgb there to edgeArgb at
        // the rim.
        shape.innerRadius = 0f;
        shape.outerRadius = radius;
        shape.color = centerArgb;
        shape.color2 = edgeArgb;
        shape.segments = Math.max(6, segments);
        shape.xray = true;
        return add(shape, state);
    }

    public ShapeSettings addQuad(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                                 int argb, EffectRenderState state) {
        QuadShape shape = new QuadShape();
        shape.points = new Vec3[]{p0, p1, p2, p3};
        shape.color = argb;
        return add(shape, state);
    }

    /** Records a call to a registered custom-geometry routine. */
    public ShapeSettings addEffect(int id, Vec3 origin, float offsetScale, int seed) {
        EffectShape shape = new EffectShape();
        shape.id = id;
        shape.pos = origin;
        shape.scale = offsetScale;
        shape.param = seed;
        // Effects always use TRANSLUCENT; offsetScale becomes the canvas scale and seed its param.
        return add(shape, EffectRenderState.TRANSLUCENT);
    }

    /**
     * Submits the frame's shapes, grouped by render type, as custom
     * geometry; adds the shadow pass when a box casts a shadow.
     */
    void submit(PoseStack matrices, SubmitNodeCollector collector,
                Vec3 cameraPos, Quaternionf cameraRotation,
                ParticleBursts statics, int[] budget, double shadowMirrorY) {
        // Keyed by render type identity; items are Objects because a batch can mix shapes,
        // particle streams and the shadow pass marker.
        Map<RenderType, List<Object>> batches = new IdentityHashMap<>();
        boolean hasShadows = false;
        for (Shape shape : shapes) {
            batches.computeIfAbsent(shape.state.renderType(),
                    type -> new ArrayList<>()).add(shape);
            // Ground shadows are only considered when there is no owner frame.
            hasShadows |= owner == null && shape instanceof BoxShape box
                    && box.castsShadow();
        }
        if (hasShadows) {
            // The shadow pass joins the shadow render type's batch as one item and draws every
            // qualifying box in one go.
            batches.computeIfAbsent(EffectRenderState.shadowType(),
                    type -> new ArrayList<>()).add(shadowPass);
        }
        // Particle streams add their own items to the same map, sharing batches with shapes of
        // equal render type.
        if (statics != null) statics.collectBatches(batches);
        if (batches.isEmpty()) return;
        // NaN disables the mirrored pass.
        boolean mirroring = !Double.isNaN(shadowMirrorY);
        for (Map.Entry<RenderType, List<Object>> entry : batches.entrySet()) {
            List<Object> batch = entry.getValue();
            // The whole batch uses the draw order of its first item.
            int order = orderOf(batch.get(0));
            collector.order(order).submitCustomGeometry(matrices,
                    entry.getKey(), (pose, consumer) -> {
                        // A fresh Emitter per batch, but the budget array is shared, so spending
                        // in one batch reduces what later batches may emit.
                        Emitter emitter = new Emitter(consumer, pose,
                                cameraPos, cameraRotation, budget, owner, shadowMirrorY);
                        for (Object item : batch) {
                            if (item instanceof Shape shape) {
                                // Each shape gets begin then setLightFrom, in that order, because
                                // begin resets the light.
                                emitter.begin(shape.state, shape.xray, shape.alphaScale, false);
                                emitter.setLightFrom(shape);
                                shape.render(emitter);
                                // The mirrored copy is a second full render with mirror set;
                                // noShadow drops it.
                                if (shape.shadow && mirroring) {
                                    emitter.begin(
                                            shape.state, shape.xray,
                                            shape.alphaScale, true);
                                    emitter.setLightFrom(shape);
                                    shape.render(emitter);
                                }
                            } else if (item instanceof ParticleBursts.ParticleStream streams) {
                                streams.render(emitter, mirroring);
                            } else if (item == shadowPass) {
                                shadowPass.run(emitter);
                            }
                        }
                    });
        }
        // After the batches are submitted, an exhausted budget logs a warning on the first submit
        // and then on every 200th, with MAX_WORK as the argument.
        if (budget[0] <= 0 && warnCounter++ % 200 == 0) {
            AttackRenderers.LOGGER.warn(linkedString(), MAX_WORK);
        }
    }

    /** Draw order of a batch, taken from the state of its first item; the shadow pass uses 1. */
    private int orderOf(Object item) {
        // Items that are neither shapes nor streams, such as the shadow pass, get order 1.
        if (item instanceof Shape shape) {
            return shape.state.drawOrder();
        }
        if (item instanceof ParticleBursts.ParticleStream streams) {
            return streams.state.drawOrder();
        }
        return 1;
    }

    /**
     * Lifts dark colors toward a cool tint, more strongly for upward
     * normals and for faces seen edge-on; bright colors pass unchanged.
     */
    static int shade(int argb, float nx, float ny, float nz,
                     double toEyeX, double toEyeY, double toEyeZ) {
        // Relative luminance; only colors darker than 0.32 are lifted.
        float rr = ((argb >> 16) & 0xFF) / 255f;
        float rg = ((argb >> 8) & 0xFF) / 255f;
        float rb = (argb & 0xFF) / 255f;
        float luma = 0.2126f * rr + 0.7152f * rg + 0.0722f * rb;
        float gate = 1f - Math.min(1f, luma / 0.32f);
        if (gate <= 0f) return argb;

        double dist = Math.sqrt(
                toEyeX * toEyeX + toEyeY * toEyeY + toEyeZ * toEyeZ);
        // facing is 0 when the face is seen head-on and 1 edge-on; with the eye on the vertex it
        // is 0.
        float facing = 1f - (dist < 1e-6 ? 1f
                : (float) Math.abs(
                (nx * toEyeX + ny * toEyeY + nz * toEyeZ) / dist));
        // Ranges from 0.08 for a down normal to 0.36 for an up normal.
        float sky = 0.22f + 0.14f * ny;
        // Example: gate 0.5, up normal, head-on view gives 0.5 * 0.36 = 0.18, so red gains 0.498 *
        // 0.18, about 0.09.
        float visibleSurface = gate * Math.max(
                0f, sky + 0.30f * facing * facing * facing);

        // Alpha is kept; each channel is clamped by toByte.
        return argb & 0xFF000000
                | toByte(rr + TINT_R * visibleSurface) << 16
                | toByte(rg + TINT_G * visibleSurface) << 8
                | toByte(rb + TINT_B * visibleSurface);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    /** Tint added to dark colors by {@link #shade}. */
    private static final float TINT_R = 0.498f;
    private static final float TINT_G = 0.573f;
    private static final float TINT_B = 0.612f;

    private static int toByte(float c) {
        // Rounds and clamps, so 1.2 gives 255 and a negative value 0.
        return Math.max(0, Math.min(255, Math.round(c * 255f)));
    }

    /**
     * Returns full brightness with no level, and sky 15 with block 0 for an unloaded chunk.
     * Otherwise it samples the block at the point and the block just above surfaceY and keeps the
     * larger sky and block values. It uses the static scratchPos shared with surfaceY.
     */
    static int packLight(double x, double y, double z,
                          double surfaceY) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return FULL_BRIGHT;
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        // Shifting by 4 turns block coordinates into 16-block chunk coordinates.
        if (!level.hasChunk(blockX >> 4, blockZ >> 4)) {
            return LightCoordsUtil.pack(0, 15);
        }
        int inSectionY = (int) Math.floor(y);
        scratchPos.set(blockX, inSectionY, blockZ);
        int sky = level.getBrightness(LightLayer.SKY, scratchPos);
        int block = level.getBrightness(LightLayer.BLOCK, scratchPos);
        // A surfaceY of 64.3 samples at y 65.
        scratchPos.setY((int) Math.floor(surfaceY) + 1);
        sky = Math.max(sky, level.getBrightness(LightLayer.SKY, scratchPos));
        block = Math.max(block,
                level.getBrightness(LightLayer.BLOCK, scratchPos));
        return LightCoordsUtil.pack(block, sky);
    }

    private static float hypot(float a, float b) {
        return (float) Math.sqrt(a * a + b * b);
    }

    /** Top of the motion-blocking (non-leaf) column at x/z, lowered slightly
     *  when its top block holds fluid; NaN if the chunk isn't loaded. */
    private static double surfaceY(ClientLevel level, int x, int z) {
        // NaN lets callers skip columns whose chunk is not loaded.
        if (!level.hasChunk(x >> 4, z >> 4)) return Double.NaN;
        int top = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap gives the first free Y, so the top block is one below it; a fluid there
        // lowers the result by 0.11.
        scratchPos.set(x, top - 1, z);
        return level.getFluidState(scratchPos).isEmpty()
                ? top : top - 0.11;
    }

    /**
     * Writes quads as camera-relative vertices through the pose. Per-shape state set by begin
     * decides mirroring, x-ray, shading, alpha and light. Shapes and the shadow pass reuse its
     * scratch buffers.
     */
    static final class Emitter {
        final VertexConsumer consumer;
        final Matrix4f pose;
        final Matrix3f normal;
        /**
         * origin is the camera in the owner's frame, used by shapes to face the viewer; camera
         * stays in world space for winding and shading after positions are mapped to world.
         */
        final Vec3 origin, camera;
        final Quaternionf rotation;
        final ClientAttackFrame owner;
        /**
         * A shared one-element counter charged four per emitted quad; swapBudget lets the shadow
         * pass spend its own.
         */
        private int[] budget;
        private boolean mirrored, xray, twoSided, brighten;
        private float alpha = 1f;
        // Twice the mirror plane height, for reflecting Y.
        private final double doubleMirror, mirrorY;
        private final Vector4f tmpPos4 = new Vector4f();
        private final Vector3f outNormal = new Vector3f();
        int light = FULL_BRIGHT;
        /**
         * Reset to false by begin.
         */
        boolean useUp; // emit an up normal for every vertex
        private boolean darken;

        // Per-quad scratch buffers reused by the shapes and the shadow pass.
        final Vector3f tmpPos = new Vector3f(), tmpNormal = new Vector3f();
        final double[] xs = new double[4], ys = new double[4], zs = new double[4];
        final float[] nx = new float[4], ny = new float[4], nz = new float[4];
        final float[] us = new float[4], vs = new float[4];
        final int[] colors = new int[4];
        final double[] bounds = new double[6];
        /**
         * Grid-space corner coordinates used by the shadow rasterizer.
         */
        final float[] tmpU = new float[4], tmpV = new float[4];

        Emitter(VertexConsumer consumer, PoseStack.Pose pose, Vec3 camera,
                Quaternionf rotation, int[] budget, ClientAttackFrame owner,
                double shadowMirrorY) {
            this.consumer = consumer;
            // Pose and normal matrices are copied so later changes to the pose do not affect this
            // emitter.
            this.pose = new Matrix4f(pose.pose());
            this.normal = new Matrix3f(pose.normal());
            this.camera = camera;
            this.origin = owner == null
                    ? camera : owner.toFrame(camera);
            this.rotation = rotation;
            this.owner = owner;
            this.budget = budget;
            this.doubleMirror = 2.0 * shadowMirrorY;
            this.mirrorY = shadowMirrorY;
        }

        /** Lit shapes take the light at their center. */
        void setLightFrom(Shape shape) {
            // Unlit shapes and shapes with no center keep the light from begin; the sample is
            // taken at the center and the block above it.
            if (!shape.state.isLit()) return;
            Vec3 center = shape.center();
            if (center == null) return;
            if (owner != null) {
                center = owner.toWorld(center.x, center.y, center.z);
            }
            light = packLight(center.x, center.y, center.z, center.y + 1);
        }

        // Camera right and up axes, mapped through the owner when there is one.
        Vector3f axisX() {
            // Camera right and up vectors from the rotation, converted into the owner frame when
            // there is one.
            return toWorld(rotation.transform(new Vector3f(1, 0, 0)));
        }

        Vector3f axisY() {
            return toWorld(rotation.transform(new Vector3f(0, 1, 0)));
        }

        private Vector3f toWorld(Vector3f worldPoint) {
            if (owner == null) return worldPoint;
            // Normalized after mapping so the canvas axes keep unit length.
            Vec3 local = owner.directionToFrame(new Vec3(worldPoint.x, worldPoint.y, worldPoint.z)).normalize();
            return new Vector3f((float) local.x, (float) local.y, (float) local.z);
        }

        /**
         * Must be called before each shape renders, since it resets the light and the up-normal
         * flag.
         */
        void begin(EffectRenderState state, boolean xray, float alpha, boolean mirror) {
            this.mirrored = mirror;
            this.xray = xray;
            this.twoSided = state.isTwoSided();
            this.brighten = state.brightensMirrored();
            this.alpha = alpha;
            this.light = FULL_BRIGHT;
            this.useUp = false;
            // Only the do_ family is shaded per vertex.
            this.darken = state.family == EffectRenderState.Shading.do_;
        }

        void begin(EffectRenderState state, boolean mirror) {
            begin(state, false, 1f, mirror);
        }

        /**
         * Returns the previous counter so the caller can restore it afterwards.
         */
        int[] swapBudget(int[] next) {
            int[] previous = budget;
            budget = next;
            return previous;
        }

        void addQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                     float[] u, float[] v, int[] argb, boolean faceCamera) {
            double[] px = {a.x, b.x, c.x, d.x};
            double[] py = {a.y, b.y, c.y, d.y};
            double[] pz = {a.z, b.z, c.z, d.z};
            // The normal comes from the cross of the two diagonals; if they are parallel, as in a
            // degenerate quad, two edges from a are used, and failing that the up axis.
            Vec3 cross = c.subtract(a).cross(d.subtract(b));
            if (cross.lengthSqr() < 1.0e-14) {
                cross = b.subtract(a).cross(c.subtract(a));
            }
            Vec3 n = cross.lengthSqr() < 1.0e-14
                    ? new Vec3(0, 1, 0) : cross.normalize();
            float[] nx = {(float) n.x, (float) n.x, (float) n.x, (float) n.x};
            float[] ny = {(float) n.y, (float) n.y, (float) n.y, (float) n.y};
            float[] nz = {(float) n.z, (float) n.z, (float) n.z, (float) n.z};
            addQuadRaw(px, py, pz, nx, ny, nz, u, v, argb, faceCamera);
        }

        void addQuadRaw(double[] px, double[] py, double[] pz,
                        float[] nx, float[] ny, float[] nz,
                        float[] u, float[] v, int[] argb, boolean faceCamera) {
            // Once the budget is spent, quads are dropped without error.
            if (budget[0] <= 0) return;
            if (owner != null) {
                // New arrays are used so the caller's scratch buffers are not overwritten by
                // world-space values.
                double[] tx = new double[4], ty = new double[4], tz = new double[4];
                float[] tnx = new float[4], tny = new float[4], tnz = new float[4];
                for (int k = 0; k < 4; k++) {
                    Vec3 p = owner.toWorld(px[k], py[k], pz[k]);
                    tx[k] = p.x;
                    ty[k] = p.y;
                    tz[k] = p.z;
                    Vec3 nrm = owner.directionToWorld(new Vec3(nx[k], ny[k], nz[k]));
                    tnx[k] = (float) nrm.x;
                    tny[k] = (float) nrm.y;
                    tnz[k] = (float) nrm.z;
                }
                px = tx; py = ty; pz = tz;
                nx = tnx; ny = tny; nz = tnz;
            }
            if (mirrored) {
                // Y and the normal's Y are negated about the mirror height in new arrays.
                double[] mpy = new double[4];
                float[] mny = new float[4];
                for (int k = 0; k < 4; k++) {
                    mpy[k] = doubleMirror - py[k];
                    mny[k] = -ny[k];
                }
                py = mpy;
                ny = mny;
            }
            // Reflection flips handedness, so mirrored quads start from the reversed order.
            int[] order = mirrored ? ORDER_MIRRORED : ORDER_FORWARD;
            // Fixed winding unless the quad faces the camera or the state is both two-sided and
            // x-ray; x-ray then also emits the reverse, costing budget twice.
            if (!faceCamera && (!twoSided || !xray)) {
                emitVertices(px, py, pz, nx, ny, nz, u, v, argb, order);
                if (xray) {
                    // X-ray shapes also emit the opposite winding.
                    emitVertices(px, py, pz, nx, ny, nz, u, v, argb,
                            order == ORDER_FORWARD ? ORDER_MIRRORED : ORDER_FORWARD);
                }
                return;
            }
            // Pick the winding from the quad's orientation relative to the camera.
            double ax = px[order[0]] - camera.x, ay = py[order[0]] - camera.y,
                    az = pz[order[0]] - camera.z;
            double e1x = px[order[2]] - px[order[0]], e1y = py[order[2]] - py[order[0]],
                    e1z = pz[order[2]] - pz[order[0]];
            double e2x = px[order[3]] - px[order[1]], e2y = py[order[3]] - py[order[1]],
                    e2z = pz[order[3]] - pz[order[1]];
            double crossX = e1y * e2z - e1z * e2y;
            double crossY = e1z * e2x - e1x * e2z;
            double crossZ = e1x * e2y - e1y * e2x;
            // Dot of the diagonal normal with the camera-to-corner vector; a positive value
            // reverses the order so the emitted winding always has the same sense toward the
            // camera.
            double facing = crossX * ax + crossY * ay + crossZ * az;
            if (facing > 0) {
                order = order == ORDER_FORWARD ? ORDER_MIRRORED : ORDER_FORWARD;
            }
            emitVertices(px, py, pz, nx, ny, nz, u, v, argb, order);
        }

        private void emitVertices(double[] px, double[] py, double[] pz,
                                  float[] nx, float[] ny, float[] nz,
                                  float[] u, float[] v, int[] argb, int[] order) {
            // Charged once per emission, so an x-ray quad drawn twice costs eight.
            budget[0] -= 4;
            for (int k : order) {
                double relX = px[k] - camera.x, relY = py[k] - camera.y,
                        relZ = pz[k] - camera.z;
                int color = argb[k];
                // Shading uses the vertex-to-eye direction, the negated camera-relative position.
                if (darken) {
                    color = shade(color, nx[k], ny[k], nz[k],
                            -relX, -relY, -relZ);
                }
                // Positions are made camera-relative before the pose so large world coordinates
                // fit in floats.
                tmpPos4.set((float) relX, (float) relY, (float) relZ, 1f);
                pose.transform(tmpPos4);
                if (useUp) {
                    normal.transform(outNormal.set(0f, 1f, 0f));
                } else {
                    normal.transform(outNormal.set(nx[k], ny[k], nz[k]));
                }
                // Alpha byte 200 with scale 0.5 gives about 100.
                if (alpha < 1f) {
                    int baseAlpha = cyou.rimuru.mrityu.Il1lI.ArgbColors.alphaOf(color);
                    color = cyou.rimuru.mrityu.Il1lI.ArgbColors.withAlpha(color, baseAlpha / 255f * alpha);
                }
                // Mirrored vertices are lightened when the state asks for it and dimmed otherwise.
                if (mirrored) {
                    color = brighten
                            ? cyou.rimuru.mrityu.Il1lI.ArgbColors.lighten(color)
                            : dimColor(color);
                }
                consumer.addVertex(tmpPos4.x, tmpPos4.y, tmpPos4.z, color,
                        u[k], v[k], OverlayTexture.NO_OVERLAY, light,
                        outNormal.x, outNormal.y, outNormal.z);
            }
        }

        // Darkened, slightly blue-shifted color for mirrored geometry.
        private static int dimColor(int argb) {
            // Channels keep 66, 70 and 76 percent: 200, 200, 200 becomes 132, 140, 152.
            int r = Math.round(((argb >> 16) & 0xFF) * 0.66f);
            int g = Math.round(((argb >> 8) & 0xFF) * 0.70f);
            int b = Math.round((argb & 0xFF) * 0.76f);
            return argb & 0xFF000000 | r << 16 | g << 8 | b;
        }

        /**
         * Compared by identity in addQuadRaw, so these exact arrays must be used.
         */
        private static final int[] ORDER_FORWARD = {0, 1, 2, 3};
        private static final int[] ORDER_MIRRORED = {3, 2, 1, 0};
    }

    // Scratch grids for the shadow pass.
    private static final int MAX_GRID = 40;
    private static final float[] shadowGrid = new float[MAX_GRID * MAX_GRID];
    private static final float[] minDepth = new float[MAX_GRID * MAX_GRID];
    private static final float[] blurTemp = new float[MAX_GRID * MAX_GRID];
    private static final float[] distField = new float[MAX_GRID * MAX_GRID];

    /**
     * State begun for the shadow quads.
     */
    private static final EffectRenderState defaultState
            = EffectRenderState.inFamily(EffectRenderState.SOLID,
            EffectRenderState.Shading.try_);

    /**
     * Shared by packLight and surfaceY; its value is only valid until the next call.
     */
    private static final BlockPos
            .MutableBlockPos scratchPos = new BlockPos.MutableBlockPos();

    /**
     * Inner class so it can read the enclosing renderer's shapes list.
     */
    final class ShadowPass {
        private final int[] budget = new int[1];

        void run(Emitter emitter) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            // Shadows spend their own budget, swapped in for the pass.
            budget[0] = SHADOW_BUDGET;
            // Swapped in so emitVertices charges the shadow counter; finally restores the frame
            // counter even if drawing throws.
            int[] saved = emitter.swapBudget(budget);
            try {
                emitter.begin(defaultState, false);
                int casters = 0;
                for (Shape shape : shapes) {
                    // Stops after MAX_SHADOWS drawn casters or when the shadow budget runs out.
                    if (casters >= MAX_SHADOWS || budget[0] <= 0) break;
                    if (shape instanceof BoxShape box
                            && box.castsShadow()
                            && drawShadow(emitter, level, box)) {
                        casters++;
                    }
                }
            } finally {
                emitter.swapBudget(saved);
            }
        }

        /**
         * Returns true when a shadow is drawn, or when the budget runs out partway through it;
         * false when the box is skipped.
         */
        private boolean drawShadow(Emitter emitter, ClientLevel level, BoxShape box) {
            double[] bounds = emitter.bounds;
            box.computeBounds(emitter.tmpPos, bounds);
            double spanX = bounds[3] - bounds[0];
            double spanZ = bounds[5] - bounds[2];
            // Footprints narrower than 0.25 on both axes are skipped.
            if (Math.max(spanX, spanZ) < 0.25) return false;
            double ccx = (bounds[0] + bounds[3]) * 0.5;
            double ccz = (bounds[2] + bounds[5]) * 0.5;
            // No ground shadows while the mirrored pass is on.
            if (!Double.isNaN(emitter.mirrorY)) {
                return false;
            }
            double surface = surfaceY(level, (int) Math.floor(ccx), (int) Math.floor(ccz));
            // A NaN surface means the chunk is not loaded; a box whose top is more than 0.5 below
            // the surface is skipped.
            if (Double.isNaN(surface) || bounds[4] < surface - 0.5) return false;
            // Too high above the ground to cast a contact shadow.
            float reach = (float) Math.max(5.0,
                    Math.min(28.0, 4.0 + 0.8 * Math.max(spanX, spanZ)));
            // Gap from the box bottom to the surface; negative when the box dips into the ground.
            double height = bounds[1] - surface;
            if (height > reach) return false;

            double headX = ccx - emitter.camera.x;
            double headY = surface - emitter.camera.y;
            double headZ = ccz - emitter.camera.z;
            double distance = Math.sqrt(
                    headX * headX + headY * headY + headZ * headZ);
            // 1 up to 96 blocks away, 0.5 at 148 and 0 from 200, which skips the box.
            float distanceFade = 1f - clamp01(
                    (float) ((distance - DISTANCE_FADE_START)
                            / DISTANCE_FADE_RANGE));
            if (distanceFade <= 0f) return false;

            // The soft edge widens with height: 1.1 at height 0, 2.9 at height 10, at most 5.
            float edge = (float) Math.min(5.0, 1.1 + 0.18 * Math.max(0.0, height));
            // The grid covers the footprint plus the soft edge plus one more block on every side.
            double gridX = bounds[0] - edge - 1.0;
            double gridZ = bounds[2] - edge - 1.0;
            double gridSpanX = spanX + 2.0 * edge + 2.0;
            double gridSpanZ = spanZ + 2.0 * edge + 2.0;
            // Cells are at least 0.5 wide. A span of 10 gives 10 / 39 = 0.256, raised to 0.5, and
            // a dimension of ceil(20) + 1 = 21; a span of 60 gives cell 1.538 and dimension 40.
            float cell = (float) Math.max(0.5, Math.max(gridSpanX, gridSpanZ)
                    / (MAX_GRID - 1.0));
            int dimX = Math.min(MAX_GRID, (int) Math.ceil(gridSpanX / cell) + 1);
            int dimZ = Math.min(MAX_GRID, (int) Math.ceil(gridSpanZ / cell) + 1);

            int cells = dimX * dimZ;
            for (int i = 0; i < cells; i++) {
                shadowGrid[i] = 0f;
                // Lowest caster Y over this cell.
                minDepth[i] = Float.MAX_VALUE;
            }

            // Marks covered cells with 1 and records the lowest caster Y in each.
            rasterize(emitter, box, gridX, gridZ, cell, dimX, dimZ);
            for (int i = 0; i < cells; i++) {
                if (shadowGrid[i] > 0f) {
                    // Darker where the caster's underside is close to the ground.
                    float contact = 1f - clamp01(Math.max(
                            0f, (float) (minDepth[i] - surface))
                            / reach);
                    shadowGrid[i] = SHADOW_STRENGTH * contact
                            * (float) Math.sqrt(contact);
                    // Covered cells seed the distance field at 0; empty cells start infinitely
                    // far.
                    distField[i] = 0f;
                } else {
                    distField[i] = Float.MAX_VALUE;
                }
            }
            // Fills empty cells with their distance to the nearest covered cell and copy that
            // cell's strength.
            distanceTransform(dimX, dimZ);
            // The fade width is converted from blocks to cells.
            float fade = Math.max(edge, 1.1f) / cell;
            for (int i = 0; i < cells; i++) {
                float raw = clamp01(distField[i] / fade);
                // Smoothstep of the distance: full strength on the footprint, falling smoothly to
                // zero one fade width away.
                float softEdge = raw * raw * (3f - 2f * raw);
                shadowGrid[i] *= 1f - softEdge;
            }
            // Radius 1 is a 3 by 3 average.
            boxBlur(dimX, dimZ, 1);

            // Terrain quad step: at most about 40 columns across the field.
            int step = Math.max(1, (int) Math.ceil(
                    Math.max(gridSpanX, gridSpanZ) / MAX_GRID));

            int startX = (int) Math.floor(gridX);
            int startZ = (int) Math.floor(gridZ);
            int endX = (int) Math.ceil(gridX + gridSpanX);
            int endZ = (int) Math.ceil(gridZ + gridSpanZ);
            // The lift above the terrain grows with distance; at 100 blocks it is 0.086.
            float lift = (float) (0.016 + 0.0007 * distance);

            for (int x = startX; x < endX; x += step) {
                for (int z = startZ; z < endZ; z += step) {
                    // Returning true here still counts the box as a caster.
                    if (budget[0] <= 0) return true;
                    // Each quad samples the terrain at its middle column.
                    double sample = surfaceY(level, x + step / 2, z + step / 2);
                    // Columns higher than the box top plus 0.5 get no shadow.
                    if (Double.isNaN(sample) || sample > bounds[4] + 0.5) continue;
                    // Columns lower than the center surface fade; with reach 12, a column 6 lower
                    // keeps half of distanceFade.
                    float clearance = distanceFade * (1f - clamp01(
                            (float) (surface - sample) / reach));
                    if (clearance <= 0f) continue;
                    // Corner strengths are sampled at block corners and scaled by the column's
                    // clearance.
                    float s00 = sampleBilinear(gridX, gridZ, cell, dimX, dimZ, x, z) * clearance;
                    float s01 = sampleBilinear(gridX, gridZ, cell, dimX, dimZ, x, z + step) * clearance;
                    float s11 = sampleBilinear(gridX, gridZ, cell, dimX, dimZ, x + step, z + step) * clearance;
                    float s10 = sampleBilinear(gridX, gridZ, cell, dimX, dimZ, x + step, z) * clearance;
                    // Quads whose four corners are all near zero are skipped, saving budget.
                    if (s00 < 0.004f && s01 < 0.004f && s11 < 0.004f && s10 < 0.004f) continue;

                    double cellY = sample + lift;
                    // Corners go (x, z), (x, z + step), (x + step, z + step), (x + step, z),
                    // matching s00, s01, s11 and s10.
                    emitter.xs[0] = x; emitter.zs[0] = z;
                    emitter.xs[1] = x; emitter.zs[1] = z + step;
                    emitter.xs[2] = x + step; emitter.zs[2] = z + step;
                    emitter.xs[3] = x + step; emitter.zs[3] = z;
                    for (int k = 0; k < 4; k++) {
                        emitter.ys[k] = cellY;
                        emitter.nx[k] = 0f;
                        emitter.ny[k] = 1f;
                        emitter.nz[k] = 0f;
                        emitter.us[k] = 0.5f;
                        emitter.vs[k] = 0.5f;
                    }
                    // Each corner uses the shadow color with its strength as alpha.
                    emitter.colors[0] = cyou.rimuru.mrityu.Il1lI.ArgbColors.fromRgb(SHADOW_COLOR, s00);
                    emitter.colors[1] = cyou.rimuru.mrityu.Il1lI.ArgbColors.fromRgb(SHADOW_COLOR, s01);
                    emitter.colors[2] = cyou.rimuru.mrityu.Il1lI.ArgbColors.fromRgb(SHADOW_COLOR, s11);
                    emitter.colors[3] = cyou.rimuru.mrityu.Il1lI.ArgbColors.fromRgb(SHADOW_COLOR, s10);
                    // faceCamera false, so the flat quad's fixed corner order sets the winding.
                    emitter.addQuadRaw(emitter.xs, emitter.ys, emitter.zs,
                            emitter.nx, emitter.ny, emitter.nz,
                            emitter.us, emitter.vs, emitter.colors, false);
                }
            }
            return true;
        }

        // Marks every grid cell covered by the box's quads seen from above
        // and keeps each cell's lowest caster Y.
        private void rasterize(Emitter emitter, BoxShape box,
                               double gridX, double gridZ, float cell, int dimX, int dimZ) {
            BoxMesh mesh = box.box;
            Vector3f scratch = emitter.tmpPos;
            float[] tmpU = emitter.tmpU, tmpV = emitter.tmpV;
            // Samples are spaced at most half a cell apart, so every cell a quad crosses gets hit.
            final float bandHalf = 0.5f;
            for (int i = 0; i + 3 < mesh.vertexCount; i += 4) {
                float minWorldY = Float.MAX_VALUE;
                for (int k = 0; k < 4; k++) {
                    int vi = (i + k) * 3;
                    box.transform.transformPosition(scratch.set(
                            mesh.positions[vi], mesh.positions[vi + 1],
                            mesh.positions[vi + 2]));
                    // Corners in grid units: (world - grid origin) / cell.
                    tmpU[k] = (float) ((box.origin.x + scratch.x - gridX) / cell);
                    tmpV[k] = (float) ((box.origin.z + scratch.z - gridZ) / cell);
                    minWorldY = Math.min(minWorldY,
                            (float) (box.origin.y + scratch.y));
                }
                // length1 is the longer of edges 0-1 and 3-2, length2 the longer of 0-3 and 1-2;
                // steps are capped at 80.
                float length1 = Math.max(hypot(tmpU[1] - tmpU[0], tmpV[1] - tmpV[0]),
                        hypot(tmpU[2] - tmpU[3], tmpV[2] - tmpV[3]));
                float length2 = Math.max(hypot(tmpU[3] - tmpU[0], tmpV[3] - tmpV[0]),
                        hypot(tmpU[2] - tmpU[1], tmpV[2] - tmpV[1]));
                int steps1 = Math.min(MAX_GRID * 2,
                        (int) Math.ceil(length1 / bandHalf) + 1);
                int steps2 = Math.min(MAX_GRID * 2,
                        (int) Math.ceil(length2 / bandHalf) + 1);
                // Sweeps the quad bilinearly: each row runs from edge 0-1 to edge 3-2, sampled
                // across.
                for (int s = 0; s <= steps1; s++) {
                    float t = (float) s / steps1;
                    float sx = tmpU[0] + (tmpU[1] - tmpU[0]) * t;
                    float sz = tmpV[0] + (tmpV[1] - tmpV[0]) * t;
                    float ex = tmpU[3] + (tmpU[2] - tmpU[3]) * t;
                    float ez = tmpV[3] + (tmpV[2] - tmpV[3]) * t;
                    for (int u = 0; u <= steps2; u++) {
                        float uu = (float) u / steps2;
                        int cx = (int) Math.floor(sx + (ex - sx) * uu);
                        int cz = (int) Math.floor(sz + (ez - sz) * uu);
                        // Samples outside the grid are dropped.
                        if (cx < 0 || cz < 0 || cx >= dimX || cz >= dimZ) continue;
                        int index = cz * dimX + cx;
                        shadowGrid[index] = 1f;
                        // The whole quad records its lowest corner Y as depth.
                        if (minWorldY < minDepth[index]) minDepth[index] = minWorldY;
                    }
                }
            }
        }

        // Two-pass chamfer distance transform; empty cells also take the
        // shadow value of their nearest filled cell.
        private void distanceTransform(int dimX, int dimZ) {
            // The forward pass takes left and upper neighbours and the backward pass the rest;
            // straight steps cost 1 and diagonals 1.414, about the square root of 2.
            for (int z = 0; z < dimZ; z++) {
                for (int x = 0; x < dimX; x++) {
                    relax(dimX, dimZ, x, z, x - 1, z, 1f);
                    relax(dimX, dimZ, x, z, x, z - 1, 1f);
                    relax(dimX, dimZ, x, z, x - 1, z - 1, 1.414f);
                    relax(dimX, dimZ, x, z, x + 1, z - 1, 1.414f);
                }
            }
            for (int z = dimZ - 1; z >= 0; z--) {
                for (int x = dimX - 1; x >= 0; x--) {
                    relax(dimX, dimZ, x, z, x + 1, z, 1f);
                    relax(dimX, dimZ, x, z, x, z + 1, 1f);
                    relax(dimX, dimZ, x, z, x + 1, z + 1, 1.414f);
                    relax(dimX, dimZ, x, z, x - 1, z + 1, 1.414f);
                }
            }
        }

        // Takes the neighbour's distance plus the step cost, and its
        // shadow value, when that is shorter.
        private void relax(int dimX, int dimZ, int x, int z, int neighborX, int neighborZ, float stepCost) {
            // Neighbours outside the grid are ignored.
            if (neighborX < 0 || neighborZ < 0 || neighborX >= dimX || neighborZ >= dimZ) return;
            int index = z * dimX + x;
            int neighbor = neighborZ * dimX + neighborX;
            float candidate = distField[neighbor] + stepCost;
            if (candidate < distField[index]) {
                distField[index] = candidate;
                // Copying the strength spreads each covered cell's value outward with the
                // distance.
                shadowGrid[index] = shadowGrid[neighbor];
            }
        }

        // Separable box blur of the shadow grid, clamped at the edges.
        private void boxBlur(int dimX, int dimZ, int radius) {
            for (int z = 0; z < dimZ; z++) {
                for (int x = 0; x < dimX; x++) {
                    float sum = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        // Edge indexes clamp, so border cells repeat their own value.
                        int sx = Math.max(0, Math.min(dimX - 1, x + k));
                        sum += shadowGrid[z * dimX + sx];
                    }
                    // Horizontal pass into blurTemp; the vertical pass reads it back into
                    // shadowGrid.
                    blurTemp[z * dimX + x] = sum / (2 * radius + 1);
                }
            }
            for (int z = 0; z < dimZ; z++) {
                for (int x = 0; x < dimX; x++) {
                    float sum = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        int sz = Math.max(0, Math.min(dimZ - 1, z + k));
                        sum += blurTemp[sz * dimX + x];
                    }
                    shadowGrid[z * dimX + x] = sum / (2 * radius + 1);
                }
            }
        }

        private float sampleBilinear(double gridX, double gridZ, float cell,
                                     int dimX, int dimZ, double x, double z) {
            // Subtracting 0.5 treats values as sitting at cell centers.
            float cx = (float) ((x - gridX) / cell) - 0.5f;
            float cz = (float) ((z - gridZ) / cell) - 0.5f;
            int ix = (int) Math.floor(cx);
            int iz = (int) Math.floor(cz);
            float tx = cx - ix;
            float tz = cz - iz;
            float h00 = cell(dimX, dimZ, ix, iz);
            float h10 = cell(dimX, dimZ, ix + 1, iz);
            float h01 = cell(dimX, dimZ, ix, iz + 1);
            float h11 = cell(dimX, dimZ, ix + 1, iz + 1);
            return (h00 + (h10 - h00) * tx) * (1f - tz)
                    + (h01 + (h11 - h01) * tx) * tz;
        }

        /**
         * Cells outside the grid read as 0, so shadows fade at the grid border.
         */
        private float cell(int dimX, int dimZ, int x, int z) {
            return x < 0 || z < 0 || x >= dimX || z >= dimZ
                    ? 0f : shadowGrid[z * dimX + x];
        }
    }

    /**
     * Seeds a linear congruential sequence from the class name, member name and a fixed constant,
     * then XORs each character of encoded with the high bits of each step. It returns a long from
     * the first four characters, an int from the first two, or otherwise the whole decoded text
     * interned.
     */
    private static Object fK(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xbd420142;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= seed >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Looks up slot 0 and, on first use, runs the bootstrap handle through Linkage.constant. A
     * LinkageError is cached too, so later calls rethrow the same error instead of retrying.
     */
    private static String linkedString() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 1 caches the handle found by findStatic; a reflective failure is stored as the matching
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ShapeRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, Class, String returning Object, the same parameter shape as fK.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked constants and method handles, cached per slot.
    private static final class Linkage {
        /**
         * Slot 0 holds the linked string, slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored, so racing callers all get the same
            // Linkage back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every get.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2];
         * Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(
                MethodHandle bootstrap,
                Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(
                MethodHandle bootstrap,
                Object... arguments) {
            try {
                // The handle must take at least two parameters, the first of them a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result passes through an identity handle of the requested class, which casts
                // it to that type.
                return MethodHandles.identity(
                        (Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(
                                arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, keeping its message
         * and using its cause, or the exception itself, as the new cause.
         */
        static LinkageError failure(
                ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError linkageError) {
                return linkageError;
            }
            LinkageError projected = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                projected = new IllegalAccessError(
                        thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                projected = new NoSuchMethodError(
                        thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                projected = new NoSuchFieldError(
                        thrown.getMessage());
            }
            projected.initCause(thrown.getCause() == null
                    ? thrown : thrown.getCause());
            return projected;
        }

        /**
         * Rethrows any throwable unchecked; the cast to T is erased, so the compiler does not
         * require a throws clause.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(
                Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Peak shadow alpha, reached where the caster touches the surface.
     */
    private static final float SHADOW_STRENGTH = 0.62f;
    /**
     * RGB only; alpha comes from each corner's strength.
     */
    private static final int SHADOW_COLOR = 0x0B0D12;
    /**
     * 60 percent of MAX_WORK, 24000.
     */
    private static final int SHADOW_BUDGET = MAX_WORK * 6 / 10;
    /**
     * Limit on casters drawn per pass.
     */
    private static final int MAX_SHADOWS = 48;
    // Shadows fade out between 96 and 200 blocks from the camera.
    private static final double DISTANCE_FADE_START = 96.0;
    private static final double DISTANCE_FADE_RANGE = 104.0;

}
