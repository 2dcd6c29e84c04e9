// Stand-in for de.maxhenkel.voicechat.api.audiochannel.AudioChannel: a plugin's audio stream with an id and a volume category.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

public class AudioChannel {
    private final UUID id;
    private String category;
    private boolean closed;

    public AudioChannel(UUID id) { this.id = id; }

    public UUID getId() { return id; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public boolean isClosed() { return closed; }
    public void close() { closed = true; }
    public void flush() { }

    /** Stand-in: the name printed in [voice] lines (the category, else the channel id). */
    public String standinLabel() { return category != null ? category : id.toString(); }
}
