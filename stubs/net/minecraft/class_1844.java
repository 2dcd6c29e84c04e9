// Stand-in for net.minecraft.component.type.PotionContentsComponent (intermediary class_1844): the potion of a potion item.
package net.minecraft;

import java.util.Optional;

public record class_1844(Optional<class_6880<class_1842>> standinPotion) {
    /** matches(potion): this component holds that potion. */
    public boolean method_57401(class_6880<class_1842> potion) {
        return standinPotion.isPresent() && (standinPotion.get() == potion || standinPotion.get().equals(potion));
    }
}
