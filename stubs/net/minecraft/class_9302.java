// Stand-in for net.minecraft.component.type.WrittenBookContentComponent (intermediary class_9302): title, author, generation, pages, resolved.
package net.minecraft;

import java.util.List;

public record class_9302(class_9262<String> comp_2419, String comp_2420, int comp_2421,
                         List<class_9262<class_2561>> comp_2422, boolean comp_2423) {
    public class_9302 {
        comp_2422 = List.copyOf(comp_2422);
    }

    /** The pages as plain strings (formatting dropped). */
    public List<String> standinPageStrings() {
        return comp_2422.stream().map(p -> p.comp_2369().getString()).toList();
    }
}
