// Stand-in for net.minecraft.state.property.BooleanProperty (intermediary class_2746): true/false.
package net.minecraft;

import java.util.List;

public final class class_2746 extends class_2769<Boolean> {
    public class_2746(String name) {
        super(name);
    }

    @Override
    public String method_11901(Boolean value) {
        return value.toString();
    }

    @Override
    public List<Boolean> standinValues() {
        return List.of(Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    public Boolean standinParse(String text) {
        if ("true".equals(text)) return Boolean.TRUE;
        if ("false".equals(text)) return Boolean.FALSE;
        return null;
    }
}
