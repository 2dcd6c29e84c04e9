// Stand-in for net.minecraft.sound.SoundEvents (intermediary class_3417): the sounds the project uses, registered in class_7923.field_41172.
package net.minecraft;

public final class class_3417 {
    private class_3417() {}

    public static final class_6880.class_6883<class_3414> field_14622 = registerReference("block.note_block.pling"); // BLOCK_NOTE_BLOCK_PLING
    public static final class_3414 field_14709 = register("entity.player.levelup"); // ENTITY_PLAYER_LEVELUP
    public static final class_6880.class_6883<class_3414> field_14725 = registerReference("block.note_block.chime"); // BLOCK_NOTE_BLOCK_CHIME
    public static final class_3414 field_14741 = register("entity.cat.purr"); // ENTITY_CAT_PURR
    public static final class_3414 field_14792 = register("entity.wither.spawn"); // ENTITY_WITHER_SPAWN
    public static final class_3414 field_15008 = register("entity.villager.no"); // ENTITY_VILLAGER_NO
    public static final class_6880.class_6883<class_3414> field_15114 = registerReference("block.note_block.harp"); // BLOCK_NOTE_BLOCK_HARP
    public static final class_3414 field_15195 = register("ui.toast.challenge_complete"); // UI_TOAST_CHALLENGE_COMPLETE
    public static final class_3414 field_17265 = register("block.bell.use"); // BLOCK_BELL_USE

    private static class_3414 register(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_7923.field_41172.standinRegister(id, new class_3414(id));
    }

    private static class_6880.class_6883<class_3414> registerReference(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_7923.field_41172.standinRegisterReference(id, new class_3414(id));
    }
}
