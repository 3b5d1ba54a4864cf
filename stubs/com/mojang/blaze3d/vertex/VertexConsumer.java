// Stand-in for Minecraft's VertexConsumer: the per-vertex attribute calls a geometry writer makes.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** One whole vertex: position, colour, texture, overlay and light coordinates, normal. */
    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(argb);
        setUv(u, v);
        setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
        setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
        setNormal(normalX, normalY, normalZ);
    }
}
