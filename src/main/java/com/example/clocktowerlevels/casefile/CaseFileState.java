/*
 * Persists case files and the next case number as one saved-data object obtained through the
 * overworld. CaseFileManager first reserves a number and then adds the finished file. Both calls
 * invoke method_80 after changing the state. The state is written by method_75 and rebuilt by
 * fromNbt. Cases are copied on the way in and on the way out.
 */
package com.example.clocktowerlevels.casefile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Stores closed game case files and the next case number in the overworld PersistentState manager.
 */
public final class CaseFileState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_case_files";

    /**
     * A fresh state comes from the constructor, and a loaded one from fromNbt. The registries
     * argument is not used.
     */
    public static final class_18.class_8645<CaseFileState> TYPE = new class_18.class_8645<>(
            CaseFileState::new,
            (nbt, registries) -> fromNbt(nbt),
            null
    );

    public static final class CaseFile {
        public int number = 0;
        public long createdAtMillis = 0L;
        public String title = "";
        public String summary = "";
        public String body = "";

        /**
         * A field-by-field copy; the String fields can be shared because strings are immutable.
         */
        public CaseFile copy() {
            CaseFile c = new CaseFile();
            c.number = number;
            c.createdAtMillis = createdAtMillis;
            c.title = title;
            c.summary = summary;
            c.body = body;
            return c;
        }
    }

    private final List<CaseFile> cases = new ArrayList<>();
    /**
     * Starts at 1 and is raised past the number of every added or loaded case.
     */
    private int nextCaseNumber = 1;

    /**
     * Throws IllegalStateException when the overworld is not available.
     */
    public static CaseFileState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) throw new IllegalStateException("Overworld not loaded");
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public int reserveCaseNumber() {
        // Returns the current counter and then advances it, so a counter of 5 returns 5 and leaves
        // 6. A counter below 1 is returned as 1.
        int n = Math.max(1, nextCaseNumber++);
        this.method_80();
        return n;
    }

    public void add(CaseFile file) {
        if (file == null) return;
        // Stores a copy, so later edits to the caller's object do not reach the stored case.
        // Raising the counter stops later reservations from reusing a number; adding case 9 while
        // the counter is 4 sets it to 10.
        cases.add(file.copy());
        if (file.number >= nextCaseNumber) nextCaseNumber = file.number + 1;
        this.method_80();
    }

    /**
     * The unmodifiable list holds fresh copies in insertion order, so neither the list nor its
     * elements can change the stored cases.
     */
    public List<CaseFile> cases() {
        List<CaseFile> out = new ArrayList<>();
        for (CaseFile c : cases) out.add(c.copy());
        return Collections.unmodifiableList(out);
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        nbt.method_10569("NextCaseNumber", nextCaseNumber);
        class_2499 list = new class_2499();
        for (CaseFile c : cases) {
            class_2487 e = new class_2487();
            e.method_10569("Number", c.number);
            e.method_10544("CreatedAtMillis", c.createdAtMillis);
            // Null strings are written as empty strings.
            e.method_10582("Title", c.title == null ? "" : c.title);
            e.method_10582("Summary", c.summary == null ? "" : c.summary);
            e.method_10582("Body", c.body == null ? "" : c.body);
            list.add(e);
        }
        nbt.method_10566("Cases", list);
        return nbt;
    }

    public static CaseFileState fromNbt(class_2487 nbt) {
        CaseFileState state = new CaseFileState();
        if (nbt == null) return state;
        // A stored counter below 1 becomes 1. The loop below then raises it past every loaded case
        // number, so a saved counter of 3 with stored case 7 loads as 8.
        state.nextCaseNumber = Math.max(1, nbt.method_10550("NextCaseNumber"));
        if (nbt.method_10573("Cases", 9)) {
            class_2499 list = nbt.method_10554("Cases", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                CaseFile c = new CaseFile();
                c.number = e.method_10550("Number");
                c.createdAtMillis = e.method_10537("CreatedAtMillis");
                c.title = e.method_10558("Title");
                c.summary = e.method_10558("Summary");
                c.body = e.method_10558("Body");
                state.cases.add(c);
                if (c.number >= state.nextCaseNumber) state.nextCaseNumber = c.number + 1;
            }
        }
        return state;
    }
}
