// Stand-in for com.mojang.brigadier.Message: a text shown to the command source.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
