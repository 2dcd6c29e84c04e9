/*
 * Per-world saved data holding the custom roles, keyed by id in insertion order, plus a flag
 * recording that the bundled pack was installed. get loads or creates it under
 * "clocktower_custom_content". put and markBankJobInstalled call method_80 after each change.
 * method_75 writes the same keys that read restores.
 */
package com.example.clocktowerlevels.content;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class CustomContentState extends class_18 {
    public static final class_18.class_8645<CustomContentState> TYPE = new class_18.class_8645<>(
            CustomContentState::new, (nbt, lookup) -> read(nbt), null);

    private final Map<String, CustomRole> roles = new LinkedHashMap<>();
    private boolean bankJobInstalled;

    public static CustomContentState get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(TYPE, "clocktower_custom_content");
    }

    /**
     * Returns a List.copyOf snapshot, so callers cannot change the map and can keep iterating
     * while put adds roles.
     */
    public Collection<CustomRole> roles() { return List.copyOf(roles.values()); }
    public CustomRole role(String id) { return roles.get(id); }
    /**
     * put replaces any role already stored under the same id, keeping its position in the order.
     */
    public void put(CustomRole role) { roles.put(role.id(), role); method_80(); }
    public boolean bankJobInstalled() { return bankJobInstalled; }
    public void markBankJobInstalled() { bankJobInstalled = true; method_80(); }

    @Override
    public class_2487 method_75(class_2487 root, class_7225.class_7874 lookup) {
        root.method_10556("BankJobInstalled", bankJobInstalled);
        class_2499 list = new class_2499();
        // Only id, name, type, ability and team are stored; the colour is recomputed from type.
        for (CustomRole role : roles.values()) {
            class_2487 entry = new class_2487();
            entry.method_10582("id", role.id());
            entry.method_10582("name", role.name());
            entry.method_10582("type", role.type());
            entry.method_10582("ability", role.ability());
            entry.method_10582("team", role.team());
            list.add(entry);
        }
        root.method_10566("Roles", list);
        return root;
    }

    public static CustomContentState read(class_2487 root) {
        CustomContentState state = new CustomContentState();
        state.bankJobInstalled = root.method_10577("BankJobInstalled");
        class_2499 list = root.method_10554("Roles", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            // Each stored entry goes back through the CustomRole constructor, so its type and team
            // are normalized again on load.
            CustomRole role = new CustomRole(entry.method_10558("id"), entry.method_10558("name"),
                    entry.method_10558("type"), entry.method_10558("ability"), entry.method_10558("team"));
            state.roles.put(role.id(), role);
        }
        return state;
    }
}
