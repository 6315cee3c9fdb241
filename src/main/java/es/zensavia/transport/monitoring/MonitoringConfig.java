/*
 * Reads two values from classpath properties resources and joins them, with the second value
 * zero-padded to six characters, into a single identifier string. loadResource opens each
 * resource, loads it into a Properties object and closes the stream, returning an empty or partly
 * filled object when the resource is absent or unreadable. The remaining private helpers each own
 * one slot of the shared Cell.cells array, which caches a linked call site, a method handle or the
 * linkage error hit while linking it. Slot 1 holds the handle to bootstrap, which every other
 * slot's first call uses to build its call site.
 */
package es.zensavia.transport.monitoring;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;

public class MonitoringConfig {
    /**
     * Calls loadResource once for each property it reads, so the resource is opened and parsed
     * twice per call and no result is cached between calls.
     */
    public static String getIdentifier() {
            // getProperty with a default yields the default when the key is absent, so a missing
            // or empty resource still gives a first part instead of null.
            String key = loadResource(b$e.i("")).getProperty(b$e.i(""), b$e.i(""));
            // leftPad only adds zeros on the left up to length 6: "42" becomes "000042", while
            // "1234567" stays as it is because it is already longer than six.
            String value = StringUtils.leftPad(loadResource(b$e.i("")).getProperty(b$e.i(""), b$e.i("")), 6, '0');
            // The result is the first part, then a separator, then the padded second part, all
            // joined in one StringBuilder.
            return new StringBuilder().append(key).append(b$e.i("")).append(value).toString();
    }

    /**
     * Returns an empty Properties when the resource cannot be found, and swallows IOException from
     * loading or closing. Other throwables escape unchanged through rethrow.
     */
    private static Properties loadResource(String resourceName) {
        try {
            Properties properties = new Properties();
            try {
                InputStream inputStream = MonitoringConfig.class.getResourceAsStream(resourceName);
                Throwable primary = null;
                // getResourceAsStream gives null for a missing resource, and that case ends here
                // with an empty object and no load attempt.
                if (inputStream == null) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    return properties;
                }
                try {
                    try {
                        properties.load(inputStream);
                        inputStream.close();
                    }
                    catch (Throwable loadFailure) {
                        // rethrown as a plain Throwable so that a sneaky IOException still reaches the outer handler
                        primary = loadFailure;
                        throw loadFailure;
                    }
                }
                catch (Throwable thrown) {
                    // primary is set only when the inner block failed. A close failure on that
                    // path is attached to primary as suppressed, so the first error still leads.
                    if (inputStream != null) {
                        if (primary != null) {
                            try {
                                inputStream.close();
                            }
                            catch (Throwable closeFailure) {
                                primary.addSuppressed(closeFailure);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                    // Rethrowing keeps the original type: an IOException reaches the handler
                    // below, and anything else reaches the outer catch.
                    throw thrown;
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                return properties;
            }
            catch (IOException e) {
                return properties;
            }
        }
        catch (Throwable thrown) {
            // rethrow never returns normally. Its RuntimeException return type only lets this line
            // read as a throw, so the method needs no return after it.
            throw rethrow(thrown);
        }
    }

    /**
     * Bootstrap for the call sites below: decodes the encoded target description
     * and binds the matching static or virtual method.
     */
    private static Object bootstrap(Object lookup, Object key, Object type, Object encoded) {
        // attempted is set at the top of the first pass, so the outer loop runs at most once and
        // any caught Exception falls through to the BootstrapMethodError below.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle handle;
            try {
                attempted = true;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] keyWords = new int[4];
                boolean keyCastTried = false;
                char[] keyChars;
                // key may arrive as a char[] or a String. The cast to char[] is tried first, and a
                // ClassCastException sends the loop round again to take the String branch.
                while (true) {
                    if (keyCastTried) {
                        keyChars = ((String)key).toCharArray();
                        break;
                    }
                    try {
                        keyCastTried = true;
                        keyChars = (char[])key;
                    }
                    catch (Exception notChars) {
                        continue;
                    }
                    break;
                }
                // Each 32-bit key word packs two characters, with the higher index in the upper
                // half. For characters 0x0061 and 0x0062 at indexes 0 and 1, word 0 is 0x00620061.
                // Fewer than eight characters raises an index exception, and linking fails.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                boolean dataCastTried = false;
                char[] data;
                // encoded is read the same way as key. When it is a char[] the decoding below
                // writes into the caller's own array, while a String gives a fresh copy.
                while (true) {
                    if (dataCastTried) {
                        data = ((String)encoded).toCharArray();
                        break;
                    }
                    try {
                        dataCastTried = true;
                        data = (char[])encoded;
                    }
                    catch (Exception notChars) {
                        continue;
                    }
                    break;
                }
                // Each character is XORed in place with 16 bits taken from one of four running
                // state words.
                for (int position = 0; position < data.length; ++position) {
                    // the key stream is advanced once every eight characters
                    if (position % 8 == 0) {
                        // The 48 mixing rounds run at positions 0, 8, 16 and so on. The states are
                        // never reset, so every block's stream depends on all earlier blocks as
                        // well as on the key.
                        for (int round = 0; round <= 47; ++round) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Even positions use the upper 16 bits of state0 or state2, and odd positions
                    // use the lower 16 bits of state1 or state3, kept by the char cast.
                    switch (position % 8) {
                        case 0:
                            data[position] = (char)(state0 >> 16 ^ data[position]);
                            break;
                        case 1:
                            data[position] = (char)(state1 ^ data[position]);
                            break;
                        case 2:
                            data[position] = (char)(state2 >> 16 ^ data[position]);
                            break;
                        case 3:
                            data[position] = (char)(state3 ^ data[position]);
                            break;
                        case 4:
                            data[position] = (char)(state0 >> 16 ^ data[position]);
                            break;
                        case 5:
                            data[position] = (char)(state1 ^ data[position]);
                            break;
                        case 6:
                            data[position] = (char)(state2 >> 16 ^ data[position]);
                            break;
                        case 7:
                            data[position] = (char)(state3 ^ data[position]);
                            break;
                        default:
                            break;
                    }
                }
                // layout: kind, class name length, class name, method name length, method name, descriptor
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // The marker in data[0] chooses findStatic; any other value binds a virtual method
                // on the owner class.
                if (data[0] != '\u00b8') {
                    target = ((MethodHandles.Lookup)lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), MonitoringConfig.class.getClassLoader()));
                } else {
                    target = ((MethodHandles.Lookup)lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), MonitoringConfig.class.getClassLoader()));
                }
                // asType adapts the bound method to the type the call site asked for. An
                // incompatible type throws here and ends in BootstrapMethodError.
                handle = target.asType((MethodType)type);
            }
            catch (Exception e) {
                // Any Exception thrown while decoding, loading the class or looking up the method
                // lands here. Errors are not caught and leave the method directly.
                continue;
            }
            return new ConstantCallSite(handle);
        }
        // This error carries no cause, so the original exception is lost here.
        throw new BootstrapMethodError();
    }

    /**
     * The unchecked cast lets a checked throwable leave without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * On its first call this helper links the call site for slot 0 through bootstrapHandle and
     * stores it, or stores the LinkageError raised while doing so. Later calls reuse the stored
     * cell and do not link again.
     */
    private static String buildKey(Object properties, Object key, Object defaultValue) {
        Cell cell = Cell.cells.get(0);
        if (cell == null) {
            try {
                cell = Cell.keep(0, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType3(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact takes its expected type from the static types here: three Object
            // arguments and a String cast. These must match stringType3 exactly, or
            // WrongMethodTypeException is thrown.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(properties, key, defaultValue);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap, shared by every other slot. A lookup failure is
     * stored too, so every later caller gets the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Cell cell = Cell.cells.get(1);
        if (cell == null) {
            try {
                cell = Cell.keep(1, MethodHandles.lookup().findStatic(MonitoringConfig.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Checked reflective failures are turned into the matching LinkageError, so they
                // can be stored in a Cell and thrown without being declared.
                cell = Cell.keep(1, null, Cell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Must agree with bootstrap's signature: four Object parameters returning Object. Otherwise
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * Type of the call sites behind buildKey and buildValue: three Object arguments returning
     * String.
     */
    private static MethodType stringType3() {
        return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
    }

    /**
     * Works like buildKey but uses its own slot 2, so its call site is linked and cached
     * separately.
     */
    private static String buildValue(Object properties, Object key, Object defaultValue) {
        Cell cell = Cell.cells.get(2);
        if (cell == null) {
            try {
                cell = Cell.keep(2, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType3(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(properties, key, defaultValue);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Slot 3, a one-argument site returning String. The String cast is part of the exact type
     * checked by invokeExact.
     */
    private static String finish(Object builder) {
        Cell cell = Cell.cells.get(3);
        if (cell == null) {
            try {
                cell = Cell.keep(3, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType1(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(builder);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * One Object argument returning String, as used by finish.
     */
    private static MethodType stringType1() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 4, with two Object arguments returning StringBuilder. appendPart2 and appendPart3 share
     * this type but each keeps its own slot and call site.
     */
    private static StringBuilder appendPart(Object builder, Object part) {
        Cell cell = Cell.cells.get(4);
        if (cell == null) {
            try {
                cell = Cell.keep(4, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType2(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(4, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Two Object arguments returning StringBuilder, as used by the three appendPart helpers.
     */
    private static MethodType builderType2() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder appendPart2(Object builder, Object part) {
        Cell cell = Cell.cells.get(5);
        if (cell == null) {
            try {
                cell = Cell.keep(5, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType2(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(5, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    private static StringBuilder appendPart3(Object builder, Object part) {
        Cell cell = Cell.cells.get(6);
        if (cell == null) {
            try {
                cell = Cell.keep(6, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType2(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(6, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(builder, part);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Slot 7, with two Object arguments returning an InputStream. The cast on the result fixes the
     * return type in the exact-type check.
     */
    private static InputStream openStream(Object owner, Object name) {
        Cell cell = Cell.cells.get(7);
        if (cell == null) {
            try {
                cell = Cell.keep(7, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(7, null, linkageError);
            }
        }
        try {
            return (InputStream)((CallSite)cell.get()).getTarget().invokeExact(owner, name);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }

    /**
     * Slot 8. The call below is used as a statement, so invokeExact expects a void return,
     * matching voidType1.
     */
    private static void closeStream(Object stream) {
        Cell cell = Cell.cells.get(8);
        if (cell == null) {
            try {
                cell = Cell.keep(8, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(8, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    private static MethodType voidType1() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Slot 9, with two Object arguments and no result, matching voidType2.
     */
    private static void loadProperties(Object properties, Object stream) {
        Cell cell = Cell.cells.get(9);
        if (cell == null) {
            try {
                cell = Cell.keep(9, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(properties, stream);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    private static MethodType voidType2() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    /**
     * Same type as closeStream, linked separately in slot 10.
     */
    private static void closeStream2(Object stream) {
        Cell cell = Cell.cells.get(10);
        if (cell == null) {
            try {
                cell = Cell.keep(10, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(10, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Same type as closeStream, linked separately in slot 11.
     */
    private static void closeStream3(Object stream) {
        Cell cell = Cell.cells.get(11);
        if (cell == null) {
            try {
                cell = Cell.keep(11, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(11, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Slot 12, with the same two-argument void type as loadProperties.
     */
    private static void addSuppressed(Object primary, Object suppressed) {
        Cell cell = Cell.cells.get(12);
        if (cell == null) {
            try {
                cell = Cell.keep(12, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType2(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(12, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(primary, suppressed);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Slot 13, with the same one-argument void type.
     */
    private static void closeStream4(Object stream) {
        Cell cell = Cell.cells.get(13);
        if (cell == null) {
            try {
                cell = Cell.keep(13, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(13, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Slot 14, the last index of the 15-slot array. A new helper would need the array to grow.
     */
    private static void closeStream5(Object stream) {
        Cell cell = Cell.cells.get(14);
        if (cell == null) {
            try {
                cell = Cell.keep(14, Cell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType1(), ""), null);
            }
            catch (LinkageError linkageError) {
                cell = Cell.keep(14, null, linkageError);
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(stream);
        }
        catch (Throwable throwable) {
            throw Cell.pass(throwable);
        }
    }

    /**
     * Lazily linked call site or handle, or the linkage error raised while linking it.
     */
    private static final class Cell {
        /**
         * Exactly one of value and error is meaningful: a failed link stores a null value together
         * with its error.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slot indexes are fixed per helper, 0 to 14, and slot 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<Cell> cells = new AtomicReferenceArray<>(15);

        Cell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. A thread that loses the race
         * gets the winner's cell from the re-read, so every caller sees the same result.
         */
        static Cell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Cell(value, error));
            return cells.get(slot);
        }

        /**
         * A stored linkage error is thrown again on every use instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are the lookup, the name, the requested type and the encoded data. The result
         * must be a CallSite whose target has exactly the requested type.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. Comparing it with the target's type
                // catches a bootstrap that returned a site of a different shape.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through unwrapped, while checked and runtime exceptions are wrapped
                // in BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap that produces a plain value instead of a call site. It requires at
         * least two parameters, the first of type Lookup.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] converts the
                // returned object to that class, or fails with an exception wrapped below.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the error type follows the
         * exception type: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow. The helpers write throw pass(...),
         * so the compiler treats their catch blocks as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
