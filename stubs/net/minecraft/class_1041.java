// Stand-in for net.minecraft.client.util.Window (intermediary class_1041): 1920x1080 at GUI scale 4, i.e. 480x270 scaled.
package net.minecraft;

public class class_1041 {
    public int method_4486() {
        return 480;
    }

    public int method_4502() {
        return 270;
    }

    public double method_4495() {
        return 4.0;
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
