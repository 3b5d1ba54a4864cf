/*
 * Network payload holding seven values: an id, volume, count, flag, pitch and two offsets. Its
 * codec writes and reads them in one fixed order. The payload type's identifier is built from two
 * text constants that are resolved through the decode bootstrap and cached in Linkage cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record I1Il1(int id, float volume, int count, boolean flag, float pitch, float offsetX, float offsetY) implements CustomPacketPayload {
   /**
    * Resolved while the class initializes, so a failure in constantText0 or constantText1 surfaces
    * the first time the class is used.
    */
   public static final Type<I1Il1> do__4 = new Type(Identifier.fromNamespaceAndPath(constantText0(), constantText1()));
   /**
    * Pairs write with read, and the two must keep the same field order and encodings or decoding
    * misaligns.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, I1Il1> do__5 = CustomPacketPayload.codec(
      (payload, buf) -> payload.write(buf), I1Il1::read
   );

   /**
    * Reads in write's order: VarInt, float, VarInt, boolean, then three floats.
    */
   private static I1Il1 read(RegistryFriendlyByteBuf buf) {
      return new I1Il1(
         buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat()
      );
   }

   private void write(RegistryFriendlyByteBuf buf) {
      // The id uses VarInt encoding, so small values take one byte while a negative id still
      // round-trips but takes five.
      buf.writeVarInt(this.id);
      buf.writeFloat(this.volume);
      // A negative count is sent as 0, so a count of -3 written here reads back as 0.
      buf.writeVarInt(Math.max(0, this.count));
      buf.writeBoolean(this.flag);
      buf.writeFloat(this.pitch);
      buf.writeFloat(this.offsetX);
      buf.writeFloat(this.offsetY);
   }

   /**
    * Returns the type constant, whose identifier the payload registry uses to route this payload.
    */
   public Type<? extends CustomPacketPayload> type() {
      return do__4;
   }

   /**
    * These return the same components as the record's own accessors.
    */
   public int do__3() { return id; }
   public float do__4() { return volume; }
   public int if_() { return count; }
   public boolean do__5() { return flag; }
   public float if__2() { return pitch; }
   public float for_() { return offsetX; }
   public float int_() { return offsetY; }

   // Bootstrap that unscrambles an encoded constant
   private static Object decode(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
      // Same scheme as the other decode but with its own salt, so text encoded for one class does
      // not decode in the other.
      int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6310bf9a;
      char[] chars = encoded.toCharArray();
      int i=0; while(i < chars.length) { key = key * 1103515245 + 12345; chars[i] ^= key >>> 16; i++; }

      if(type == long.class) return ((long)chars[0] << 48) | ((long)chars[1] << 32) | ((long)chars[2] << 16) | chars[3];
      if(type == int.class) return chars[0] << 16 | chars[1];
      return new String(chars).intern();
   }

   /**
    * Caches the identifier namespace in cell 0, and a stored LinkageError is rethrown on each
    * call.
    */
   private static String constantText0() {
      I1Il1.Linkage linked = I1Il1.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = I1Il1.Linkage.keep(0, I1Il1.Linkage.constant(I1Il1.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1Il1.Linkage.keep(0, null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Looks up decode and caches it in cell 1, turning a reflective failure into the matching
    * LinkageError.
    */
   private static MethodHandle handle0() {
      I1Il1.Linkage linked = I1Il1.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = I1Il1.Linkage.keep(1, MethodHandles.lookup().findStatic(I1Il1.class, "", methodType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = I1Il1.Linkage.keep(1, null, I1Il1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = I1Il1.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Describes decode's signature for the lookup in handle0.
    */
   private static MethodType methodType0() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Caches the identifier path in cell 2.
    */
   private static String constantText1() {
      I1Il1.Linkage linked = I1Il1.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = I1Il1.Linkage.keep(2, I1Il1.Linkage.constant(I1Il1.handle0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = I1Il1.Linkage.keep(2, null, error);
         }
      }

      return (String)linked.get();
   }

   // Caches each resolved constant or handle, or the error that resolving it raised
   private static final class Linkage {
       /**
        * Three slots: texts in 0 and 2, and the bootstrap handle in 1.
        */
       static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
       final Object value;
       final LinkageError error;

       Linkage(Object value, LinkageError error) {
           this.value = value;
           this.error = error;
       }

       /**
        * The first outcome stored wins, and a racing thread gets the winner's entry back.
        */
       static Linkage keep(int cell, Object value, LinkageError error) {
           cells.compareAndSet(cell, null, new Linkage(value, error));
           return cells.get(cell);
       }

       /**
        * Throws the stored error if there is one, otherwise returns the value.
        */
       Object get() {
           if (error != null) throw error;
           return value;
       }

       /**
        * Wraps any non-Error failure in BootstrapMethodError and requires a CallSite whose target
        * type equals args[2].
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
        * Checks that the bootstrap starts with a Lookup, then casts its result to the type in
        * args[2].
        */
       static Object constant(MethodHandle bootstrap, Object... args) {
           try {
               if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
           } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
       }

       /**
        * Converts a reflective exception to the closest LinkageError and keeps the cause chain.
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
        * Throws any Throwable unchecked, because the cast to T erases.
        */
       @SuppressWarnings("unchecked")
       static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
   }
}
