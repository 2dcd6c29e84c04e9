// Stand-in host part: the console's client commands (press, click, type, scroll, screen, hud, tick) acting on the one client.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1041;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_9779;
import org.lwjgl.glfw.GLFW;

public final class ClientConsole {
    private static final class_9779 TICK_COUNTER = new class_9779() {
    };
    private static Map<String, Integer> keyCodes;
    private static double mouseX;
    private static double mouseY;

    private ClientConsole() {
    }

    private static class_310 client() {
        return class_310.method_1551();
    }

    // A key (GLFW name): to the open screen (keyPressed, then charTyped for a printable key), else to the key bindings.
    public static void press(String key) {
        Integer code = keyCode(key);
        if (code == null) {
            Out.line("[client] unknown key " + key);
            return;
        }
        class_437 screen = client().field_1755;
        if (screen != null) {
            // Only the key press is sent and no key release follows, unlike Minecraft, whose
            // keyboard handler also sends keyReleased to the screen when the key goes up.
            screen.method_25404(code, 0, 0);
            Character chr = typedChar(key);
            if (chr != null && client().field_1755 != null) {
                client().field_1755.method_25400(chr, 0);
            }
            return;
        }
        if (code == GLFW.GLFW_KEY_F1) {
            client().field_1690.field_1842 = !client().field_1690.field_1842;
        }
        for (class_304 binding : class_304.standinAll()) {
            if (binding.method_1417(code, 0)) {
                binding.standinPress();
            }
        }
    }

    // A left click on the visible active widget with that label (exact, else prefix), else on drawn text with it.
    public static void click(String label) {
        class_437 screen = client().field_1755;
        double[] at = null;
        if (screen != null) {
            class_332 frame = frame(screen);
            String want = label.trim();
            at = findWidget(screen, want, true);
            if (at == null) {
                at = findText(frame, want, true);
            }
            if (at == null) {
                at = findWidget(screen, want, false);
            }
            if (at == null) {
                at = findText(frame, want, false);
            }
        }
        if (at == null) {
            Out.line("[client] no widget " + label);
            return;
        }
        mouse(screen, at[0], at[1]);
    }

    public static void click(int x, int y) {
        class_437 screen = client().field_1755;
        if (screen == null) {
            Out.line("[client] no screen");
            return;
        }
        frame(screen);
        mouse(screen, x, y);
    }

    // Characters typed into the open screen, each as a keyboard sends it: the key press (letters, digits and space
    // have a GLFW key code here; other characters come as the character only), then the character.
    public static void type(String text) {
        int handled = 0;
        for (char chr : text.toCharArray()) {
            class_437 screen = client().field_1755;
            Integer code = typedKey(chr);
            if (screen != null && code != null && screen.method_25404(code, 0, 0)) {
                handled++;
            }
            screen = client().field_1755;
            if (screen != null && screen.method_25400(chr, 0)) {
                handled++;
            }
        }
        if (handled == 0 && !text.isEmpty()) {
            Out.line("[client] no focused widget");
        }
    }

    // One mouse-wheel event (positive: away from the user) where the mouse last clicked, to the open screen.
    public static void scroll(double amount) {
        class_437 screen = client().field_1755;
        if (screen == null) {
            Out.line("[client] no screen");
        } else if (!screen.method_25401(mouseX, mouseY, 0, amount)) {
            Out.line("[client] nothing scrolled");
        }
    }

    public static void screen() {
        class_437 screen = client().field_1755;
        if (screen == null) {
            Out.line("[screen] (none)");
            return;
        }
        Out.line("[screen] [title] " + screen.field_22785.getString());
        print("[screen] ", frame(screen).standinEntries());
    }

    public static void hud() {
        if (client().field_1724 == null) {
            Out.line("[hud] (not in game)");
            return;
        }
        class_332 context = new class_332();
        // Only the mods' HudRenderCallback listeners draw here, so the printout holds only their
        // output, unlike Minecraft, whose HUD also draws the game's own parts such as the hotbar
        // and health bar.
        HudRenderCallback.EVENT.invoker().onHudRender(context, TICK_COUNTER);
        if (context.standinEntries().isEmpty()) {
            Out.line("[hud] (nothing)");
        }
        print("[hud] ", context.standinEntries());
    }

    // One client tick: START_CLIENT_TICK, the open screen's tick, END_CLIENT_TICK (key bindings are read there).
    public static void tick() {
        class_310 client = client();
        // No world, player, entity or input handling runs between the two events here, unlike
        // Minecraft's client tick, which does all of these within the same tick.
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    // ---- helpers ----

    private static class_332 frame(class_437 screen) {
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0f);
        return context;
    }

    // A left click at x y (scaled): a click outside the window reaches nothing.
    private static void mouse(class_437 screen, double x, double y) {
        class_1041 window = client().method_22683();
        if (x < 0 || y < 0 || x >= window.method_4486() || y >= window.method_4502()) {
            Out.line("[client] click outside the window");
            return;
        }
        mouseX = x;
        mouseY = y;
        screen.method_25402(x, y, 0);
        if (client().field_1755 == screen) {
            screen.method_25406(x, y, 0);
        }
    }

    private static double[] findWidget(class_437 screen, String label, boolean exact) {
        for (class_364 child : List.copyOf(screen.method_25396())) {
            if (child instanceof class_339 widget && widget.field_22764 && widget.field_22763 && widget.method_25369() != null) {
                String text = widget.method_25369().getString().trim();
                if (exact ? text.equals(label) : text.startsWith(label)) {
                    return new double[] {widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0};
                }
            }
        }
        return null;
    }

    private static double[] findText(class_332 frame, String label, boolean exact) {
        for (class_332.Entry entry : frame.standinEntries()) {
            String text = entry.text().trim();
            if (entry.kind().equals("text") && (exact ? text.equals(label) : text.startsWith(label))) {
                return new double[] {entry.x() + entry.width() / 2.0, entry.y() + 4};
            }
        }
        return null;
    }

    private static void print(String prefix, List<class_332.Entry> entries) {
        for (class_332.Entry entry : entries) {
            if (entry.text().isEmpty() && !entry.kind().startsWith("field")) {
                continue;
            }
            String kind = entry.kind().equals("text") ? "" : "[" + entry.kind() + "] ";
            Out.line(prefix + kind + entry.text() + (entry.active() ? "" : " (inactive)"));
        }
    }

    // The GLFW key code that types this character (GLFW_KEY_A = 'A', GLFW_KEY_0 = '0', GLFW_KEY_SPACE = ' '), or null.
    private static Integer typedKey(char chr) {
        char upper = chr >= 'a' && chr <= 'z' ? (char) (chr - 'a' + 'A') : chr;
        return (upper >= 'A' && upper <= 'Z') || (upper >= '0' && upper <= '9') || upper == ' ' ? (int) upper : null;
    }

    private static Character typedChar(String key) {
        String name = key.trim().toUpperCase(Locale.ROOT);
        if (name.equals("SPACE")) {
            return ' ';
        }
        return name.length() == 1 ? Character.toLowerCase(name.charAt(0)) : null;
    }

    // GLFW key code for a GLFW name (G, ESCAPE, ENTER, KEY_G, GLFW_KEY_G ...), or null.
    public static Integer keyCode(String key) {
        String name = key.trim().toUpperCase(Locale.ROOT);
        if (name.startsWith("GLFW_")) {
            name = name.substring(5);
        }
        if (name.startsWith("KEY_")) {
            name = name.substring(4);
        }
        if (name.equals("ESC")) {
            name = "ESCAPE";
        } else if (name.equals("RETURN")) {
            name = "ENTER";
        }
        return glfwKeys().get(name);
    }

    // The GLFW_KEY_* constants, read from GLFW's class file (loading the class would load the native library).
    private static synchronized Map<String, Integer> glfwKeys() {
        if (keyCodes != null) {
            return keyCodes;
        }
        Map<String, Integer> keys = new HashMap<>();
        try (InputStream raw = GLFW.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            if (raw == null) {
                throw new IOException("org/lwjgl/glfw/GLFW.class not on the classpath");
            }
            DataInputStream in = new DataInputStream(raw);
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            Object[] pool = new Object[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1 -> pool[i] = in.readUTF();
                    case 3 -> pool[i] = in.readInt();
                    case 4 -> in.readInt();
                    case 5, 6 -> {
                        in.readLong();
                        i++;
                    }
                    case 7, 8, 16, 19, 20 -> in.readUnsignedShort();
                    case 9, 10, 11, 12, 17, 18 -> in.readInt();
                    case 15 -> {
                        in.readUnsignedByte();
                        in.readUnsignedShort();
                    }
                    default -> throw new IOException("unknown constant pool tag " + tag);
                }
            }
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int interfaces = in.readUnsignedShort();
            for (int i = 0; i < interfaces; i++) {
                in.readUnsignedShort();
            }
            int fields = in.readUnsignedShort();
            for (int f = 0; f < fields; f++) {
                in.readUnsignedShort();
                String name = (String) pool[in.readUnsignedShort()];
                in.readUnsignedShort();
                int attributes = in.readUnsignedShort();
                for (int a = 0; a < attributes; a++) {
                    String attribute = (String) pool[in.readUnsignedShort()];
                    int length = in.readInt();
                    if (attribute.equals("ConstantValue") && name.startsWith("GLFW_KEY_")) {
                        Object value = pool[in.readUnsignedShort()];
                        if (value instanceof Integer code) {
                            keys.put(name.substring("GLFW_KEY_".length()), code);
                        }
                    } else {
                        in.readFully(new byte[length]);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the GLFW key codes", e);
        }
        keyCodes = keys;
        return keys;
    }
}
