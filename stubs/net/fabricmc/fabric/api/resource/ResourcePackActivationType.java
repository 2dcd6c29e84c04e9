// Stand-in for Fabric API's ResourcePackActivationType: how a built-in pack starts out.
package net.fabricmc.fabric.api.resource;

public enum ResourcePackActivationType {
    NORMAL,
    DEFAULT_ENABLED,
    ALWAYS_ENABLED
}
