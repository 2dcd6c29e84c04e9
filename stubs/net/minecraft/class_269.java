// Stand-in for net.minecraft.scoreboard.Scoreboard (intermediary class_269): teams and which score holder is in which team.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamsByHolder = new HashMap<>();

    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    /**
     * Unlike the real Scoreboard, which runs its team-update hook here (the server version uses it
     * to tell clients), this stub only stores the new team.
     */
    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    public boolean method_1172(String holder, class_268 team) {
        class_268 current = teamsByHolder.get(holder);
        if (current == team) return false;
        if (current != null) method_1157(holder, current);
        teamsByHolder.put(holder, team);
        team.standinMembersMutable().add(holder);
        return true;
    }

    public class_268 method_1164(String holder) {
        return teamsByHolder.get(holder);
    }

    public void method_1157(String holder, class_268 team) {
        if (teamsByHolder.get(holder) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.method_1197() + "'.");
        }
        teamsByHolder.remove(holder);
        team.standinMembersMutable().remove(holder);
    }

    public Collection<class_268> standinTeams() {
        return Collections.unmodifiableCollection(teams.values());
    }
}
