// Stand-in for de.maxhenkel.voicechat.api.Group: a voice chat group.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public class Group {
    private final UUID id;
    private final String name;

    public Group(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    @Override public String toString() { return name; }
}
