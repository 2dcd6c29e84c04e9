/*
 * Keeps a static registry of wanted text displays, keyed by name-based UUIDs built from dimension,
 * group and slot, and matches live entities to it from server tick events. Callers change the
 * wanted set through replaceGroup, retainGroups, removeGroup and the clear methods. Every tenth
 * tick, reconcile spawns, updates or discards entities near players, with a fixed budget per pass.
 * Owned entities that load are queued in LOADED and discarded on the next tick unless an entry
 * tracks that exact instance. State is reset on server start, so register must run once before
 * anything else.
 */
package com.example.clocktowerlevels.dream.display;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

public final class ManagedDreamDisplays {
    /**
     * Every entity built by apply carries this tag, so isOwned claims it in any world.
     */
    public static final String TAG = "clock.dream_runtime_display";
    public static final String TRIAL_TAG = "clock.dream_trial_leaderboard";
    /**
     * Insertion order decides which entries reconcile reaches first, and so which of them get the
     * per-pass budget.
     */
    private static final Map<UUID, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Identity-based, so entities are matched by reference rather than by their own equals.
     */
    private static final Set<net.minecraft.class_1297> LOADED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The counters only feed stats, and suspended makes reconcile treat every entry as having no
     * player near it.
     */
    private static long removedLegacy; private static long spawned; private static long updated; private static int tick; private static boolean suspended;
    private ManagedDreamDisplays() {}
    public record Spec(String slot,String tag,double x,double y,double z,String json,int lineWidth,double scale,float yaw,int background,boolean billboard,float viewRange) {
        /**
         * Rejects non-finite coordinates, a non-positive scale or view range, and a line width
         * below 1 before an entry can ever hold the spec.
         */
        public Spec { Objects.requireNonNull(slot);Objects.requireNonNull(tag);Objects.requireNonNull(json); if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(z)||!Double.isFinite(scale)||scale<=0||!Float.isFinite(yaw)||!Float.isFinite(viewRange)||viewRange<=0||lineWidth<1)throw new IllegalArgumentException("Invalid Dream display geometry"); }
    }
    /**
     * entity is null while nothing is spawned; dirty marks a spec that has not yet been applied to
     * the live entity.
     */
    private static final class Entry {final UUID id;final class_3218 world;final String group;Spec spec;class_8113.class_8123 entity;boolean dirty=true;Entry(UUID id,class_3218 w,String g,Spec s){this.id=id;world=w;group=g;spec=s;}}
    public static void register(){ServerLifecycleEvents.SERVER_STARTING.register(s->{ENTRIES.clear();LOADED.clear();tick=0;removedLegacy=0;spawned=0;updated=0;suspended=false;});
        // On unload, the tracked reference is cleared only when it is this same instance, so the
        // entry spawns afresh later.
        ServerEntityEvents.ENTITY_LOAD.register((e,w)->{if(isOwned(e,w))LOADED.add(e);});ServerEntityEvents.ENTITY_UNLOAD.register((e,w)->{Entry m=ENTRIES.get(e.method_5667());if(m!=null&&m.entity==e)m.entity=null;LOADED.remove(e);});
        // Queued legacy entities are cleaned every tick, while reconcile runs only on ticks 10,
        // 20, 30 and so on.
        ServerTickEvents.END_SERVER_TICK.register(s->{cleanLoaded();if(++tick%10==0)reconcile();});
        ServerLifecycleEvents.SERVER_STOPPED.register(s->{ENTRIES.clear();LOADED.clear();});}
    /**
     * The same three strings always yield the same UUID, so an entry keeps its id across reloads.
     * A leftover entity that holds that id stops reconcile from spawning a copy.
     */
    public static UUID idFor(String dim,String group,String slot){return UUID.nameUUIDFromBytes(("clocktower:display:"+dim+"|"+group+"|"+slot).getBytes(StandardCharsets.UTF_8));}
    /**
     * Duplicate slots throw before anything changes. Entries of this group whose slot is gone are
     * dropped, new slots start dirty, and an equal spec leaves its entry untouched.
     */
    public static void replaceGroup(class_3218 w,String g,List<Spec> specs){if(w==null||g==null)return;String dim=w.method_27983().method_29177().toString();Set<UUID>wanted=new HashSet<>();for(Spec s:specs)if(!wanted.add(idFor(dim,g,s.slot())))throw new IllegalArgumentException("Duplicate display slot in "+g);removeMatching(e->e.world==w&&e.group.equals(g)&&!wanted.contains(e.id));for(Spec s:specs){UUID id=idFor(dim,g,s.slot());Entry e=ENTRIES.get(id);if(e==null)ENTRIES.put(id,new Entry(id,w,g,s));else if(!e.spec.equals(s)){e.spec=s;e.dirty=true;}}}
    /**
     * Works across all worlds: any group starting with the prefix but missing from wanted is
     * dropped.
     */
    public static void retainGroups(String prefix,Set<String>wanted){removeMatching(e->e.group.startsWith(prefix)&&!wanted.contains(e.group));}
    public static void removeGroup(class_3218 w,String g){removeMatching(e->e.world==w&&e.group.equals(g));}
    /**
     * Either spelling of the managed tag clears every non-trial entry in the world. Afterwards,
     * loaded display entities carrying the given tag are discarded as well.
     */
    public static void clearTag(class_3218 w,String tag){removeMatching(e->e.world==w&&(tag.equals(e.spec.tag())||((tag.equals("clock_display_managed")||tag.equals("clock.display.managed"))&&!TRIAL_TAG.equals(e.spec.tag()))));removeLoaded(w,e->e.method_5752().contains(tag));}
    /**
     * Distances are measured from the block position's integer corner and compared squared; for
     * example, r = 5 keeps anything within 25.
     */
    public static void clearTaggedNear(class_3218 w,class_2338 p,String tag,double r){double r2=r*r;removeMatching(e->e.world==w&&tag.equals(e.spec.tag())&&distanceSquared(e.spec,p)<=r2);removeLoaded(w,e->e.method_5752().contains(tag)&&e.method_5649(p.method_10263(),p.method_10264(),p.method_10260())<=r2);}
    public static void clearOwnedNear(class_3218 w,class_2338 p,double r){double r2=r*r;removeMatching(e->e.world==w&&distanceSquared(e.spec,p)<=r2);removeLoaded(w,e->isOwned(e,w)&&e.method_5649(p.method_10263(),p.method_10264(),p.method_10260())<=r2);}
    private static double distanceSquared(Spec s,class_2338 p){double dx=s.x()-p.method_10263(),dy=s.y()-p.method_10264(),dz=s.z()-p.method_10260();return dx*dx+dy*dy+dz*dz;}
    /**
     * The iterator removes entries while looping, and any spawned entity is discarded with its
     * entry.
     */
    private static void removeMatching(Predicate<Entry> pred){java.util.Iterator<Entry>it=ENTRIES.values().iterator();while(it.hasNext()){Entry e=it.next();if(!pred.test(e))continue;it.remove();if(e.entity!=null)e.entity.method_31472();}}
    /**
     * Matches are collected first and discarded afterwards, so the world's entity iteration is not
     * changed while it is running.
     */
    private static void removeLoaded(class_3218 w,Predicate<net.minecraft.class_1297>pred){List<net.minecraft.class_1297>r=new ArrayList<>();for(net.minecraft.class_1297 e:w.method_27909())if(e instanceof class_8113.class_8123&&pred.test(e))r.add(e);r.forEach(net.minecraft.class_1297::method_31472);}
    /**
     * The two runtime tags count in any world, but the older managed, corkboard, whiteboard and
     * white_desc tags count only in the Dream world.
     */
    public static boolean isOwned(net.minecraft.class_1297 e,class_3218 w){if(!(e instanceof class_8113.class_8123))return false;Set<String>t=e.method_5752();if(t.contains(TAG)||t.contains(TRIAL_TAG))return true;if(!w.method_27983().equals(com.example.clocktowerlevels.dream.DreamTeleportManager.DREAM_WORLD_KEY))return false;for(String x:t)if(x.equals("clock_display_managed")||x.equals("clock.display.managed")||x.equals("clock_display_corkboard")||x.equals("clock.display.corkboard")||x.equals("clock_display_whiteboard")||x.equals("clock.display.whiteboard")||x.equals("clock_display_white_desc")||x.equals("clock.display.white_desc")||x.startsWith("clock_display_white_desc_")||x.startsWith("clock.display.white_desc_"))return true;return false;}
    /**
     * The queue is copied and cleared first, so entities queued during the loop wait for the next
     * tick. Each entity that is neither removed nor the tracked instance is discarded and counted
     * as legacy.
     */
    private static void cleanLoaded(){if(LOADED.isEmpty())return;List<net.minecraft.class_1297>p=new ArrayList<>(LOADED);LOADED.clear();for(net.minecraft.class_1297 e:p){if(e.method_31481())continue;Entry m=ENTRIES.get(e.method_5667());if(m!=null&&m.entity==e)continue;e.method_31472();removedLegacy++;}}
    /**
     * A display counts as near when a player is within 80 blocks, since 80 squared is 6400. Far
     * entries lose their entity. For the chunk check, x = -1.5 floors to -2, and -2 >> 4 gives
     * chunk -1. Each spawn or update uses one of the 32 budget units, and a failed spawn clears
     * the reference again.
     */
    private static void reconcile(){int budget=32;for(Entry e:ENTRIES.values()){Spec s=e.spec;if(e.entity!=null&&(e.entity.method_31481()||e.world.method_14190(e.id)!=e.entity))e.entity=null;boolean near=!suspended&&e.world.method_18456().stream().anyMatch(p->p.method_5649(s.x(),s.y(),s.z())<=6400D);if(!near){if(e.entity!=null){e.entity.method_31472();e.entity=null;}continue;}long chunk=net.minecraft.class_1923.method_8331((int)Math.floor(s.x())>>4,(int)Math.floor(s.z())>>4);if(!e.world.method_37116(chunk)||budget<=0)continue;if(e.entity==null){if(e.world.method_14190(e.id)!=null)continue;class_8113.class_8123 x=new class_8113.class_8123(net.minecraft.class_1299.field_42457,e.world);apply(x,e);e.entity=x;if(e.world.method_8649(x)){spawned++;e.dirty=false;budget--;}else e.entity=null;}else if(e.dirty){apply(e.entity,e);updated++;e.dirty=false;budget--;}}}
    /**
     * Writes the whole state as NBT, including the fixed UUID and position. For width, line width
     * 200 at scale 1 gives 200*.05+2 = 12. For height, 300 JSON chars give (300+20)*.025 = 8. Both
     * have a floor of 4, and height has a cap of 128.
     */
    private static void apply(class_8113.class_8123 x,Entry e){Spec s=e.spec;net.minecraft.class_2487 n=new net.minecraft.class_2487();net.minecraft.class_2499 tags=new net.minecraft.class_2499();tags.add(net.minecraft.class_2519.method_23256(TAG));tags.add(net.minecraft.class_2519.method_23256(s.tag()));if(!TRIAL_TAG.equals(s.tag()))tags.add(net.minecraft.class_2519.method_23256("clock_display_managed"));n.method_10566("Tags",tags);n.method_10582("text",s.json());n.method_10582("billboard",s.billboard()?"center":"fixed");n.method_10582("alignment",s.billboard()?"center":"left");n.method_10556("see_through",false);n.method_10556("shadow",false);n.method_10556("NoGravity",true);n.method_10556("Invulnerable",true);n.method_10569("background",s.background());n.method_10569("line_width",s.lineWidth());n.method_10548("view_range",s.viewRange());n.method_10548("width",(float)Math.max(4.0,s.lineWidth()*.05*s.scale()+2));int chars=s.json().length();n.method_10548("height",(float)Math.max(4.0,Math.min(128.0,(chars+20)*.025*s.scale())));net.minecraft.class_2487 b=new net.minecraft.class_2487();b.method_10569("block",15);b.method_10569("sky",15);n.method_10566("brightness",b);net.minecraft.class_2487 t=new net.minecraft.class_2487();t.method_10566("translation",floats(0,0,0));t.method_10566("left_rotation",floats(0,0,0,1));t.method_10566("scale",floats((float)s.scale(),(float)s.scale(),(float)s.scale()));t.method_10566("right_rotation",floats(0,0,0,1));n.method_10566("transformation",t);net.minecraft.class_2499 pos=new net.minecraft.class_2499();pos.add(net.minecraft.class_2489.method_23241(s.x()));pos.add(net.minecraft.class_2489.method_23241(s.y()));pos.add(net.minecraft.class_2489.method_23241(s.z()));n.method_10566("Pos",pos);n.method_10566("Rotation",floats(s.yaw(),0));n.method_25927("UUID",e.id);x.method_5651(n);}
    private static net.minecraft.class_2499 floats(float... values){net.minecraft.class_2499 l=new net.minecraft.class_2499();for(float v:values)l.add(net.minecraft.class_2494.method_23244(v));return l;}
    /**
     * Entries are kept, so clearing the flag lets the next reconcile spawn them again.
     */
    public static void setSuspended(boolean s){suspended=s;if(s)for(Entry e:ENTRIES.values())if(e.entity!=null){e.entity.method_31472();e.entity=null;}}
    /**
     * Queues every owned entity in every world, then runs the same cleanup that the tick runs.
     */
    public static void repair(MinecraftServer s){for(class_3218 w:s.method_3738())for(net.minecraft.class_1297 e:w.method_27909())if(isOwned(e,w))LOADED.add(e);cleanLoaded();}
    /**
     * Only Dream-world entities feed the text and other counts, and players counts only that
     * world.
     */
    public static String stats(MinecraftServer s){int managed=0;int text=0;int other=0;int players=0;for(class_3218 w:s.method_3738()){boolean dream=w.method_27983().equals(com.example.clocktowerlevels.dream.DreamTeleportManager.DREAM_WORLD_KEY);if(dream)players=w.method_18456().size();for(net.minecraft.class_1297 e:w.method_27909()){if(isOwned(e,w))managed++;if(dream){if(e instanceof class_8113.class_8123)text++;else other++;}}}return "Dream displays: managed loaded="+managed+", desired="+ENTRIES.size()+", legacy removed="+removedLegacy+", spawned="+spawned+", updated="+updated+"; Dream text entities="+text+", other entities="+other+", players="+players+", displays hidden="+suspended;}
}
