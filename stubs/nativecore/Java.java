// Stand-in for the native library "ObvaviaMobileFramework": how it calls into the Java side.
package nativecore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls the Java side's NI_* methods and constructors, which are often private or protected, by
 * reflection, as the native library does through JNI.
 */
public final class Java {
    private Java() {
    }

    /** Calls an instance method by name; the arguments pick among overloads. */
    public static Object call(Object target, String name, Object... args) {
        return invoke(find(target.getClass(), name, args), target, args);
    }

    public static Object callStatic(Class<?> type, String name, Object... args) {
        return invoke(find(type, name, args), null, args);
    }

    public static Object callStatic(String className, String name, Object... args) {
        return callStatic(load(className), name, args);
    }

    /** A new peer made with its no-argument constructor and bound to the handle. */
    public static <T> T newPeer(Class<T> type, long handle) {
        T peer = construct(type);
        call(peer, "NI_setNativePeer", handle);
        return peer;
    }

    public static <T> T construct(Class<T> type, Object... args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (fits(constructor.getParameterTypes(), args)) {
                try {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(args));
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no constructor of " + type.getName() + " fits");
    }

    public static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field by name, private ones too. */
    public static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Runs the work on the main thread: at once when already there, else posted. */
    public static void onMainThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper())
            work.run();
        else
            new Handler(Looper.getMainLooper()).post(work);
    }

    /** Runs the work on the main thread after the current work there is done. */
    public static void later(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /**
     * Takes the first declared method whose parameters accept the arguments, unlike JNI, which
     * looks a method up by its exact signature.
     */
    static Method find(Class<?> type, String name, Object... args) {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Method method : t.getDeclaredMethods()) {
                if (method.getName().equals(name) && fits(method.getParameterTypes(), args))
                    return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + type.getName());
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            method.setAccessible(true);
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length)
            return false;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !box(parameters[i]).isInstance(args[i]))
                return false;
            if (args[i] == null && parameters[i].isPrimitive())
                return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException)
            return (RuntimeException) cause;
        if (cause instanceof Error)
            throw (Error) cause;
        return new IllegalStateException(cause);
    }
}
