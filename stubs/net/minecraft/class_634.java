// Stand-in for net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634): present while in game.
package net.minecraft;

public class class_634 {
}
