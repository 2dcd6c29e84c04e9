// Stand-in for net.minecraft.scoreboard.Team (intermediary class_268): a scoreboard team with prefix, nametag rule and members.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 extends class_270 {
    private final String name;
    private final Set<String> members = new LinkedHashSet<>();
    /**
     * Starts as null here, and the setter stores null as given; the real Team's prefix starts as
     * empty text and a null prefix is replaced with empty text.
     */
    private class_2561 prefix;
    private class_270.class_272 nameTagVisibility = class_270.class_272.field_1442;

    public class_268(String name) {
        this.name = name;
    }

    @Override
    public String method_1197() {
        return name;
    }

    public void method_1138(class_2561 prefix) {
        this.prefix = prefix;
    }

    public void method_1149(class_270.class_272 rule) {
        this.nameTagVisibility = rule;
    }

    public class_2561 standinPrefix() {
        return prefix;
    }

    public class_270.class_272 standinNameTagVisibility() {
        return nameTagVisibility;
    }

    public Set<String> standinMembers() {
        return Collections.unmodifiableSet(members);
    }

    Set<String> standinMembersMutable() {
        return members;
    }
}
