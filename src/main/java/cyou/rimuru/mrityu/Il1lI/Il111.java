/*
 * Runs a client-side camera cutscene while the player is using an lI11I item and ClientArenaState.getPhase()
 * reports stage 1, easing it in and out tick by tick. update is called once per tick. It saves the
 * previous progress and target, checks the tracking conditions, may freeze for a bounded number of
 * hold ticks, and starts the cutscene on the first tracked tick. It then raises or lowers progress
 * and stops the cutscene once progress reaches zero. The camera pose and the cutscene clock read
 * these shared static pairs. reset tears everything down. The two strings passed to the film call
 * are resolved lazily and cached per slot in Linkage.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.api.FilmApi;
import cyou.rimuru.rimulib.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.client.cinematic.Cutscene;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.cinematic.Subject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class  Il111 {

    private static final double  X = -118.0;
    private static final double HEIGHT = 10.5;
    private static final double DISTANCE = 10.0;


    private static final float FOV = 70.0f;

    private static final int FADE = 20;
    private static final int CAMERA_TICKS = FADE + 4;

    private static final float TRACK_SMOOTHING = 0.3f;

    /**
     * Caps the freeze ticks in update. holdTicks is only cleared when a cutscene starts or on
     * reset, so the count adds up over the whole life of one cutscene.
     */
    private static final int MAX_HOLD = 40;

    private static final int CAMERA_CUT_START = 0;
    /**
     * A single cut spans ticks 0 to 1000000, so cameraPose drives the camera for the entire
     * cutscene.
     */
    private static final int CAMERA_CUT_END = 1000000;

    private static Cutscene cutscene;
    private static Subject subject;

    /**
     * Kept within [0, 1] by update. prevProgress is the value from the tick before, used for
     * interpolation.
     */
    private static float progress;
    private static float prevProgress;

    /**
     * Smoothed toward ClientArenaState.getCharge() on every stage-1 tick. prevTarget lets cameraPose interpolate
     * between ticks.
     */
    private static float target;
    private static float prevTarget;

    /**
     * While true, progress cannot ramp up. It is cleared only when the conditions in valid fail,
     * so after a skip the player must stop using the item before the cutscene can run again.
     */
    private static boolean wasUsing;
    private static int holdTicks;

    private static Vec3 center = Vec3.ZERO;
    /**
     * The Integer.MIN_VALUE sentinel can never equal a real index, so the first startCutscene
     * always computes center.
     */
    private static int cachedY = Integer.MIN_VALUE;

    private Il111() {
    }

    static void update(Minecraft mc) {

        // The snapshot is taken before any early return. On freeze ticks prev and current are
        // equal, so the camera holds still.
        prevProgress = progress;
        prevTarget = target;

        int y = ClientArenaState.getBaseY();

        LocalPlayer player = mc.player;
        boolean valid = player != null && mc.level != null
                && y != -1
                && ClientArenaState.isFresh()
                && player.isUsingItem()
                && player.getUseItem().getItem() instanceof lI11I;

        int stage = ClientArenaState.getPhase();
        boolean track = valid && stage == 1
                && ClientArenaState.getCharge() > 0;

        if (!valid) {
            wasUsing = false;
        }

        // A skipped cutscene sets wasUsing, which forces progress down. A NaN time means the
        // director no longer runs this subject, so the state is dropped without calling stop.
        if (cutscene != null) {
            if (cutscene.skipped) {
                wasUsing = true;
            } else if (Float.isNaN(CutsceneDirector.time(subject, 0f))) {

                cutscene = null;
                progress = 0f;
                prevProgress = 0f;
                wasUsing = valid;
                return;
            }
        }

        boolean holding =
                stage == 2
                        || DawnTracker.isRunning();

        // A freeze happens only while the cutscene is live, a hold is signalled, and fewer than 40
        // hold ticks have passed. It does not happen when DawnTracker.isRunning() is true but DawnTracker.isPlayerNear()
        // is false.
        if (cutscene != null && !cutscene.skipped
                && holding
                && holdTicks < MAX_HOLD
                && !(DawnTracker.isRunning()
                && !DawnTracker.isPlayerNear())) {

            holdTicks++;
            return;
        }

        if (track && !wasUsing) {

            if (cutscene == null) {
                startCutscene(mc, y);
            }

            // Rises by 0.05 per tick, so it goes from 0 to 1 in 20 ticks, the same as FADE.
            progress = Math.min(1f, progress + 0.05f);

        } else {

            // Falls by 1/24 per tick, so it goes from 1 to 0 in 24 ticks, the same as
            // CAMERA_TICKS.
            progress = Math.max(0f, progress - 0.041666668f);
        }

        if (stage == 1) {
            // Each tick closes 30% of the gap. Example: going from 0 toward 64 gives 19.2, then
            // 32.64.
            target += (ClientArenaState.getCharge() - target)
                    * TRACK_SMOOTHING;
        }

        // The cutscene is stopped only after it has fully faded out, so the fade-out stays
        // visible.
        if (cutscene != null && progress <= 0f) {

            CutsceneDirector.stop(subject);
            cutscene = null;
        }
    }

    static void reset() {

        // The director is told to stop only when a cutscene exists, and then every field is
        // cleared so the next start recomputes center.
        if (cutscene != null) {
            CutsceneDirector.stop(subject);
        }

        cutscene = null;
        subject = null;

        progress = 0f;
        prevProgress = 0f;
        wasUsing = false;
        holdTicks = 0;

        cachedY = Integer.MIN_VALUE;
    }

    private static void startCutscene(Minecraft mc, int index) {

        // center is the average of eight points from ArenaLayout.orbCenter, and it is cached per index.
        if (cachedY != index) {

            Vec3 sum = Vec3.ZERO;

            for (int s = 0; s < 8; s++) {
                sum = sum.add(ArenaLayout.orbCenter(s, index));
            }

            center = sum.scale(0.125);
            cachedY = index;
        }

        // target is re-seeded only on a fresh start. If the cutscene restarts during a fade-out,
        // the smoothed value is kept, so the camera does not jump.
        if (progress <= 0f) {

            target = ClientArenaState.getCharge();
            prevTarget = target;
        }

        holdTicks = 0;

        subject = FilmApi.follow(mc.player, center);

        cutscene = FilmApi.film(
                subject,
                constant$0(),
                constant$1(),
                cyou.rimuru.mrityu.boss.BossEventKind.catch_.color,
                List.of(
                        FilmApi.cut(
                                CAMERA_CUT_START,
                                CAMERA_CUT_END,
                                (sub, age, dt) ->
                                        cameraPose(age)
                        )
                )
        );

        cutscene.fadeIn = FADE;

        // The rig returns the pose unchanged. The clock maps interpolated progress to 0..20, so
        // progress 0.5 gives time 10, and time runs backward as progress falls.
        cutscene.rig((scene, pose, age, dt) ->
                        pose)
                .clock(lpt ->
                        20.0f * Mth.lerp(lpt, prevProgress, progress));

        CutsceneDirector.play(cutscene);
    }

    private static CameraPose cameraPose(float age) {

        // The fractional part of the cut's age is used as the factor for blending between
        // prevTarget and target.
        float offset = Mth.lerp(Mth.frac(age), prevTarget, target);

        // The camera sits 10.5 above cachedY and pulls back along z by DISTANCE for every 64 units
        // of offset. Example: offset 32 gives z = 32649.5 - 5 = 32644.5.
        Vec3 pos = new Vec3(
                -32767.5,
                cachedY + HEIGHT,
                32649.5 - DISTANCE * (offset / 64f)
        );

        return FilmApi.pose(pos, center, FOV);
    }

    // Decodes an encoded constant, keyed by the calling class and constant name
    private static Object bGt(MethodHandles.Lookup caller, String name, Class type, String arg) {
        // The seed mixes the hash of the caller class name with the hash of the constant name. The
        // same arg therefore yields different results for different names.
        int h = caller.lookupClass().getName().hashCode()*31+name.hashCode()^0x88ed9684;
        char[] d = arg.toCharArray();
        // Each character is XORed with the high bits of a linear congruential step, so the result
        // depends on the character's position.
        for(int i=0;i<d.length;i++){h=h*1103515245+12345;d[i]^=h>>>16;}
        // A long is packed from four characters and an int from two. Any other type returns the
        // interned string.
        if(type==long.class)return(long)d[0]<<48|(long)d[1]<<32|(long)d[2]<<16|d[3];
        if(type==int.class)return d[0]<<16|d[1];
        return new String(d).intern();
    }
    /**
     * Slot 0 caches either the string or the LinkageError. A cached error is rethrown on every
     * call, not retried.
     */
    private static String constant$0() {
        Linkage s=Linkage.cells.get(0);
        if (s == null) {
            try {
                s = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),"Kb",String.class,""),null);
            } catch (LinkageError e) {
                s = Linkage.keep(0, null, e);
            }
        }
        return (String)s.get();
    }

    /**
     * Slot 1 holds the handle to bGt. Reflective failures are turned into LinkageErrors so that
     * they can be cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage s=Linkage.cells.get(1);
        if (s == null) {
            try {
                s = Linkage.keep(1, MethodHandles.lookup().findStatic(Il111.class,"bGt",bootstrapType()),null);
            } catch (ReflectiveOperationException e) {
                s = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                s = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)s.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class,String.class,Class.class,String.class};
        return MethodType.methodType(Object.class,types);
    }

    private static String constant$1() {
        Linkage s=Linkage.cells.get(2);
        if (s == null) {
            try {
                s = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),"QE",String.class,""),null);
            } catch (LinkageError e) {
                s = Linkage.keep(2, null, e);
            }
        }
        return (String)s.get();
    }

    // Lazily linked values, cached once per slot
    private static final class Linkage {

        /**
         * There is one slot for each of constant$0, bootstrapHandle and constant$1.
         */
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object v,LinkageError e){
            this.value=v;
            this.error=e;
        }

        /**
         * compareAndSet means the first writer wins under a race, and every caller gets back that
         * same stored Linkage.
         */
        static Linkage keep(int id,Object v,LinkageError e){

            cells.compareAndSet(
                    id,
                    null,
                    new Linkage(v,e)
            );

            return cells.get(id);
        }

        Object get(){

            if(error!=null){
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle f,Object... a){

            try{

                Object cs=f.invokeWithArguments(a);

                if(!(cs instanceof CallSite)){
                    throw new ClassCastException();
                }

                if(!((CallSite)cs)
                        .getTarget()
                        .type()
                        .equals(a[2]))
                    throw new WrongMethodTypeException();

                return cs;

            }catch(Error err){
                throw err;

            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The handle's shape is checked first. It is then called with the lookup, name, type and
         * argument, and identity(type) casts or unboxes the result to that type. Errors pass
         * through as they are, and anything else is wrapped in a BootstrapMethodError.
         */
        static Object constant(MethodHandle f,Object... a){

            try{

                if(f.type().parameterCount()<2 ||
                        f.type().parameterType(0)
                                !=MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                Class<?> type=(Class<?>)a[2];

                return MethodHandles.identity(type)
                        .invoke(f.invokeWithArguments(a));

            }catch(Error err){
                throw err;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is reused. Otherwise the most specific error is
         * chosen by exception type, falling back to IncompatibleClassChangeError.
         */
        static LinkageError  failure(ReflectiveOperationException e){

            if(e.getCause() instanceof LinkageError){
                return (LinkageError)e.getCause();
            }

            LinkageError le=
                    new IncompatibleClassChangeError(
                            e.getMessage());

            if(e instanceof IllegalAccessException){
                le=new IllegalAccessError(e.getMessage());
            }

            if(e instanceof NoSuchMethodException){
                le=new NoSuchMethodError(e.getMessage());
            }

            if(e instanceof NoSuchFieldException){
                le=new NoSuchFieldError(e.getMessage());
            }

            le.initCause(
                    e.getCause()==null
                            ?e
                            :e.getCause()
            );

            return le;
        }

        static <T extends Throwable>
        RuntimeException pass(Throwable thrown)
                throws T{

            throw(T)thrown;
        }
    }
}
