/*
 * Checks at run time that the jar this code was loaded from still matches a recorded 64-character
 * hex value, and throws IllegalStateException when it cannot confirm that. do_ finds the jar
 * through jarPath, keeps the entries isHashed accepts, sorts them by name and writes each as name,
 * zero byte, four-byte big-endian length and contents into one buffer. Before writing, this
 * class's own entry goes through patchBytes, which swaps the recorded value in its constant pool
 * for the placeholder. The buffer is passed to II1l.do__86 and the result, hex-encoded by toHex,
 * is compared with EXPECTED_HASH. The strings and the buffer size the checks use come from
 * constant$N methods, each of which builds its value once through a bootstrap method handle and
 * caches it, or the LinkageError raised, in a shared Linkage.cells slot.
 */
package cyou.rimuru.mrityu.vault;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Verifies that the plugin jar still matches the hash recorded in this class.
 */
final class III1 {

    /** The expected hash of the canonical jar contents. */
    private static final String EXPECTED_HASH = "";

    /**
     * HEX is filled during class initialization from constant$0. toHex indexes it with values 0 to
     * 15, so it needs at least 16 characters. If the constant cannot be built, the LinkageError
     * escapes the static initializer and the class cannot be used afterwards.
     */
    private static final char[] HEX = constant$0().toCharArray();

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private III1() {
    }

    /**
     * Hashes the plugin jar in a canonical form and compares the result
     * with {@link #EXPECTED_HASH}.
     *
     * @throws IllegalStateException whenever the plugin cannot be proven
     *         intact.
     */
    static void do_() {
        // jar is assigned only inside the try; the catch always throws, so the code after it sees
        // a resolved path.
        Path jar;
        try {
            // The code source location of II11 names the jar or directory holding the code. A null
            // code source, a malformed URL or an unsupported scheme makes this throw.
            jar = jarPath(cyou.rimuru.mrityu.tamper.II11.class.getProtectionDomain()
                    .getCodeSource().getLocation());
        } catch (Throwable x) {
            // Any failure here, including a NullPointerException from a missing code source,
            // becomes an IllegalStateException, so callers deal with one exception type.
            throw new IllegalStateException(constant$1(), x);
        }
        // loaded from a class directory rather than a jar: nothing to verify
        if (Files.isDirectory(jar)) {
            // No archive to open, so the check ends without hashing.
            return;
        }
        // The placeholder is constant$2 repeated 64 times. It has the same length as a
        // 64-character hex value when constant$2 is one character.
        String placeholder = constant$2().repeat(64);
        // Hashing runs only for a 64-character recorded value that differs from the placeholder.
        // Any other value skips to the final throw, so a value that was never recorded fails the
        // check rather than passing it.
        if (EXPECTED_HASH.length() == 64
                && !EXPECTED_HASH.equals(placeholder)) {
            // self is this class's entry name: the binary name with dots turned into slashes, plus
            // the constant$3 suffix. Cutting after its second-to-last slash gives appRoot. When
            // the suffix holds no slash, cyou/rimuru/mrityu/vault/III1 yields cyou/rimuru/mrityu/.
            String self = III1.class.getName().replace('.', '/') + constant$3();
            // the package two levels above this class file
            String appRoot = self.substring(0, self.lastIndexOf('/', self.lastIndexOf('/') - 1) + 1);

            // constant$4 is only the starting capacity. The buffer grows as records are added, so
            // this value affects reallocation and not the bytes produced.
            ByteArrayOutputStream canon = new ByteArrayOutputStream(constant$4());
            // try-with-resources closes the ZipFile even when reading or patching throws.
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                List<ZipEntry> entries = new ArrayList<>();
                // Directory entries hold no data and are left out. isHashed decides for all
                // remaining names.
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (!entry.isDirectory() && isHashed(entry.getName(), appRoot)) {
                        entries.add(entry);
                    }
                }
                // Sorting by name makes the stream independent of the order in which entries are
                // stored in the archive, so repacking the same files gives the same bytes.
                entries.sort(Comparator.comparing(ZipEntry::getName));
                for (ZipEntry entry : entries) {
                    byte[] data;
                    // readAllBytes loads the whole entry into memory. Each stream is closed before
                    // the next entry is opened.
                    try (InputStream in = zip.getInputStream(entry)) {
                        data = in.readAllBytes();
                    }
                    // Only the entry whose name equals self is patched. Without this, the recorded
                    // value, which is part of this class's own bytes, would change the very result
                    // it is compared with.
                    if (entry.getName().equals(self)) {
                        // put back the placeholder that the recorded hash replaced
                        data = patchBytes(data, placeholder);
                    }
                    // Each record is name bytes, a zero separator, the data length and the data.
                    // The length prefix fixes where each entry ends, so bytes cannot move from one
                    // entry to the next without changing the stream.
                    canon.write(entry.getName().getBytes(StandardCharsets.UTF_8));
                    canon.write(0);
                    // ByteArrayOutputStream.write(int) keeps only the low eight bits. The four
                    // writes therefore give the length big-endian: 300 (0x12C) is written as 00 00
                    // 01 2C.
                    int len = data.length;
                    canon.write(len >>> 24); canon.write(len >>> 16);
                    canon.write(len >>> 8);  canon.write(len);
                    canon.write(data);
                }
            } catch (IllegalStateException ex) {
                // Rethrown unchanged, so the messages from patchBytes are not wrapped by the
                // general handler below.
                throw ex;
            } catch (Throwable x) {
                // I/O errors, a corrupt archive and any other throwable while reading become an
                // IllegalStateException that carries the cause.
                throw new IllegalStateException(constant$5(), x);
            }
            // The canonical bytes go to II1l.do__86, and the returned bytes are hex-encoded with
            // HEX. equals is case-sensitive, so the table and the recorded value must use the same
            // letter case.
            if (!toHex(II1l.do__86(canon.toByteArray()))
                    .equals(EXPECTED_HASH)) {
                throw new IllegalStateException(constant$6());
            }
            // Match: the jar passes.
            return;
        }
        // Reached when the recorded value is not a usable 64-character string.
        throw new IllegalStateException(constant$7());
    }

    /**
     * Resolves the code source location to the path of the jar file,
     * unwrapping nested jar URLs.
     */
    private static Path jarPath(URL location) throws Exception {
        // The string form is used so prefixed or nested URLs can be taken apart with index
        // searches.
        String url = location.toString();
        // First form: the URL starts with constant$8. The outer path ends at the last constant$9
        // if found past index 0, otherwise at the first constant$10 past index 0, otherwise at the
        // end of the string. A prefix as long as constant$11 is dropped from the front.
        if (url.startsWith(constant$8())) {
            int last = url.lastIndexOf(constant$9());
            int first = url.indexOf(constant$10());
            String rest = url.substring(constant$11().length(),
                    last > 0 ? last : first > 0 ? first : url.length());
            // The path URI is rebuilt from constant$15, then constant$13 or constant$14 depending
            // on whether the remainder starts with constant$12, then the remainder itself.
            return Path.of(URI.create(constant$15()
                    + (rest.startsWith(constant$12()) ? constant$13() : constant$14()) + rest));
        }
        // Second form: after a constant$16 prefix, the text from index 4 up to the first
        // constant$17 is parsed as its own URI. The end > 4 test ensures that text has at least
        // one character.
        if (url.startsWith(constant$16())) {
            int end = url.indexOf(constant$17());
            if (end > 4) {
                URI inner = URI.create(url.substring(4, end));
                // The inner URI is used only when its scheme equals constant$18, ignoring case.
                // Otherwise control falls through to the plain conversion below.
                if (constant$18().equalsIgnoreCase(inner.getScheme())) {
                    return Path.of(inner);
                }
            }
        }
        // Default: the location itself converted to a URI. Path.of throws for a scheme that has no
        // installed file system provider, which do_ reports as IllegalStateException.
        return Path.of(location.toURI());
    }

    /**
     * Whether a jar entry takes part in the hash. Entries under certain
     * top-level and second-level packages are skipped, as are entries in
     * sibling packages of {@code appRoot}.
     */
    private static boolean isHashed(String name, String appRoot) {
        // a is the first slash, so root is the top-level segment, or constant$19 for a name with
        // no slash.
        int a = name.indexOf('/');
        String root = a < 0 ? constant$19() : name.substring(0, a);
        // b is the second slash. sub is the second segment only when there is one and root is not
        // constant$20; otherwise sub is constant$21.
        int b = a < 0 ? -1 : name.indexOf('/', a + 1);
        String sub = b >= 0 && !root.equals(constant$20()) ? name.substring(a + 1, b) : constant$21();
        // Names whose root equals constant$22 or constant$23, or whose sub equals constant$24 or
        // constant$25, are never hashed.
        if (!root.equals(constant$22()) && !root.equals(constant$23())
                && !sub.equals(constant$24()) && !sub.equals(constant$25())) {
            // up is appRoot with its last segment removed. Searching from length - 2 skips
            // appRoot's trailing slash, so cyou/rimuru/mrityu/ gives cyou/rimuru/.
            String up = appRoot.substring(0, appRoot.lastIndexOf('/', appRoot.length() - 2) + 1);
            // With that up, an entry is hashed if it lies outside up, inside appRoot, or directly
            // in up with no further slash. So cyou/rimuru/mrityu/a/B and cyou/rimuru/C are hashed,
            // while cyou/rimuru/other/D is not.
            return !name.startsWith(up) || name.startsWith(appRoot) || name.indexOf('/', up.length()) < 0;
        }
        return false;
    }

    /**
     * Replaces the class-file UTF-8 constant holding {@link #EXPECTED_HASH}
     * with one holding {@code placeholder}. Exactly one occurrence is
     * required.
     */
    private static byte[] patchBytes(byte[] classBytes, String placeholder) {
        // needle and replacement are full constant pool entries, tag and length included. A longer
        // string that merely contains the same characters does not match, because its length bytes
        // differ.
        byte[] needle = encodeString(EXPECTED_HASH);
        byte[] replacement = encodeString(placeholder);
        int hit = -1;
        // Every offset is tested, overlapping ones included, so a second copy anywhere in the
        // class bytes is found.
        for (int i = 0; i + needle.length <= classBytes.length; i++) {
            if (matchesAt(classBytes, i, needle)) {
                // A second hit makes the position to patch ambiguous, so the check fails.
                if (hit >= 0) {
                    throw new IllegalStateException(constant$26());
                }
                hit = i;
            }
        }
        // No hit means the class bytes do not hold the recorded value as a constant.
        if (hit < 0) {
            throw new IllegalStateException(constant$27());
        }
        // The caller's array is left unchanged; only the copy is patched.
        byte[] out = classBytes.clone();
        // The replacement overwrites exactly its own length from the hit. With a 64-character
        // placeholder and a 64-character recorded value, both entries are 67 bytes, so the class
        // size is unchanged.
        System.arraycopy(replacement, 0, out, hit, replacement.length);
        return out;
    }

    /**
     * Builds the class-file CONSTANT_Utf8 form of text: tag 1, a two-byte big-endian length, then
     * the bytes. A 64-character string gives 67 bytes starting 01 00 40. getBytes turns non-ASCII
     * characters into '?', and lengths above 65535 keep only their low 16 bits.
     */
    private static byte[] encodeString(String text) {
        byte[] utf = text.getBytes(StandardCharsets.US_ASCII);
        byte[] entry = new byte[utf.length + 3];
        entry[0] = 1; // CONSTANT_Utf8
        entry[1] = (byte) (utf.length >>> 8);
        entry[2] = (byte) utf.length;
        System.arraycopy(utf, 0, entry, 3, utf.length);
        return entry;
    }

    /**
     * Precondition: at + needle.length <= haystack.length, which the loop in patchBytes keeps. The
     * method returns at the first differing byte.
     */
    private static boolean matchesAt(byte[] haystack, int at, byte[] needle) {
        for (int i = 0; i < needle.length; i++) {
            if (haystack[at + i] != needle[i]) {
                return false;
            }
        }
        return true;
    }

    /** Hex encoder using the {@link #HEX} table. */
    private static String toHex(byte[] bytes) {
        // Two output characters per input byte, high nibble first; an empty array gives an empty
        // string.
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // bytes[i] is sign-extended to int before the shift, but the mask keeps only the high
            // nibble. For 0xA7 (-89), the shift gives 0x0FFFFFFA and the mask gives 10, so the
            // pair is HEX[10] then HEX[7].
            out[i * 2] = HEX[(bytes[i] >>> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** Decodes an XOR-keystream encoded constant. */
    private static Object Rt(MethodHandles.Lookup lk, String n, Class<?> t, String p) {
        // The parameter list matches bootstrapType. + binds tighter than ^, so the seed is the
        // lookup class name's hash times 31 plus the name's hash, XORed with the fixed mask. The
        // same class and name always start from the same seed.
        int k = lk.lookupClass().getName().hashCode() * 31 + n.hashCode() ^ 0x542ac9bf;
        char[] d = p.toCharArray();
        for (int i = 0; i < d.length; i++) {
            // A linear congruential step per character. The character is then XORed with bits 16
            // to 31 of the new state.
            k = k * 1103515245 + 12345;
            d[i] ^= (char)(k >>> 16);
        }
        // For long, the first four characters are packed big-endian, 16 bits each. char is
        // unsigned, so nothing is sign-extended. p needs at least four characters here, or two for
        // int; fewer cause an ArrayIndexOutOfBoundsException.
        if (t == long.class) return ((long)d[0] << 48) | ((long)d[1] << 32) | ((long)d[2] << 16) | d[3];
        if (t == int.class) return (d[0] << 16) | d[1];
        // Any other requested type gets the whole resulting text as an interned String.
        return new String(d).intern();
    }
    /**
     * On first call this fills slot 0 of Linkage.cells; later calls read the cached cell without
     * calling the bootstrap again. A LinkageError is cached as well, so every later call rethrows
     * the same error instance.
     */
    private static String constant$0() {
        // A null slot means the value is not built yet. Two threads may both build it, but keep
        // retains whichever was stored first.
        Linkage __m = Linkage.cells.get(0);
        if (__m == null)
            try {
                __m = Linkage.keep(0,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(0, null, __e);
            }
        // get rethrows a cached error or returns the value, which is then cast to this method's
        // return type.
        return ((String) (__m.get()));
    }
    /**
     * Slot 1 holds the bootstrap handle shared by all constant$N methods. For that reason
     * constant$1 onward use slot N + 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage __m = Linkage.cells.get(1);
        if (__m == null)
            try {
                __m = Linkage.keep(1,
                                    MethodHandles.lookup().findStatic(III1.class,
                                                                      "",
                                                                      bootstrapType()),
                                    null);
            } catch (ReflectiveOperationException __e) {
                // A ReflectiveOperationException from findStatic is turned into the matching
                // LinkageError by failure. It can then be cached and rethrown like any other
                // linkage failure.
                __m = Linkage.keep(1, null, Linkage.failure(__e));
            } catch (LinkageError __e) {
                __m = Linkage.keep(1, null, __e);
            }
        return ((MethodHandle) (__m.get()));
    }
    /**
     * Describes a static method taking a Lookup, a String name, a Class type and a String, and
     * returning Object. A new MethodType is built on every call.
     */
    private static MethodType bootstrapType() {
        Class<?>[] __p = new Class<?>[4];
        __p[0] = MethodHandles.Lookup.class;
        __p[1] = String.class;
        __p[2] = Class.class;
        __p[3] = String.class;
        return MethodType.methodType(Object.class, __p);
    }
    /**
     * constant$1 to constant$27 follow the constant$0 pattern, each reading and filling slot N + 1
     * with a value of its own return type.
     */
    private static String constant$1() {
        Linkage __m = Linkage.cells.get(2);
        if (__m == null)
            try {
                __m = Linkage.keep(2,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(2, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$2() {
        Linkage __m = Linkage.cells.get(3);
        if (__m == null)
            try {
                __m = Linkage.keep(3,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(3, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$3() {
        Linkage __m = Linkage.cells.get(4);
        if (__m == null)
            try {
                __m = Linkage.keep(4,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(4, null, __e);
            }
        return ((String) (__m.get()));
    }
    /**
     * Only this method asks for int.class. Linkage.constant converts the bootstrap result to int
     * and stores it boxed; the cast here unboxes it.
     */
    private static int constant$4() {
        Linkage __m = Linkage.cells.get(5);
        if (__m == null)
            try {
                __m = Linkage.keep(5,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      int.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(5, null, __e);
            }
        return ((int) (__m.get()));
    }
    /**
     * Supplies the message used when reading the archive fails.
     */
    private static String constant$5() {
        Linkage __m = Linkage.cells.get(6);
        if (__m == null)
            try {
                __m = Linkage.keep(6,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(6, null, __e);
            }
        return ((String) (__m.get()));
    }
    /**
     * Supplies the message used when the computed result differs from EXPECTED_HASH.
     */
    private static String constant$6() {
        Linkage __m = Linkage.cells.get(7);
        if (__m == null)
            try {
                __m = Linkage.keep(7,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(7, null, __e);
            }
        return ((String) (__m.get()));
    }
    /**
     * Supplies the message used when no usable recorded value is present.
     */
    private static String constant$7() {
        Linkage __m = Linkage.cells.get(8);
        if (__m == null)
            try {
                __m = Linkage.keep(8,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(8, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$8() {
        Linkage __m = Linkage.cells.get(9);
        if (__m == null)
            try {
                __m = Linkage.keep(9,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(9, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$9() {
        Linkage __m = Linkage.cells.get(10);
        if (__m == null)
            try {
                __m = Linkage.keep(10,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(10, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$10() {
        Linkage __m = Linkage.cells.get(11);
        if (__m == null)
            try {
                __m = Linkage.keep(11,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(11, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$11() {
        Linkage __m = Linkage.cells.get(12);
        if (__m == null)
            try {
                __m = Linkage.keep(12,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(12, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$12() {
        Linkage __m = Linkage.cells.get(13);
        if (__m == null)
            try {
                __m = Linkage.keep(13,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(13, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$13() {
        Linkage __m = Linkage.cells.get(14);
        if (__m == null)
            try {
                __m = Linkage.keep(14,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(14, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$14() {
        Linkage __m = Linkage.cells.get(15);
        if (__m == null)
            try {
                __m = Linkage.keep(15,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(15, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$15() {
        Linkage __m = Linkage.cells.get(16);
        if (__m == null)
            try {
                __m = Linkage.keep(16,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(16, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$16() {
        Linkage __m = Linkage.cells.get(17);
        if (__m == null)
            try {
                __m = Linkage.keep(17,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(17, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$17() {
        Linkage __m = Linkage.cells.get(18);
        if (__m == null)
            try {
                __m = Linkage.keep(18,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(18, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$18() {
        Linkage __m = Linkage.cells.get(19);
        if (__m == null)
            try {
                __m = Linkage.keep(19,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(19, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$19() {
        Linkage __m = Linkage.cells.get(20);
        if (__m == null)
            try {
                __m = Linkage.keep(20,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(20, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$20() {
        Linkage __m = Linkage.cells.get(21);
        if (__m == null)
            try {
                __m = Linkage.keep(21,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(21, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$21() {
        Linkage __m = Linkage.cells.get(22);
        if (__m == null)
            try {
                __m = Linkage.keep(22,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(22, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$22() {
        Linkage __m = Linkage.cells.get(23);
        if (__m == null)
            try {
                __m = Linkage.keep(23,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(23, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$23() {
        Linkage __m = Linkage.cells.get(24);
        if (__m == null)
            try {
                __m = Linkage.keep(24,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(24, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$24() {
        Linkage __m = Linkage.cells.get(25);
        if (__m == null)
            try {
                __m = Linkage.keep(25,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(25, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$25() {
        Linkage __m = Linkage.cells.get(26);
        if (__m == null)
            try {
                __m = Linkage.keep(26,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(26, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$26() {
        Linkage __m = Linkage.cells.get(27);
        if (__m == null)
            try {
                __m = Linkage.keep(27,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(27, null, __e);
            }
        return ((String) (__m.get()));
    }
    private static String constant$27() {
        Linkage __m = Linkage.cells.get(28);
        if (__m == null)
            try {
                __m = Linkage.keep(28,
                                    Linkage.constant(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      String.class,
                                                      ""),
                                    null);
            } catch (LinkageError __e) {
                __m = Linkage.keep(28, null, __e);
            }
        return ((String) (__m.get()));
    }

    /**
     * Holds, per slot, one lazily built constant or handle, or the LinkageError that building it
     * raised.
     */
    private static final class Linkage {
        /**
         * 29 slots: 0 for constant$0, 1 for the bootstrap handle, and 2 to 28 for constant$1 to
         * constant$27.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(29);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet from null makes the first stored cell permanent. A caller that loses the
         * race gets back the winner's cell, so all threads see one value per slot.
         */
        static Linkage keep(int handle, Object value, LinkageError error) {
            cells.compareAndSet(handle, null, new Linkage(value, error));
            return cells.get(handle);
        }
        /**
         * A cell stored with an error has a null value, so the error is checked first and thrown
         * on every call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object opaque = bootstrap.invokeWithArguments(arguments);
                if (!(opaque instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) opaque).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return opaque;
            } catch (Error x) {
                throw x;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then
         * invokes it with all arguments. The result passes through identity for the class in
         * arguments[2], which casts it, or unboxes it for int.class. Errors pass through
         * unchanged; other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error x) {
                throw x;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps the exception to its LinkageError counterpart: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and others to IncompatibleClassChangeError. A cause that is already a
         * LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException seed) {
            if (seed.getCause() instanceof LinkageError) return (LinkageError) seed.getCause();
            LinkageError failure = new IncompatibleClassChangeError(seed.getMessage());
            if (seed instanceof IllegalAccessException) failure = new IllegalAccessError(seed.getMessage());
            if (seed instanceof NoSuchMethodException) failure = new NoSuchMethodError(seed.getMessage());
            if (seed instanceof NoSuchFieldException) failure = new NoSuchFieldError(seed.getMessage());
            // The new error's cause is seed's own cause when present, otherwise seed itself, so
            // the original reflective detail stays reachable.
            failure.initCause(seed.getCause() == null ? seed : seed.getCause());
            return failure;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
