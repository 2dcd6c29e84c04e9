// Stand-in for net.minecraft.particle.ParticleEffect (intermediary class_2394): what spawnParticles is given.
package net.minecraft;

public interface class_2394 {
    /** The particle type's id, e.g. minecraft:heart. */
    class_2960 standinId();
}
