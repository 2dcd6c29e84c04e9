// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: one loaded mod (its id).
package net.fabricmc.loader.api;

/**
 * Only an id; Fabric's ModContainer is an interface.
 */
public final class ModContainer {
    private final String id;

    public ModContainer(String id) {
        this.id = id;
    }

    public String standinId() {
        return id;
    }
}
