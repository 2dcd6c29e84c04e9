// Stand-in for Fabric API's ResourceManagerHelper: built-in packs are found under resourcepacks/<path>/ on the classpath.
package net.fabricmc.fabric.api.resource;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import standin.Out;

public interface ResourceManagerHelper {
    /**
     * Ignores container, name and activation type; only checks pack.mcmeta exists on the
     * classpath.
     */
    static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, class_2561 displayName, ResourcePackActivationType activationType) {
        String mcmeta = "resourcepacks/" + id.method_12832() + "/pack.mcmeta";
        ClassLoader loader = ResourceManagerHelper.class.getClassLoader();
        if (loader.getResource(mcmeta) == null) {
            return false;
        }
        Out.line("[client] registered pack " + id);
        return true;
    }

    static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, ResourcePackActivationType activationType) {
        return registerBuiltinResourcePack(id, container, null, activationType);
    }
}
