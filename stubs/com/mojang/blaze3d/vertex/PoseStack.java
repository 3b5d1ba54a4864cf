// Stand-in for Minecraft's PoseStack: a stack of pose and normal matrices kept with joml.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        last().pose().translate((float) x, (float) y, (float) z);
    }

    /**
     * Normals always take the inverse scale; Minecraft's PoseStack leaves them alone on uniform
     * scales and flips only their signs, so scale(0, 0, 0) differs.
     */
    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        // Normals take the inverse scale; consumers normalize them afterwards.
        last().normal().scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void rotate(Quaternionfc rotation) {
        last().pose().rotate(rotation);
        last().normal().rotate(rotation);
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {
    }
}
