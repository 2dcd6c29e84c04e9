// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: reads fabric.mod.json from the classpath,
// knows the game and config dirs and which mod ids are loaded (with `provides`), creates entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            for (URL url : Collections.list(urls)) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    ModContainer container = new ModContainer(json.get("id").getAsString());
                    // Only mods with a fabric.mod.json on the classpath are known, so ids Fabric
                    // always reports, such as minecraft or java, are missing; a later file with
                    // the same id or provided id overwrites the earlier entry instead of failing.
                    mods.put(container.standinId(), container);
                    if (json.has("provides")) {
                        for (JsonElement p : json.getAsJsonArray("provides")) mods.put(p.getAsString(), container);
                    }
                    if (json.has("entrypoints")) {
                        for (var e : json.getAsJsonObject("entrypoints").entrySet()) {
                            for (JsonElement c : e.getValue().getAsJsonArray()) {
                                entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(c.getAsString());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        // Without standinInit the game directory is "run" under the working directory, not one
        // given at launch.
        if (instance == null) instance = new FabricLoader(Path.of("run"));
        return instance;
    }

    /** Sets up the loader for a game directory (the host calls this before anything else). */
    public static FabricLoader standinInit(Path gameDir) {
        instance = new FabricLoader(gameDir);
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Entrypoint class names of one kind ("main", "client", "voicechat"), in file order. */
    public List<String> standinEntrypoints(String kind) {
        return entrypoints.getOrDefault(kind, List.of());
    }
}
