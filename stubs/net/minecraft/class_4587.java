// Stand-in for net.minecraft.client.util.math.MatrixStack (intermediary class_4587): tracks 2D translate/scale, ignores rotation.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] top = {0f, 0f, 1f, 1f};

    public void method_22903() {
        stack.push(top.clone());
    }

    public void method_22909() {
        top = stack.pop();
    }

    public boolean method_22911() {
        return stack.isEmpty();
    }

    /**
     * The z offset is dropped, as only 2D position is tracked.
     */
    public void method_46416(float x, float y, float z) {
        top[0] += x * top[2];
        top[1] += y * top[3];
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_22905(float x, float y, float z) {
        top[2] *= x;
        top[3] *= y;
    }

    /**
     * Rotation is ignored here, unlike the game, which rotates the matrix.
     */
    public void method_22907(Quaternionf rotation) {
    }

    public int standinX(float x) {
        return Math.round(top[0] + x * top[2]);
    }

    public int standinY(float y) {
        return Math.round(top[1] + y * top[3]);
    }

    public float standinScaleX() {
        return top[2];
    }
}
