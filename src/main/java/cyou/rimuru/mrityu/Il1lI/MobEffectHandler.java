/*
 * Registers one beneficial mob effect when the class loads, using an identifier whose namespace
 * and path are produced by a lookup-based bootstrap handle and cached in a small slot table.
 * Callers test, apply or remove the effect through a registry holder. After registerTicks has
 * installed the listener, the end of every server tick strips the effect from any player who has
 * it but no longer carries the boss token. The effect field depends on namespace() and path()
 * succeeding during static initialisation, so a cached linkage error there fails class loading.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MobEffectHandler {
   /**
    * The integer passed to the MobEffect constructor is the effect's colour; the empty anonymous
    * subclass only exists because the constructor is not public.
    */
   public static final MobEffect effect = Registry.register(
      BuiltInRegistries.MOB_EFFECT, Identifier.fromNamespaceAndPath(namespace(), path()), new MobEffect(MobEffectCategory.BENEFICIAL, 13739336) {
      }
   );

   private MobEffectHandler() {
   }

   private static Holder<MobEffect> effectHolder() {
      return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
   }

   public static boolean hasEffect(LivingEntity entity) {
      return entity != null && entity.hasEffect(effectHolder());
   }

   public static void applyEffect(Player player) {
      // Duration -1 makes the instance infinite, amplifier 0 is level one, and the flags are
      // ambient false, particles hidden and icon shown; the effect therefore lasts until
      // removeEffect or the tick check clears it.
      player.addEffect(new MobEffectInstance(effectHolder(), -1, 0, false, false, true));
   }

   public static void removeEffect(Player player) {
      player.removeEffect(effectHolder());
   }

   public static void registerTicks() {
      ServerTickEvents.END_SERVER_TICK.register(MobEffectHandler::onServerTick);
   }

   // Strips the effect from players that no longer satisfy the boss condition.
   private static void onServerTick(MinecraftServer server) {
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         if (hasEffect(player) && !cyou.rimuru.mrityu.boss.BossTokenItem.carriesToken(player)) {
            removeEffect(player);
         }
      }
   }

   // Decodes an encoded constant with a keystream seeded from the caller class and the key.
   private static Object decode(MethodHandles.Lookup lookup, String secret, Class<?> type, String encoded) {
      // Addition binds tighter than XOR, so the seed is (classHash * 31 + secretHash) XOR the
      // constant, which ties the output to both the calling class and the key.
      int state = lookup.lookupClass().getName().hashCode() * 31 + secret.hashCode() ^ 0x5b270857;
      char[] chars = encoded.toCharArray();

      for (int i = 0; i < chars.length; i++) {
         state = state * 1103515245 + 12345;
         // The shift binds first, so each char is XORed with the top 16 bits of the updated state.
         chars[i] = (char)(chars[i] ^ state >>> 16);
      }

      if (type == long.class) {
         // Four decoded chars are packed big-endian, sixteen bits each, so encoded must decode to
         // at least four chars or indexing throws.
         return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | (long)chars[3];
      } else if (type == int.class) {
         // Two chars form the int; decoded chars 0x0001 and 0x0002 give 0x00010002, which is
         // 65538.
         return chars[0] << 16 | chars[1];
      } else {
         // Interning makes equal decoded strings share one instance.
         return new String(chars).intern();
      }
   }

   private static String namespace() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Only a LinkageError is caught here; constant wraps other non-Error failures in
            // BootstrapMethodError, so those are cached too, while any other Error escapes
            // uncached and the next call retries.
            linked = Linkage.keep(
               0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (String)linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MobEffectHandler.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into LinkageErrors so they can be cached and rethrown
            // like the other slots.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
   }

   private static String path() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (String)linked.get();
   }

   // Caches each resolved value or linkage failure once per slot.
   private static final class Linkage {
      /**
       * Slot 0 holds the namespace, slot 1 the bootstrap handle and slot 2 the path.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
         // Only the first writer wins, so racing threads all get the same entry, and a cached
         // error is rethrown on every later call with no retry.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return (Linkage)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bsm, Object... bootstrapArgs) {
         try {
            Object result = bsm.invokeWithArguments(bootstrapArgs);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)result).getTarget().type().equals(bootstrapArgs[2])) {
               return result;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bsm, Object... bootstrapArgs) {
         try {
            // The handle must take at least two parameters with a Lookup first; anything else
            // fails linkage at once.
            if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object obj = bsm.invokeWithArguments(bootstrapArgs);
               // The identity handle for the requested type casts the result; a mismatch raises
               // ClassCastException, which becomes a BootstrapMethodError below.
               return MethodHandles.identity((Class<?>)bootstrapArgs[2]).invoke(obj);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // An underlying LinkageError is reused as-is rather than wrapped again.
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            // IncompatibleClassChangeError is the default, replaced by the matching access, method
            // or field error when the exception type allows.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the underlying cause, or the reflective exception itself
            // when it has none.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }
}
