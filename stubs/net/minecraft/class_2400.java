// Stand-in for net.minecraft.particle.SimpleParticleType (intermediary class_2400): a particle type without parameters, itself the effect.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    public class_2400(class_2960 id) { super(id); }

    @Override
    public class_2960 standinId() { return standinTypeId(); }
}
