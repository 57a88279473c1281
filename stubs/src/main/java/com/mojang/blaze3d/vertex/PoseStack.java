// Stand-in for Mojang's PoseStack: a stack of 2D/3D translations (no renderer).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new double[3]);
    }

    /** pushPose */
    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    /** popPose */
    public void m_85849_() {
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.pop();
    }

    /** setIdentity */
    public void m_166856_() {
        double[] top = poses.peek();
        top[0] = 0;
        top[1] = 0;
        top[2] = 0;
    }

    public void translate(double x, double y, double z) {
        double[] top = poses.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    /** The current translation as {x, y, z}. */
    public double[] translation() {
        return poses.peek().clone();
    }
}
