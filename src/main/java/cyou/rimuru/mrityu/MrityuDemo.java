/*
 * Serves as the Fabric entry point. At startup it runs a check over a fixed list of classes and
 * aborts if that check reports a failure. It then registers game hooks, a block-change watcher,
 * network payload codecs, a damage filter and tick and shutdown handlers, and finally logs a
 * startup line with the mod's version. The id, names and message texts come from private getters.
 * Each getter builds its String once through a method handle and caches either the value or the
 * LinkageError it threw in its own slot of a shared nine-slot array; slot 1 caches that handle for
 * every getter.
 */
package cyou.rimuru.mrityu;

import cyou.rimuru.mrityu.Il1lI.BossPacket;
import cyou.rimuru.mrityu.Il1lI.ScreenEffectPayload;
import cyou.rimuru.mrityu.Il1lI.RasterBurstPayload;
import cyou.rimuru.mrityu.Il1lI.PauseShatterPayload;
import cyou.rimuru.mrityu.Il1lI.I11l1;
import cyou.rimuru.mrityu.Il1lI.I11lI;
import cyou.rimuru.mrityu.Il1lI.I11ll;
import cyou.rimuru.mrityu.Il1lI.FightTargetsPayload;
import cyou.rimuru.mrityu.Il1lI.BossEntityPayload;
import cyou.rimuru.mrityu.Il1lI.I1I1l;
import cyou.rimuru.mrityu.Il1lI.I1II1;
import cyou.rimuru.mrityu.Il1lI.I1IlI;
import cyou.rimuru.mrityu.Il1lI.BattleClockPayload;
import cyou.rimuru.mrityu.Il1lI.EntityEventPayload;
import cyou.rimuru.mrityu.Il1lI.StintPayload;
import cyou.rimuru.mrityu.Il1lI.ClientRequestPayload;
import cyou.rimuru.mrityu.Il1lI.StintEffectPayload;
import cyou.rimuru.mrityu.Il1lI.AttackBossPayload;
import cyou.rimuru.mrityu.Il1lI.RespawnPayload;
import cyou.rimuru.mrityu.Il1lI.I1llI;
import cyou.rimuru.mrityu.Il1lI.I1lll;
import cyou.rimuru.mrityu.Il1lI.IIll;
import cyou.rimuru.mrityu.Il1lI.lI1Il;
import cyou.rimuru.mrityu.Il1lI.SkillStartup;
import cyou.rimuru.mrityu.Il1lI.lII1I;
import cyou.rimuru.mrityu.Il1lI.SettingsStartup;
import cyou.rimuru.mrityu.Il1lI.lIII1;
import cyou.rimuru.mrityu.Il1lI.MobEffectHandler;
import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.mrityu.boss.BossEncounter;
import cyou.rimuru.mrityu.boss.BossForce;
import cyou.rimuru.mrityu.boss.I11I;
import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.III1l;
import cyou.rimuru.mrityu.boss.SanctumDimension;
import cyou.rimuru.mrityu.boss.IIl1;
import cyou.rimuru.mrityu.boss.TamperBossEvent;
import cyou.rimuru.mrityu.boss.Il1I;
import cyou.rimuru.mrityu.boss.IlII;
import cyou.rimuru.mrityu.boss.IllI;
import cyou.rimuru.mrityu.boss.TamperWatch;
import cyou.rimuru.mrityu.boss.l11I;
import cyou.rimuru.mrityu.boss.BossHealth;
import cyou.rimuru.mrityu.boss.l1ll;
import cyou.rimuru.mrityu.boss.ItemHover;
import cyou.rimuru.mrityu.boss.lIII;
import cyou.rimuru.mrityu.boss.LivingEntities;
import cyou.rimuru.mrityu.boss.ll1l;
import cyou.rimuru.mrityu.boss.llIl;
import cyou.rimuru.mrityu.boss.BossBattle;
import cyou.rimuru.mrityu.boss.llll;
import cyou.rimuru.mrityu.tamper.II11;
import cyou.rimuru.mrityu.tamper.II1I;
import cyou.rimuru.mrityu.tamper.III1;
import cyou.rimuru.mrityu.tamper.IIlI;
import cyou.rimuru.rimulib.ModLog;
import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.api.CarveApi;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class MrityuDemo implements ModInitializer {
    public static final String MOD_ID = modId();
    /**
     * Static fields initialize in text order, so MOD is built with modName() before LOGGER reads
     * it.
     */
    public static final RimuMod MOD = Rimulib.register(modName(), MrityuDemo.class);
    /**
     * Must stay below MOD; placed above, it would call log on a null MOD and class initialization
     * would fail.
     */
    public static final ModLog LOGGER = MOD.log(logName());

    @Override
    public void onInitialize() {
        // The check returns null when it passes and a description otherwise; it runs before any
        // hook below is registered.
        String boundaryFailure = cyou.rimuru.mrityu.tamper.II1l.do__5(
                MrityuDemo.class,
                II1l.class,
                IllI.class,
                II11.class,
                llll.class,
                lIII.class,
                llIl.class,
                I11I.class,
                l11I.class,
                BossForce.class,
                l1ll.class,
                III1.class,
                IIlI.class
        );
        // A non-null result aborts initialization here, so none of the later registrations happen.
        if (boundaryFailure != null) {
            throw new IllegalStateException(errorPrefix() + boundaryFailure + errorSuffix());
        }
        II1I.if_();
        II11.do__8.if__9();
        II11.do__8.do__2();
        lIlII.init();
        lIII1.register();
        // Block changes reach Il1I only through this watcher; listening gates each world by
        // whatever Il1I.isTracking reports.
        CarveApi.watch(new CarveApi.Watcher() {
            @Override
            public boolean listening(ServerLevel world) {
                return Il1I.isTracking(world);
            }

            @Override
            public boolean keepSection(ServerLevel world, LevelChunk chunk, int sectionY) {
                Il1I.onSectionChanged(chunk, sectionY);
                // Returns true in every case after forwarding the section, whatever
                // Il1I.onSectionChanged did.
                return true;
            }

            @Override
            public void changed(ServerLevel world, int x, int y, int z, BlockState block) {
                Il1I.onBlockChanged(world, x, y, z, block);
            }
        });
        SkillStartup.init();
        MobEffectHandler.registerTicks();
        lII1I.do_();
        IlII.register();
        ItemHover.register();
        cyou.rimuru.mrityu.boss.RestoreManager.register();
        lI1Il.do_();
        SettingsStartup.init();
        // Pairs each payload type with the codec that reads and writes it, split into s2c and c2s
        // calls.
        RimuNet.s2c(I11lI.do__6, I11lI.do__7);
        RimuNet.s2c(I1I1l.do__3, I1I1l.do__4);
        RimuNet.s2c(EntityEventPayload.TYPE, EntityEventPayload.CODEC);
        RimuNet.s2c(ScreenEffectPayload.do__3, ScreenEffectPayload.do__4);
        RimuNet.s2c(BattleClockPayload.TYPE, BattleClockPayload.CODEC);
        RimuNet.s2c(BossEntityPayload.TYPE, BossEntityPayload.CODEC);
        RimuNet.s2c(I1IlI.do__4, I1IlI.do__5);
        RimuNet.s2c(RasterBurstPayload.TYPE, RasterBurstPayload.CODEC);
        RimuNet.s2c(I1lll.do__3, I1lll.do__4);
        RimuNet.s2c(FightTargetsPayload.TYPE, FightTargetsPayload.CODEC);
        RimuNet.s2c(I1llI.do__5, I1llI.do__6);
        RimuNet.s2c(I11ll.do__2, I11ll.do__3);
        RimuNet.s2c(BossPacket.TYPE, BossPacket.CODEC);
        RimuNet.s2c(PauseShatterPayload.TYPE, PauseShatterPayload.CODEC);
        RimuNet.c2s(AttackBossPayload.TYPE, AttackBossPayload.CODEC);
        RimuNet.c2s(I11l1.TYPE, I11l1.CODEC);
        RimuNet.c2s(I1II1.do__3, I1II1.do__4);
        RimuNet.c2s(RespawnPayload.TYPE, RespawnPayload.CODEC);
        RimuNet.s2c(StintPayload.TYPE, StintPayload.CODEC);
        RimuNet.s2c(StintEffectPayload.TYPE, StintEffectPayload.CODEC);
        RimuNet.c2s(ClientRequestPayload.TYPE, ClientRequestPayload.CODEC);
        // Fabric cancels damage when an ALLOW_DAMAGE listener returns false, so any hit that
        // l1ll.isImmune accepts for that entity and source is dropped.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !l1ll.isImmune(entity, source));
        l1ll.register();
        LivingEntities.register();
        BossHealth.register();
        ll1l.register();
        SanctumDimension.register();
        ProjectileWatch.register();
        IIll.init();
        IllI.register();
        llIl.register();
        TamperWatch.do_();
        III1l.do_();
        IIl1.init();
        BossEncounter.init();
        // Runs TamperBossEvent.tick once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(TamperBossEvent::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Resets only when the server already reports itself stopped and tamper.II1l.do_()
            // returns true; otherwise skill and battle tracking are left as they were.
            if (!server.isStopped() || !cyou.rimuru.mrityu.tamper.II1l.do_()) {
                return;
            }
            ActiveSkills.reset();
            BossBattle.resetTracking();
        });
        // The version comes from the Fabric mod container's metadata; when no container matches
        // the id, the unknownVersion() text is logged instead.
        LOGGER.info(startupMessage(), FabricLoader.getInstance()
                .getModContainer(modContainerId())
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(unknownVersion()));
    }

    // Decodes an obfuscated constant, keyed on the calling class and the constant's name.
    private static Object l(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
        // The + binds before ^, so the seed is (class-name hash * 31 + name hash) XOR the
        // constant, with int overflow wrapping silently; the same text under another class or name
        // yields different output.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x81CC1019;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Advances a linear congruential sequence once per character; int arithmetic wraps, so
            // each step stays 32 bits.
            key = key * 1103515245 + 12345;
            // Compound assignment casts back to char, so each character is XORed with bits 16 to
            // 31 of the current key.
            chars[i] ^= key >>> 16;
        }
        // A long takes the first four characters as 16-bit pieces, high first; for example chars
        // {1, 0, 0, 2} give (1 << 48) | 2.
        if (type == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        }
        if (type == int.class) {
            // An int takes the first two characters; chars {1, 2} give 65536 + 2 = 65538.
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    private static final class Linkage {
        /**
         * One slot per lazily computed value: 0 and 2 to 8 hold the String getters, 1 holds the
         * shared method handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first writer to an empty slot wins; losers of a race read back the winner's
            // Linkage, so every caller sees one result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A failed computation is remembered, and every later read rethrows that same error
            // instead of retrying.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the provider with the given arguments and accepts only a CallSite whose target
         * type equals args[2]; any other result becomes a ClassCastException or
         * WrongMethodTypeException.
         */
        static Object site(MethodHandle provider, Object... args) {
            try {
                Object result = provider.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle provider, Object... args) {
            try {
                // Rejects a provider that takes fewer than two parameters or whose first parameter
                // is not a Lookup.
                if (provider.type().parameterCount() < 2
                        || provider.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of type args[2] casts it to that
                // class; a value of the wrong type throws ClassCastException, which is then
                // wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(provider.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError so it can be cached and
         * rethrown like one, reusing a LinkageError cause when one exists.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            // Each later if overrides the default, so only unrecognised exception types stay
            // IncompatibleClassChangeError.
            LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the underlying cause when present, otherwise the reflective
            // exception itself.
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked generic cast lets any throwable, checked ones included, leave without
            // a throws clause for its real type.
            throw (T) throwable;
        }
    }

    private static String modId() {
        // Fast path: once slot 0 holds a value or error, no handle is invoked again.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments match bootstrapType: caller lookup, name, String.class as the
                // result type read by constant() from args[2], and the encoded text.
                linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                // A failure is stored like a value, so get() below rethrows it now and on every
                // later call.
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up a static method of this class with the bootstrapType signature; a
                // missing or inaccessible method is turned into a LinkageError and cached.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(MrityuDemo.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, result type and encoded text, returning Object; constant() relies on
        // args[2] in this order being a Class.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static String modName() {
        // Same lazy pattern as modId, with its own slot 2.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String logName() {
        // Same pattern in slot 3, read while LOGGER is initialized.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String errorSuffix() {
        // Slot 4; used only to build the startup failure message.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String errorPrefix() {
        // Slot 5, paired with errorSuffix around the check's failure text.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String startupMessage() {
        // Slot 6; passed to LOGGER.info as the message with one version argument.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String unknownVersion() {
        // Slot 7; only evaluated after the container lookup, since orElse takes its argument
        // eagerly.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String modContainerId() {
        // Slot 8; the id handed to FabricLoader to find this mod's container.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (String) linkage.get();
    }
}
