// Stand-in host for Simple Voice Chat: the server API, plugin events, connections, groups and audio, printed as [voice] lines.
package standin;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Imitates a voice chat server inside one process. start gathers each plugin's listeners, sorted
 * so higher priority runs first, and fire passes an event along that order until one cancels it.
 * join fills the connection, name and group maps that getConnectionOf, talk and deliver read, so a
 * player must join before talk does anything. talk fires one microphone event, then one group
 * static-sound event per other connected, enabled member of the sender's group. Audio players
 * advance only through tick and deliver only on static channels, running the client receive event
 * on the local client's copy. Both start and stop clear all state through standinReset.
 */
public final class VoiceHost {
    private record Listener(Consumer<Event> consumer, int priority) { }

    private static final Map<Class<?>, List<Listener>> LISTENERS = new HashMap<>();
    private static final Map<UUID, VoicechatConnection> CONNECTIONS = new LinkedHashMap<>();
    private static final Map<UUID, String> NAMES = new HashMap<>();
    private static final Map<UUID, Group> GROUPS = new LinkedHashMap<>();
    private static final Map<String, VolumeCategory> CATEGORIES = new LinkedHashMap<>();
    private static final Map<UUID, Long> SEQUENCES = new HashMap<>();
    private static final List<AudioPlayer> PLAYING = new ArrayList<>();
    private static MinecraftServer server;
    private static Api api;
    private static long ticks;

    private VoiceHost() { }

    /** Creates the server API, runs each plugin's initialize and registerEvents, then fires VoicechatServerStartedEvent. */
    public static void start(MinecraftServer server, List<VoicechatPlugin> plugins) {
        standinReset();
        VoiceHost.server = server;
        api = new Api();
        EventRegistration registration = new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
                List<Listener> list = LISTENERS.computeIfAbsent(eventClass, c -> new ArrayList<>());
                list.add(new Listener(event -> onEvent.accept(eventClass.cast(event)), priority));
                list.sort(Comparator.comparingInt(Listener::priority).reversed());
            }
        };
        for (VoicechatPlugin plugin : plugins) {
            try {
                plugin.initialize(api);
                plugin.registerEvents(registration);
            } catch (RuntimeException e) {
                System.err.println("[standin] voice chat plugin " + plugin.getPluginId() + " failed: " + e);
            }
        }
        fire(new VoicechatServerStartedEvent(api));
    }

    /** Fires VoicechatServerStoppedEvent and forgets every connection, group and audio player. */
    public static void stop() {
        if (api == null) return;
        fire(new VoicechatServerStoppedEvent(api));
        standinReset();
    }

    /** The running server API, or null. */
    public static VoicechatServerApi api() { return api; }

    /** The player's voice chat connects, in the named group (created on first use); null, "" or "none": no group. */
    public static void join(class_3222 player, String groupName) {
        if (api == null) {
            Out.line("[voice] voice chat is not running");
            return;
        }
        UUID uuid = player.method_5667();
        String name = player.method_7334().getName();
        NAMES.put(uuid, name);
        VoicechatConnection connection = new VoicechatConnection(new ServerPlayer(uuid, player), () -> standinOnline(uuid));
        CONNECTIONS.put(uuid, connection);
        if (groupName == null || groupName.isEmpty() || groupName.equals("none")) {
            Out.line("[voice] " + name + " connected");
            return;
        }
        UUID groupId = UUID.nameUUIDFromBytes(("voicechat-group:" + groupName).getBytes(StandardCharsets.UTF_8));
        connection.setGroup(GROUPS.computeIfAbsent(groupId, id -> new Group(id, groupName)));
        Out.line("[voice] " + name + " connected, group " + groupName);
    }

    /** The player's voice chat disconnects. */
    public static void leave(class_3222 player) {
        CONNECTIONS.remove(player.method_5667());
    }

    /** One microphone packet: MicrophonePacketEvent, then a group StaticSoundPacketEvent per other group member. */
    public static void talk(class_3222 player) {
        VoicechatConnection sender = api == null ? null : api.getConnectionOf(player.method_5667());
        String name = player.method_7334().getName();
        if (sender == null) {
            Out.line("[voice] " + name + " is not connected to voice chat");
            return;
        }
        UUID uuid = player.method_5667();
        long sequence = SEQUENCES.merge(uuid, 1L, Long::sum);
        // Every packet carries one 960-sample frame of silence, unlike the real mod, where
        // microphone packets hold the speaking client's recorded Opus audio.
        byte[] data = new OpusEncoder().encode(new short[960]);
        MicrophonePacketEvent micEvent = new MicrophonePacketEvent(api, new MicrophonePacket(data, sequence, false), sender);
        fire(micEvent);
        if (micEvent.isCancelled()) {
            Out.line("[voice] " + name + " microphone packet cancelled");
            return;
        }
        Group group = sender.getGroup();
        if (group == null) {
            Out.line("[voice] " + name + " is in no group");
            return;
        }
        StaticSoundPacket packet = new StaticSoundPacket(uuid, uuid, data, sequence, null);
        boolean anyone = false;
        for (VoicechatConnection receiver : new ArrayList<>(CONNECTIONS.values())) {
            if (receiver == sender || receiver.getGroup() != group || !receiver.isConnected() || receiver.isDisabled()) continue;
            anyone = true;
            StaticSoundPacketEvent event = new StaticSoundPacketEvent(api, packet, sender, receiver, "group");
            fire(event);
            if (!event.isCancelled()) Out.line("[voice] " + name + " -> " + standinName(receiver));
        }
        if (!anyone) Out.line("[voice] " + name + " -> nobody (alone in group " + group.getName() + ")");
    }

    /** One server tick (50 ms): each playing audio player sends its next 2 or 3 frames of 20 ms. */
    public static void tick() {
        ticks++;
        // The real mod paces an audio player on its own thread, one frame every 20 ms; here frames
        // advance only when tick is called, alternating 2 and 3 so that five frames cover two 50
        // ms ticks.
        int frames = ticks % 2 == 0 ? 3 : 2;
        for (AudioPlayer player : new ArrayList<>(PLAYING)) {
            for (int i = 0; i < frames; i++) {
                short[] frame = player.standinNextFrame();
                if (frame == null) break;
                deliver(player, frame, false);
            }
        }
    }

    /** Called by AudioPlayer.startPlaying: sends the first frame and prints who receives it. */
    public static void standinStarted(AudioPlayer player) {
        PLAYING.add(player);
        short[] frame = player.standinNextFrame();
        if (frame == null) return;
        if (!deliver(player, frame, true)) Out.line("[voice] " + player.standinChannel().standinLabel() + " -> nobody");
    }

    /** Called by AudioPlayer when it stops ("stopped") or its audio ends ("finished"). */
    public static void standinStopped(AudioPlayer player, String how) {
        PLAYING.remove(player);
        Out.line("[voice] " + player.standinChannel().standinLabel() + " " + how);
    }

    /** Registered volume categories by id. */
    public static Map<String, VolumeCategory> standinCategories() { return CATEGORIES; }

    private static boolean deliver(AudioPlayer player, short[] frame, boolean print) {
        AudioChannel channel = player.standinChannel();
        if (!(channel instanceof StaticAudioChannel staticChannel)) return false;
        class_3222 client = server == null ? null : server.standinClientPlayer();
        boolean any = false;
        for (VoicechatConnection target : staticChannel.standinTargets()) {
            if (!target.isConnected() || target.isDisabled()) continue;
            short[] audio = frame.clone();
            UUID uuid = target.getPlayer().getUuid();
            if (client != null && client.method_5667().equals(uuid)) {
                ClientReceiveSoundEvent.StaticSound event = new ClientReceiveSoundEvent.StaticSound(channel.getId(), audio);
                fire(event);
                audio = event.getRawAudio();
            }
            any = true;
            if (print) Out.line("[voice] " + channel.standinLabel() + " -> " + standinName(target) + " (peak " + peak(audio) + ")");
        }
        return any;
    }

    private static int peak(short[] audio) {
        int peak = 0;
        if (audio != null) for (short s : audio) peak = Math.max(peak, Math.abs(s));
        return peak;
    }

    private static void fire(Event event) {
        for (Listener listener : new ArrayList<>(LISTENERS.getOrDefault(event.getClass(), List.of()))) {
            try {
                listener.consumer().accept(event);
            } catch (RuntimeException e) {
                System.err.println("[standin] voice chat event " + event.getClass().getSimpleName() + " listener failed: " + e);
            }
            if (event.isCancelled()) break;
        }
    }

    private static boolean standinOnline(UUID uuid) {
        return server != null && server.method_3760().method_14602(uuid) != null;
    }

    private static String standinName(VoicechatConnection connection) {
        return connection == null ? "?" : NAMES.getOrDefault(connection.getPlayer().getUuid(), connection.getPlayer().getUuid().toString());
    }

    private static void standinReset() {
        LISTENERS.clear();
        CONNECTIONS.clear();
        NAMES.clear();
        GROUPS.clear();
        CATEGORIES.clear();
        SEQUENCES.clear();
        PLAYING.clear();
        server = null;
        api = null;
        ticks = 0;
    }

    private static final class Api implements VoicechatServerApi {
        @Override
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            VoicechatConnection connection = playerUuid == null ? null : CONNECTIONS.get(playerUuid);
            return connection != null && connection.isConnected() ? connection : null;
        }

        @Override public Group getGroup(UUID groupId) { return groupId == null ? null : GROUPS.get(groupId); }
        @Override public Collection<Group> getGroups() { return List.copyOf(GROUPS.values()); }
        @Override public StaticAudioChannel createStaticAudioChannel(UUID channelId) { return new StaticAudioChannel(channelId); }
        @Override public OpusEncoder createEncoder() { return new OpusEncoder(); }

        @Override
        public AudioPlayer createAudioPlayer(AudioChannel audioChannel, OpusEncoder encoder, Supplier<short[]> audioSupplier) {
            return new AudioPlayer(audioChannel, encoder, audioSupplier);
        }

        /** Goes through the StaticSoundPacketEvent listeners (source "plugin"); printed when not cancelled. */
        @Override
        public void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet) {
            if (receiver == null || !receiver.isConnected()) return;
            VoicechatConnection sender = packet.getSender() == null ? null : CONNECTIONS.get(packet.getSender());
            StaticSoundPacketEvent event = new StaticSoundPacketEvent(this, packet, sender, receiver, "plugin");
            fire(event);
            if (event.isCancelled()) return;
            String from = sender != null ? standinName(sender) : String.valueOf(packet.getChannelId());
            Out.line("[voice] " + from + " -> " + standinName(receiver) + " (plugin)");
        }

        @Override public VolumeCategory.Builder volumeCategoryBuilder() { return new VolumeCategory.Builder(); }
        @Override public void registerVolumeCategory(VolumeCategory category) { CATEGORIES.put(category.getId(), category); }
        @Override public void unregisterVolumeCategory(String categoryId) { CATEGORIES.remove(categoryId); }
    }
}
