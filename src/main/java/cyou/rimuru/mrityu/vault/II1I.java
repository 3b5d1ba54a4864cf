/*
 * Computes and checks 32-byte keyed tags over a message and a 64-bit counter, using a
 * SHA-256-shaped hash whose key, starting words, round constants and length multiplier are all
 * produced at run time rather than written as literals. verify splits a token into a message and a
 * trailing tag, asks hmacSha256 for the expected tag, and compares every byte. hmacSha256 builds
 * padded inner and outer buffers and runs sha256 twice. Each constant comes from a small accessor
 * that decodes a seed string through fP, called via a cached method handle, and keeps the value or
 * the error in a shared Linkage cell, so it is resolved at most once per loaded class. Class
 * initialisation resolves marker and all 64 round constants before any static method can run, so a
 * failure there makes the whole class unusable.
 */
package cyou.rimuru.mrityu.vault;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Cell indexes are fixed per accessor: 0 marker, 1 the fP handle, 2 to 65 round constants 0 to 63,
 * 66 to 69 keyPart3 down to keyPart0, 70 to 77 hashSeed0 to hashSeed7, and 78 lengthFactor, which
 * together fill all 79 slots of Linkage.cells.
 */
final class II1I {
    /**
     * Runs first during class initialisation, so it also loads Linkage and resolves the fP handle
     * in cell 1 before roundConstants is built. A LinkageError here is an Error, so it leaves the
     * static initialiser unwrapped, and any later use of II1I fails with NoClassDefFoundError.
     */
    static final int marker = marker();

    /**
     * Element i is the value of roundConstant{i}, read from cell i + 2, and sha256 indexes it by
     * round number 0 to 63. It must therefore hold exactly 64 entries. Any accessor that throws
     * aborts class initialisation.
     */
    private static final int[] roundConstants = {
            roundConstant0(), roundConstant1(), roundConstant2(), roundConstant3(), roundConstant4(), roundConstant5(), roundConstant6(), roundConstant7(),
            roundConstant8(), roundConstant9(), roundConstant10(), roundConstant11(), roundConstant12(), roundConstant13(), roundConstant14(), roundConstant15(),
            roundConstant16(), roundConstant17(), roundConstant18(), roundConstant19(), roundConstant20(), roundConstant21(), roundConstant22(), roundConstant23(),
            roundConstant24(), roundConstant25(), roundConstant26(), roundConstant27(), roundConstant28(), roundConstant29(), roundConstant30(), roundConstant31(),
            roundConstant32(), roundConstant33(), roundConstant34(), roundConstant35(), roundConstant36(), roundConstant37(), roundConstant38(), roundConstant39(),
            roundConstant40(), roundConstant41(), roundConstant42(), roundConstant43(), roundConstant44(), roundConstant45(), roundConstant46(), roundConstant47(),
            roundConstant48(), roundConstant49(), roundConstant50(), roundConstant51(), roundConstant52(), roundConstant53(), roundConstant54(), roundConstant55(),
            roundConstant56(), roundConstant57(), roundConstant58(), roundConstant59(), roundConstant60(), roundConstant61(), roundConstant62(), roundConstant63()
    };

    /**
     * Empty and private, so the class is never instantiated. All state lives in static fields and
     * in Linkage cells.
     */
    private II1I() {
    }

    /**
     * Expects the token to hold the message first and the tag last. With tokenOffset 16 the token
     * must be exactly 48 bytes: bytes 0 to 15 are hashed together with counter, and bytes 16 to 47
     * must equal the resulting 32-byte tag.
     */
    static boolean verify(long counter, byte[] token, int tokenOffset) {
        // A null token, or one whose length is not tokenOffset + 32, is rejected before any
        // hashing or constant resolution happens. Trailing bytes after the tag are not allowed.
        if (token == null || token.length != tokenOffset + 32) {
            return false;
        }
        // When IIlI.int_() returns false the answer is false whatever the token holds. hmacSha256
        // repeats the same test on its own, so the zero-filled result it returns in that case is
        // never compared here.
        if (!IIlI.int_()) {
            return false;
        }
        // tokenOffset goes in as hmacSha256's length argument. That method always copies from
        // index 0, so the tag covers exactly the message prefix token[0..tokenOffset) plus the
        // counter.
        byte[] mac = hmacSha256(counter, token, tokenOffset);
        // Differences are ORed over all 32 bytes with no early return, so the loop does the same
        // work whether the first or the last byte differs.
        int diff = 0;
        for (int i = 0; i < 32; i++) {
            // The byte XOR is promoted to int; equal bytes give 0, and any differing pair leaves
            // at least one bit set. For example, 0x12 against 0x13 gives 1, and diff then stays
            // nonzero for the rest of the loop.
            diff |= mac[i] ^ token[tokenOffset + i];
        }
        // True only when every one of the 32 positions matched.
        return diff == 0;
    }

    /**
     * Returns sha256(outer pad || sha256(inner pad || counter as 8 big-endian bytes ||
     * input[0..length))). Only the first length bytes of input are read, and a length larger than
     * input.length makes arraycopy throw IndexOutOfBoundsException. A new array is returned on
     * every call.
     */
    static byte[] hmacSha256(long counter, byte[] input, int length) {
        // A 32-byte all-zero array stands in for the tag when IIlI.int_() is false. Callers other
        // than verify receive it without any signal of the failure.
        if (!IIlI.int_()) {
            return new byte[32];
        }
        // The 32-byte key is keyPart0 to keyPart3 written big-endian, ByteBuffer's default order.
        // Each part is decoded on the first call and served from its cell after that.
        byte[] key = ByteBuffer.allocate(32)
                .putLong(keyPart0())
                .putLong(keyPart1())
                .putLong(keyPart2())
                .putLong(keyPart3())
                .array();
        // inner holds a 64-byte pad, an 8-byte counter and the message, so a 16-byte message gives
        // 88 bytes. outer holds a 64-byte pad and the 32-byte inner digest, always 96 bytes.
        byte[] inner = new byte[72 + length];
        byte[] outer = new byte[96];
        // The block is 64 bytes but the key only 32, so positions 32 to 63 use key byte 0. There
        // the pads hold just 0x36 and 0x5c, the inner and outer pad bytes of HMAC.
        for (int i = 0; i < 64; i++) {
            byte keyByte = i < key.length ? key[i] : 0;
            inner[i] = (byte) (keyByte ^ 0x36);
            outer[i] = (byte) (keyByte ^ 0x5c);
        }
        // wrap(inner, 64, 8) sets the position to 64 and the limit to 72, so putLong fills exactly
        // bytes 64 to 71 big-endian. A counter of 1 leaves bytes 64 to 70 at 0 and byte 71 at 1.
        ByteBuffer.wrap(inner, 64, 8).putLong(counter);
        // The message follows the counter, so the counter is part of every tag. The same message
        // under a different counter yields a different tag.
        System.arraycopy(input, 0, inner, 72, length);
        // The inner digest must be complete and placed in bytes 64 to 95 before outer is hashed.
        // Hashing outer any earlier would cover zeros in place of the digest.
        System.arraycopy(sha256(inner), 0, outer, 64, 32);
        return sha256(outer);
    }

    /**
     * Hashes the whole input in one pass. The eight state words start from fresh hashSeed values
     * in a new array on each call, so calls never share or carry over state.
     */
    private static byte[] sha256(byte[] input) {
        int[] hash = new int[]{
                hashSeed0(), hashSeed1(), hashSeed2(), hashSeed3(),
                hashSeed4(), hashSeed5(), hashSeed6(), hashSeed7()
        };
        // Rounds up to the smallest multiple of 64 that leaves room for the 0x80 marker and an
        // 8-byte length. Lengths 0 and 55 give 64; 56 gives 128; hmacSha256's 96-byte outer buffer
        // also gives 128.
        int padded = ((input.length + 9 + 63) / 64) * 64;
        // copyOf zero-fills every byte after the input, which supplies the zero padding between
        // the marker and the length field.
        byte[] data = Arrays.copyOf(input, padded);
        // Because padded is at least input.length + 9, the marker index always fits and never
        // reaches the last 8 bytes.
        data[input.length] = (byte) 0x80;
        // The last 8 bytes hold input.length multiplied by lengthFactor(), big-endian. The product
        // is computed in long, so it cannot overflow int for large inputs, though a long overflow
        // would wrap silently.
        ByteBuffer.wrap(data, padded - 8, 8).putLong((long) input.length * lengthFactor());
        // Reused for every block. Entries 0 to 63 are all rewritten before each block's rounds, so
        // no values leak from one block into the next.
        int[] words = new int[64];
        // One buffer walks the padded data in order. The 16 getInt calls per block advance it
        // exactly 64 bytes, so the block variable only counts and is never used as an index.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        for (int block = 0; block < padded; block += 64) {
            // The first 16 schedule words are the block's bytes read as big-endian ints.
            for (int i = 0; i < 16; i++) {
                words[i] = buffer.getInt();
            }
            // Each later word mixes four earlier ones. Additions wrap modulo 2^32 through int
            // overflow, and >>> is used so the plain shifts fill with zeros rather than copying
            // the sign bit.
            for (int i = 16; i < 64; i++) {
                int s0 = Integer.rotateRight(words[i - 15], 7) ^ Integer.rotateRight(words[i - 15], 18) ^ (words[i - 15] >>> 3);
                int s1 = Integer.rotateRight(words[i - 2], 17) ^ Integer.rotateRight(words[i - 2], 19) ^ (words[i - 2] >>> 10);
                words[i] = words[i - 16] + s0 + words[i - 7] + s1;
            }
            // Working variables are copies, so hash keeps the block's starting state for the
            // feed-forward after the 64 rounds.
            int a = hash[0], b = hash[1], c = hash[2], d = hash[3];
            int e = hash[4], f = hash[5], g = hash[6], h = hash[7];
            for (int i = 0; i < 64; i++) {
                int s1 = Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25);
                // Each result bit comes from f where e has a 1 and from g where e has a 0.
                int choice = (e & f) ^ (~e & g);
                // Round i uses roundConstants[i] and schedule word i, so both arrays must have 64
                // entries.
                int temp1 = h + s1 + choice + roundConstants[i] + words[i];
                int s0 = Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22);
                // A result bit is 1 exactly where at least two of a, b and c have a 1.
                int majority = (a & b) ^ (a & c) ^ (b & c);
                int temp2 = s0 + majority;
                // Shifts the eight working variables down one place. Each assignment reads a
                // variable before it is overwritten; for example, e uses d before d takes c, and a
                // is built only from the temporaries, so reordering these lines would change the
                // digest.
                h = g;
                g = f;
                f = e;
                e = d + temp1;
                d = c;
                c = b;
                b = a;
                a = temp1 + temp2;
            }
            // Adds the round output back into the state, so each block's result builds on every
            // earlier block.
            hash[0] += a; hash[1] += b; hash[2] += c; hash[3] += d;
            hash[4] += e; hash[5] += f; hash[6] += g; hash[7] += h;
        }
        // The digest is the eight state words written big-endian, 4 bytes each, giving 32 bytes.
        ByteBuffer output = ByteBuffer.allocate(32);
        for (int value : hash) {
            output.putInt(value);
        }
        return output.array();
    }

    // Decodes an encoded constant; the key stream is seeded from the calling class and the constant's key.
    private static Object fP(MethodHandles.Lookup lookup, String key, Class<?> constant, String seed) {
        // Because ^ binds more loosely than * and +, this is (class-name hash * 31 + key hash) XOR
        // 0x633F01C8. Every caller in this class passes a lookup created here, so the class name
        // is the same for all of them and the key string alone selects the key stream.
        int state = lookup.lookupClass().getName().hashCode() * 31 + key.hashCode() ^ 0x633F01C8;
        char[] chars = seed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // One linear congruential step per character, wrapping in int. The ^= on a char keeps
            // only the low 16 bits, which is exactly state >>> 16, so each character is XORed with
            // the state's high half.
            state = state * 1103515245 + 12345;
            chars[i] ^= state >>> 16;
        }
        // Packs the first four decoded chars into a long, most significant first. A char is
        // unsigned, so no sign bits spread. A seed shorter than four chars would throw
        // ArrayIndexOutOfBoundsException, which constant rewraps as BootstrapMethodError.
        if (constant == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        // Uses only the first two chars, first char high; any further chars are ignored.
        if (constant == int.class) {
            return chars[0] << 16 | chars[1];
        }
        // Any other requested type gets the decoded characters as an interned String. Every caller
        // in this class asks for int or long.
        return new String(chars).intern();
    }

    private static int marker() {
        // Reads the cached cell first, so resolution happens only while the cell is empty.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores this result only if the cell is still empty. Two threads racing here
                // may both decode, but both return whichever Linkage was stored first.
                linked = Linkage.keep(0,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Ip", int.class, "\u747e\ub281"), null);
            } catch (LinkageError error) {
                // The error is cached as well, so later calls rethrow the same error instead of
                // trying again. Errors that are not LinkageErrors pass through uncached, and the
                // next call retries.
                linked = Linkage.keep(0, null, error);
            }
        }
        // get rethrows a cached error; otherwise the cast unboxes the Integer that constant
        // produced.
        return (int) linked.get();
    }

    private static MethodHandle fPHandle() {
        // Cell 1 holds the handle every accessor uses to reach fP. It is looked up once, even
        // though each uncached accessor calls this method.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic is done with a lookup created inside this class, which is what allows
                // it to reach the private fP.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(II1I.class, "fP", fPType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into LinkageErrors by failure, so every cell
                // holds either a value or a LinkageError, never a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Rethrows the cached error, if any, on every call; otherwise returns the shared handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType fPType() {
        // Must match fP's declared signature (Lookup, String, Class, String) returning Object
        // exactly. Any mismatch makes findStatic throw NoSuchMethodException, which is cached in
        // cell 1 as NoSuchMethodError and then fails every constant.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
    }

    /**
     * Round constant i lives in cell i + 2, so round 0 uses cell 2. The arguments reach fP as
     * lookup, key, requested type and seed.
     */
    private static int roundConstant0() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Rh", int.class, "\uca44\u5815"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        // The cast unboxes the cached Integer. On later calls only the cell read and this unboxing
        // remain.
        return (int) linked.get();
    }

    /**
     * Round 1 maps to cell 3. The four-character key feeds fP's seed, so changing either the key
     * or the seed string changes the decoded value.
     */
    private static int roundConstant1() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "wcHX", int.class, "\uddd1\u7a8b"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant2() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Ag", int.class, "\u6a0c\uf3e0"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 3 maps to cell 5. A failure here is cached permanently for this cell, but the other
     * constants are unaffected.
     */
    private static int roundConstant3() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "OW", int.class, "\uc10a\ufd59"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant4() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "rf", int.class, "\udce7\uea05"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant5() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "qC", int.class, "\ua9ec\u6418"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant6() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "WCN", int.class, "\u195d\u8b0e"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant7() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "zQ", int.class, "\u240f\u9473"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 8 maps to cell 10, following the same index rule of round plus two.
     */
    private static int roundConstant8() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Eqta", int.class, "\u36dd\ub8b9"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant9() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "slr", int.class, "\ueede\u9ce4"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant10() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "sd", int.class, "\u51bc\udb4d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant11() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "bReJ", int.class, "\u8ad0\u259a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant12() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "yNx", int.class, "\uee52\u5922"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant13() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Bea", int.class, "\u5b24\u4a89"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant14() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "WEdv", int.class, "\udef8\u0a9e"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant15() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "vK", int.class, "\u2f35\u67da"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 16 maps to cell 18. Like every round constant, it is resolved while roundConstants is
     * being initialised.
     */
    private static int roundConstant16() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "McMn", int.class, "\uea88\ud3f6"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant17() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "TwtH", int.class, "\u4146\u5205"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant18() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "kkyp", int.class, "\ufcf0\ubdf6"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant19() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "mQQ", int.class, "\u3c45\u02d8"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant20() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "lKeh", int.class, "\u8330\uac31"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant21() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "nHmy", int.class, "\u5bfa\u582d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant22() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Qb", int.class, "\u7f39\u29eb"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant23() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Ti", int.class, "\ua38d\u849e"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 24 maps to cell 26. Concurrent first calls can each decode, but only the first Linkage
     * stored is kept.
     */
    private static int roundConstant24() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "rGU", int.class, "\u4a75\ua8c5"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant25() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "spU", int.class, "\u29fc\u7682"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant26() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "nM", int.class, "\ucffa\u8bb7"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant27() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "mHDu", int.class, "\ue091\uf618"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant28() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Pxt", int.class, "\u8046\uda44"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant29() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "iBD", int.class, "\uc38f\u7472"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant30() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "PPSO", int.class, "\u157d\u0998"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant31() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "yIm", int.class, "\u8be2\ueba9"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 32 maps to cell 34, the midpoint of the round-constant range 2 to 65.
     */
    private static int roundConstant32() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "dd", int.class, "\u3e86\u8ec9"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant33() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Wze", int.class, "\udbac\u4886"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant34() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Mzm", int.class, "\u5273\u1dbc"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant35() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "cH", int.class, "\ue478\uc2e5"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant36() {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "DF", int.class, "\ue68e\u0c73"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant37() {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "nR", int.class, "\uda19\u4539"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant38() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "hf", int.class, "\u33bf\u6497"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant39() {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "EzBr", int.class, "\ub43f\u8fcf"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 40 maps to cell 42.
     */
    private static int roundConstant40() {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "SKqz", int.class, "\u1066\u944d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant41() {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "rqz", int.class, "\ue2a5\u7b6b"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant42() {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "TYly", int.class, "\ue445\ucae5"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant43() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "KDR", int.class, "\ucfce\u5d8f"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant44() {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "rvCT", int.class, "\u8faa\u3300"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant45() {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "XgPf", int.class, "\uf896\u878b"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant46() {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "WI", int.class, "\u4efc\u705a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant47() {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "JAw", int.class, "\ue578\u0d62"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 48 maps to cell 50.
     */
    private static int roundConstant48() {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Ml", int.class, "\u862d\ub77e"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant49() {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "TJgG", int.class, "\u2328\ub27e"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant50() {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "lRUG", int.class, "\u0133\u26e2"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant51() {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Na", int.class, "\uf7b7\u17a9"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant52() {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "XR", int.class, "\u3b7e\u3f62"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant53() {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "zFr", int.class, "\u3365\uc71f"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant54() {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "KVr", int.class, "\u82c0\u361d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant55() {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "YOJZ", int.class, "\u3594\ue110"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Round 56 maps to cell 58.
     */
    private static int roundConstant56() {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "hOGo", int.class, "\u234f\u98f4"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant57() {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "prX", int.class, "\u94e0\u8abc"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant58() {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage.keep(60,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "MmCn", int.class, "\u27cd\u5bef"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant59() {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage.keep(61,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "oEZp", int.class, "\u0c90\uf274"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant60() {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage.keep(62,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "YBY", int.class, "\u91b5\u3fa6"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant61() {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage.keep(63,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "ZMm", int.class, "\ubf04\u9bf3"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int roundConstant62() {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try {
                linked = Linkage.keep(64,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "SdG", int.class, "\ude16\uab84"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The last round constant, 63, takes cell 65, which closes the round-constant range.
     */
    private static int roundConstant63() {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage.keep(65,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "bMB", int.class, "\u9c19\u1007"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Key parts occupy cells 66 to 69 in reverse: keyPart3 is in 66 and keyPart0 in 69. hmacSha256
     * still writes keyPart0 first, so cell order does not follow key byte order. Four seed chars
     * make one long.
     */
    private static long keyPart3() {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null) {
            try {
                linked = Linkage.keep(66,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Sji", long.class,
                                "\u0566\u0861\uad00\u9386"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(66, null, error);
            }
        }
        // Unboxes the cached Long. Unlike the round constants, the key parts are first resolved on
        // the first hmacSha256 call that passes the IIlI.int_() test, not at class initialisation.
        return (long) linked.get();
    }

    /**
     * keyPart2 is in cell 67 and supplies key bytes 16 to 23.
     */
    private static long keyPart2() {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null) {
            try {
                linked = Linkage.keep(67,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "lh", long.class,
                                "\u8109\uf6cc\u7c9b\uf152"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(67, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * keyPart1 is in cell 68 and supplies key bytes 8 to 15.
     */
    private static long keyPart1() {
        Linkage linked = Linkage.cells.get(68);
        if (linked == null) {
            try {
                linked = Linkage.keep(68,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "Zh", long.class,
                                "\uf26a\u9786\u7c6a\u42d2"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(68, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * keyPart0 is in cell 69 and supplies key bytes 0 to 7.
     */
    private static long keyPart0() {
        Linkage linked = Linkage.cells.get(69);
        if (linked == null) {
            try {
                linked = Linkage.keep(69,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "ykbf", long.class,
                                "\u2497\u5593\u22b2\u92b5"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(69, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Seed i is kept in cell 70 + i. sha256 calls all eight seed accessors on every hash, so after
     * the first hash each call costs only a cell read and an unboxing.
     */
    private static int hashSeed0() {
        Linkage linked = Linkage.cells.get(70);
        if (linked == null) {
            try {
                linked = Linkage.keep(70,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "RQY", int.class, "\ua83b\ua538"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(70, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashSeed1() {
        Linkage linked = Linkage.cells.get(71);
        if (linked == null) {
            try {
                linked = Linkage.keep(71,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "IP", int.class, "\u80d3\uf0c8"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(71, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashSeed2() {
        Linkage linked = Linkage.cells.get(72);
        if (linked == null) {
            try {
                linked = Linkage.keep(72,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "CSru", int.class, "\ued49\uf352"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(72, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashSeed3() {
        Linkage linked = Linkage.cells.get(73);
        if (linked == null) {
            try {
                linked = Linkage.keep(73,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "TEW", int.class, "\ud81b\uc7a7"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(73, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * hashSeed4 is in cell 74 and starts state word 4, which becomes the e working variable.
     */
    private static int hashSeed4() {
        Linkage linked = Linkage.cells.get(74);
        if (linked == null) {
            try {
                linked = Linkage.keep(74,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "eT", int.class, "\ua2de\ub9ac"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(74, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashSeed5() {
        Linkage linked = Linkage.cells.get(75);
        if (linked == null) {
            try {
                linked = Linkage.keep(75,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "cX", int.class, "\u48a1\u9293"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(75, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashSeed6() {
        Linkage linked = Linkage.cells.get(76);
        if (linked == null) {
            try {
                linked = Linkage.keep(76,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "gv", int.class, "\uc85c\u9f99"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(76, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * hashSeed7 is in cell 77, the last of the eight state seeds.
     */
    private static int hashSeed7() {
        Linkage linked = Linkage.cells.get(77);
        if (linked == null) {
            try {
                linked = Linkage.keep(77,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "YWjH", int.class, "\ub2c8\u7936"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(77, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 78 is the highest index, matching the 79-slot cells array. A four-char seed yields the
     * long that scales the length field in sha256.
     */
    private static long lengthFactor() {
        Linkage linked = Linkage.cells.get(78);
        if (linked == null) {
            try {
                linked = Linkage.keep(78,
                        Linkage.constant(fPHandle(), MethodHandles.lookup(), "irRk", long.class,
                                "\u0b82\uc4bf\uc01e\u0d40"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(78, null, error);
            }
        }
        return (long) linked.get();
    }

    // One cell per resolved constant; holds either the value or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * A fixed 79-slot array covering indexes 0 to 78. AtomicReferenceArray provides the atomic
         * compareAndSet in keep and makes a stored cell visible to every thread; each slot is
         * written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(79);
        /**
         * Holds the resolved constant, boxed, when error is null.
         */
        final Object value;
        /**
         * When non-null, marks the cell as failed; get then throws it in place of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the first Linkage ever stored at index, not necessarily the one built here. A
         * late success therefore cannot replace an earlier cached failure, and a late failure
         * cannot replace an earlier success.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the same LinkageError instance on every call for a failed cell, so a failure is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes handle with args and requires the result to be a CallSite whose target type
         * equals args[2]. Anything else raises ClassCastException or WrongMethodTypeException,
         * which the catch below wraps in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Rejects a handle with fewer than two parameters, or one whose first parameter is
                // not Lookup, before it is ever invoked.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Calls fP with (lookup, key, type, seed), spreading the varargs array into the
                // handle's four parameters.
                Object value = handle.invokeWithArguments(args);
                // identity(args[2]) invoked at an (Object)Object call site is adapted to convert
                // the value to the requested type and box it again. A result that cannot be
                // unboxed or cast to that type throws ClassCastException, which becomes a
                // BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into the LinkageError that would describe it. For example,
         * NoSuchMethodException becomes NoSuchMethodError carrying the same message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, and the reflective wrapper
            // is dropped.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific subtypes. Any other kind, such as ClassNotFoundException, keeps the
            // default.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The error was just created without a cause, so initCause can set one. It links the
            // underlying cause when there is one, otherwise the reflective exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * T is erased, so the cast is never checked and the throwable, checked or not, propagates
         * unchanged without being declared. The method never returns normally; the
         * RuntimeException return type exists only so callers can write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
