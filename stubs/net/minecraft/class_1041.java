// Stand-in for net.minecraft.client.util.Window (intermediary class_1041): 1920x1080 at GUI scale 2, i.e. 960x540 scaled.
package net.minecraft;

public class class_1041 {
    public int method_4486() {
        return 960;
    }

    public int method_4502() {
        return 540;
    }

    public double method_4495() {
        return 2.0;
    }

    public int method_4489() {
        return 1920;
    }

    public int method_4506() {
        return 1080;
    }

    public int method_4480() {
        return 1920;
    }

    public int method_4507() {
        return 1080;
    }
}
