// Stand-in for net.minecraft.world.World (intermediary class_1937): a block map (air by default), entities and time.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class class_1937 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));

    public final boolean field_9236; // isClient
    private final class_5321<class_1937> key;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private long time;
    private long timeOfDay;

    protected class_1937(class_5321<class_1937> key, boolean isClient) {
        this.key = key;
        this.field_9236 = isClient;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public class_5455 method_30349() {
        return class_5455.standinGlobal();
    }

    // ---- blocks ----

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos.method_10063());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    /** setBlockState(pos, state, flags): false when out of the height limit or unchanged. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_31606(pos)) return false;
        long k = pos.method_10063();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blocks.remove(k);
        else blocks.put(k, state);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(k);
            if (state.method_27852(class_2246.field_40276)) blockEntities.put(k, new class_2586.StandinChiseledBookshelf(pos, state));
        }
        return true;
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos.method_10063());
    }

    /** Puts a block entity at pos (null removes it); it goes when the block there changes to another block. */
    public void standinSetBlockEntity(class_2338 pos, class_2586 blockEntity) {
        if (blockEntity == null) blockEntities.remove(pos.method_10063());
        else blockEntities.put(pos.method_10063(), blockEntity);
    }

    /** updateListeners: nothing listens in the stand-in. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** isOutOfHeightLimit: y below -64 or at/above 320. */
    public boolean method_31606(class_2338 pos) {
        return pos.method_10264() < -64 || pos.method_10264() >= 320;
    }

    /** Every non-air block: packed position (BlockPos.asLong) -> state. */
    public Map<Long, class_2680> standinBlocks() {
        return Collections.unmodifiableMap(blocks);
    }

    // ---- time ----

    public long method_8510() {
        return time;
    }

    public long standinTimeOfDay() {
        return timeOfDay;
    }

    public void standinSetTime(long time) {
        this.time = time;
    }

    public void standinSetTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    // ---- entities ----

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (e.method_31481() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.method_5829().method_994(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (e == except || e.method_31481()) continue;
            if (e.method_5829().method_994(box) && (predicate == null || predicate.test(e))) out.add(e);
        }
        return out;
    }

    /** spawnEntity: adds the entity to this world; false when it is removed or its uuid is already here. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entities.containsKey(entity.method_5667())) return false;
        entity.standinSetWorld(this);
        entities.put(entity.method_5667(), entity);
        standinOnLoad(entity);
        return true;
    }

    /** Takes the entity out of this world (discard, leaving, changing worlds); false when it was not here. */
    public boolean standinRemove(class_1297 entity) {
        if (entities.get(entity.method_5667()) != entity) return false;
        entities.remove(entity.method_5667());
        standinOnUnload(entity);
        return true;
    }

    protected void standinOnLoad(class_1297 entity) {
    }

    protected void standinOnUnload(class_1297 entity) {
    }

    void standinRekey(class_1297 entity, UUID oldUuid) {
        if (entities.get(oldUuid) != entity) return;
        entities.remove(oldUuid);
        entities.put(entity.method_5667(), entity);
    }

    /** The entities in this world, in the order they were added (a live view: copy it before changing the world). */
    public Collection<class_1297> standinEntities() {
        return Collections.unmodifiableCollection(entities.values());
    }

    class_1297 standinEntity(UUID uuid) {
        return entities.get(uuid);
    }

    /** playSound(except, pos, sound, category, volume, pitch): printed as [sound], nothing is heard. */
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        standin.Out.line("[sound] " + sound + " at " + pos);
    }

    @Override
    public String toString() {
        return "World[" + key.method_29177() + "]";
    }
}
