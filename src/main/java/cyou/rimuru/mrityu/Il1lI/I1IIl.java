/*
 * Plays client-side sounds when a pitch value changes at an arena position near the player. Each
 * value crossed on the way up gets a sound, and each segment crossed on the way down gets one.
 * playNoteBlock runs the checks and picks the sounds, then playSound builds an identifier from two
 * resolved text constants plus a suffix and plays it. Every sound name comes from a constantText
 * accessor, which resolves its text once through handle0 and the decode bootstrap and keeps the
 * result, or the error, in the shared Linkage cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class I1IIl {
   private I1IIl() {
      }

    /**
     * Returns early when there is no player, when operatorPos is -1, or when the player is farther
     * than 6 blocks from that spawn position's center. Squared distances are compared, so the
     * limit is 36. Example: a rise from 3 to 5 plays the base sound for 4 and again for 5, plus
     * segment sounds wherever i ends a segment.
     */
    static void playNoteBlock(Minecraft minecraft, int operatorPos, int previousPitch, int pitch, int previousAction, int action, boolean cyclic) {
      if (minecraft.player == null) {
         return;
      } else if (operatorPos == -1) {
         return;
      } else {
         double maximumDistance = 6.0D;
         if (minecraft.player.position().distanceToSqr(Vec3.atCenterOf(ArenaLayout.spawnPos(operatorPos))) > maximumDistance * maximumDistance) {
            return;
         } else {
            // Going from action 1 to action 2 is treated as a rise to 64 and overrides the pitch
            // passed in, while previousPitch still starts the sweep. Any action other than 1 plays
            // nothing.
            if (previousAction == 1 && action == 2) {
               pitch = 64;
            } else if (action != 1) {
               return;
            }

            // Equal pitches fall through both branches and play nothing.
            if (pitch > previousPitch) {
               for (int i = previousPitch + 1; i <= pitch; ++i) { playSound(minecraft, constantText0());
                  int pitchLevel = ArenaLayout.segmentOf(i);
                  // The segment sound plays when i equals the end of the previous segment as
                  // ArenaLayout reports it. The level is appended to the path, so level 3 selects
                  // constantText1 followed by "3".
                  boolean shouldPlayNBS = pitchLevel > 0 && i == ArenaLayout.segmentEnd(pitchLevel - 1);
                  if (shouldPlayNBS) {
                     playSound(minecraft, constantText1() + pitchLevel);
                  }

                  // This extra sound plays on the step to 1 and at each segment boundary below
                  // level 12.
                  if (i == 1 || shouldPlayNBS && pitchLevel < 12) {
                     playSound(minecraft, constantText2());
                  }
               }
            } else if (pitch < previousPitch) {
               // A cyclic fall adds one sound before the per-segment ones.
               if (cyclic) {
                  playSound(minecraft, constantText3());
               }

               // Plays one sound per segment boundary crossed, so a fall from segment 4 down to
               // segment 2 plays it twice.
               for (int level = ArenaLayout.segmentOf(pitch); level < ArenaLayout.segmentOf(previousPitch); ++level) {
                  playSound(minecraft, constantText4());
               }
            }

            return;
         }
      }
   }

   /**
    * Prefixes the path with constantText6 under the constantText5 namespace and skips sounds the
    * sound manager has no event for. The instance is unattenuated and relative at 0,0,0, so its
    * loudness does not depend on where the player stands.
    */
   private static void playSound(Minecraft minecraft, String path) {
      Identifier identifier = Identifier.fromNamespaceAndPath(constantText5(), constantText6() + path);
      if (minecraft.getSoundManager().getSoundEvent(identifier) == null) {
         return;
      } else {
         minecraft.getSoundManager().play(new SimpleSoundInstance(identifier, SoundSource.BLOCKS, 1.0F, 1.0F, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true));
      }
   }

   // Bootstrap that unscrambles an encoded constant
   private static Object decode(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
      // The key mixes the calling class name, the requested name and a fixed salt, so the same
      // encoded text decodes differently in another class or under another name.
      int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x3ca65ce1;
      char[] chars = encoded.toCharArray();
      // Each char is XORed with bits 16 to 31 of a linear congruential sequence seeded by the key,
      // and the sequence advances once per char.
      int i=0; while(i < chars.length) { key = key * 1103515245 + 12345; chars[i] ^= key >>> 16; i++; }

      // Long and int results are rebuilt from the first four or two chars, 16 bits each and most
      // significant first. Any other type yields the decoded text, interned.
      if(type == long.class) return ((long)chars[0] << 48) | ((long)chars[1] << 32) | ((long)chars[2] << 16) | chars[3];
      if(type == int.class) return chars[0] << 16 | chars[1];
      return new String(chars).intern();
   }

   /**
    * On the first call, the bootstrap runs through Linkage.constant and its outcome is stored in
    * cell 0. Later calls reuse that cell, and a stored LinkageError is rethrown each time instead
    * of being retried.
    */
   private static String constantText0() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(0, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(0, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Looks up the bootstrap with the signature from methodType0 and caches it in cell 1. A
    * reflective failure is converted into the matching LinkageError, so it is cached and rethrown
    * like any other.
    */
   private static MethodHandle handle0() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(1, MethodHandles.lookup().findStatic(I1IIl.class, "", methodType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = I1IIl.Linkage.keep(1, null, I1IIl.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * This signature matches decode: Lookup, String, Class and String, returning Object.
    */
   private static MethodType methodType0() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Uses the same pattern as constantText0 with cell 2, and playNoteBlock appends the segment
    * level to this text.
    */
   private static String constantText1() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(2, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(2, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 3 holds the text played on the first step and at segment boundaries.
    */
   private static String constantText2() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(3, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(3, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 4 holds the text played once when a fall is cyclic.
    */
   private static String constantText3() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(4, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(4, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 5 holds the text played once per segment on a fall.
    */
   private static String constantText4() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(5, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(5, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 6 holds the namespace used by playSound.
    */
   private static String constantText5() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(6, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(6, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 7 holds the prefix put before every sound path.
    */
   private static String constantText6() {
      I1IIl.Linkage linked = I1IIl.Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = I1IIl.Linkage.keep(7, I1IIl.Linkage.constant(I1IIl.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1IIl.Linkage.keep(7, null, error);
         }
      }

      return (String)linked.get();
   }

   // Caches each resolved constant or handle, or the error that resolving it raised
   private static
   final class Linkage {
       /**
        * Index 1 holds the bootstrap handle, and indices 0 and 2 to 7 hold the texts.
        */
       static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
       final Object value;
       final LinkageError error;

       Linkage(Object value, LinkageError error) {
           this.value = value;
           this.error = error;
       }

       /**
        * Only the first stored outcome wins. If another thread filled the cell first,
        * compareAndSet leaves it alone and the existing entry is returned, so every caller sees
        * the same value or error.
        */
       static Linkage keep(int cell, Object value, LinkageError error) {
           cells.compareAndSet(cell, null, new Linkage(value, error));
           return cells.get(cell);
       }

       /**
        * A stored error takes precedence over the value and is thrown on every call.
        */
       Object get() {
           if (error != null) throw error;
           return value;
       }

       /**
        * Requires the bootstrap to return a CallSite whose target type equals args[2]. Errors pass
        * through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
        */
       static Object site(MethodHandle bootstrap, Object... args) {
           try {
               Object site = bootstrap.invokeWithArguments(args);
               if (!(site instanceof CallSite)) throw new ClassCastException();
               if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
               return site;
           } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
       }

       /**
        * Rejects a bootstrap that has fewer than two parameters or does not start with a Lookup.
        * It then passes the result through identity on args[2], the requested type, so a result of
        * the wrong type fails here as a BootstrapMethodError.
        */
       static Object constant(MethodHandle bootstrap, Object... args) {
           try {
               if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
           } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
       }

       /**
        * Prefers a LinkageError that is already the cause. Otherwise it maps IllegalAccess,
        * NoSuchMethod and NoSuchField exceptions to their Error counterparts, defaults to
        * IncompatibleClassChangeError, and chains the original cause or the exception itself.
        */
       static LinkageError failure(ReflectiveOperationException e) {
           if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
           LinkageError out = new IncompatibleClassChangeError(e.getMessage());
           if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
           if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
           if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
           out.initCause(e.getCause() == null ? e : e.getCause());
           return out;
       }

       /**
        * Rethrows any Throwable without declaring it, because the cast to T erases to Throwable.
        * The return type only lets a caller write throw pass(t).
        */
       @SuppressWarnings("unchecked")
       static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
   }
}
