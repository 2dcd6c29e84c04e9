/*
 * Keeps a journal of where players stood before a timed listening session, as a properties file
 * with one "<uuid>.<field>" key per Snapshot field. load() rebuilds the map from those keys, and
 * save() rewrites the whole file from the map it is given, so callers pass every live entry each
 * time; an entry left out of the map is gone from the journal.
 */
package com.example.clocktowerlevels.storyteller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** Crash-recovery journal of timed spectator/listening sessions: where each player was before it started. */
public final class ListeningRecoveryStore {
    /**
     * The journal path; save() writes a ".tmp" file beside it before moving it into place.
     */
    private final Path file;

    public ListeningRecoveryStore(Path file) {
        this.file = file;
    }

    /** Where and how the player was before its session; originalGroup is null when it was in no voice group. */
    public record Snapshot(UUID player, String dimension, double x, double y, double z,
                           float yaw, float pitch, String gameMode, UUID originalGroup, boolean inGame) {}

    /** Reads the journal; an absent file is an empty map. */
    public Map<UUID, Snapshot> load() throws IOException {
        Map<UUID, Snapshot> out = new LinkedHashMap<>();
        // A missing journal is not an error: there is nothing to recover.
        if (!Files.exists(file)) return out;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        try {
            for (String key : props.stringPropertyNames()) {
                // The ".dimension" key marks one entry per player; the other fields are then read
                // through the same id prefix.
                if (!key.endsWith(".dimension")) continue;
                String id = key.substring(0, key.length() - ".dimension".length());
                // An empty string stands for no voice group, as save() writes it.
                String group = props.getProperty(id + ".originalGroup", "");
                UUID player = UUID.fromString(id);
                out.put(player, new Snapshot(player, props.getProperty(key),
                        Double.parseDouble(props.getProperty(id + ".x")),
                        Double.parseDouble(props.getProperty(id + ".y")),
                        Double.parseDouble(props.getProperty(id + ".z")),
                        Float.parseFloat(props.getProperty(id + ".yaw")),
                        Float.parseFloat(props.getProperty(id + ".pitch")),
                        props.getProperty(id + ".gameMode"),
                        group.isEmpty() ? null : UUID.fromString(group),
                        Boolean.parseBoolean(props.getProperty(id + ".inGame"))));
            }
        } catch (RuntimeException e) {
            // A missing number field (parsing null throws) or a bad UUID turns into an IOException
            // naming the file; a missing gameMode is read as null, and a missing inGame as false.
            throw new IOException("Malformed recovery journal " + file, e);
        }
        return out;
    }

    /** Writes the whole map to a temporary file, then moves it over the journal so a crash keeps the old one. */
    public void save(Map<UUID, Snapshot> snapshots) throws IOException {
        Properties props = new Properties();
        for (Snapshot s : snapshots.values()) {
            String id = s.player().toString();
            props.setProperty(id + ".dimension", s.dimension());
            props.setProperty(id + ".x", Double.toString(s.x()));
            props.setProperty(id + ".y", Double.toString(s.y()));
            props.setProperty(id + ".z", Double.toString(s.z()));
            props.setProperty(id + ".yaw", Float.toString(s.yaw()));
            props.setProperty(id + ".pitch", Float.toString(s.pitch()));
            props.setProperty(id + ".gameMode", s.gameMode());
            // Null is written as an empty string because Properties values cannot be null.
            props.setProperty(id + ".originalGroup", s.originalGroup() == null ? "" : s.originalGroup().toString());
            props.setProperty(id + ".inGame", Boolean.toString(s.inGame()));
        }
        Path parent = file.toAbsolutePath().getParent();
        // Creates the folder on first save.
        if (parent != null) Files.createDirectories(parent);
        // The temporary file sits in the same folder, so the atomic move stays within one file
        // system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            props.store(out, "Clocktower listening recovery journal");
        }
        // Readers see either the old journal or the complete new one; if the file system cannot
        // move atomically, the move throws and the old journal stays.
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
