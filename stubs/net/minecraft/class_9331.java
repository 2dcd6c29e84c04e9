// Stand-in for net.minecraft.component.ComponentType (intermediary class_9331): a component id with its NBT read and write.
package net.minecraft;

public final class class_9331<T> {
    /** Writes a value under key into an item's "components" compound. */
    public interface StandinWriter<T> { void write(class_2487 components, String key, T value); }

    /** Reads the value under key from an item's "components" compound; null when absent or unreadable. */
    public interface StandinReader<T> { T read(class_2487 components, String key); }

    private final String id;
    private final StandinWriter<T> writer;
    private final StandinReader<T> reader;

    public class_9331(String id, StandinWriter<T> writer, StandinReader<T> reader) {
        this.id = id;
        this.writer = writer;
        this.reader = reader;
    }

    /** "minecraft:custom_name" etc. */
    public String standinId() { return id; }

    public void standinWrite(class_2487 components, T value) { writer.write(components, id, value); }

    public T standinRead(class_2487 components) {
        return standinRead(components, id);
    }

    /** Reads the value stored under another key (e.g. "custom_data" without the namespace). */
    public T standinRead(class_2487 components, String key) {
        try {
            return reader.read(components, key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() { return id; }
}
