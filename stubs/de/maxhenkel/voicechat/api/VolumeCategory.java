// Stand-in for de.maxhenkel.voicechat.api.VolumeCategory: a volume slider category shown to players.
package de.maxhenkel.voicechat.api;

/**
 * This is a plain class with a public constructor here. In Simple Voice Chat it is an interface,
 * and its builder comes from the API.
 */
public class VolumeCategory {
    private final String id;
    private final String name;
    private final String description;

    public VolumeCategory(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    public static class Builder {
        private String id;
        private String name;
        private String description;

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setName(String name) { this.name = name; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }

        public VolumeCategory build() {
            if (id == null || name == null) throw new IllegalStateException("Volume category needs an id and a name");
            return new VolumeCategory(id, name, description);
        }
    }
}
