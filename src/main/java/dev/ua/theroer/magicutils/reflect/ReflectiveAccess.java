/*
 * Finds classes and methods by name and calls them reflectively, turning each failure into an
 * empty Optional so callers can probe for optional dependencies with Optional chaining. A typical
 * path is loadClass or loadFirstAvailable to find a type, publicMethod or firstMethod to pick a
 * method, invoke to call it and cast to narrow the result. When a call is refused for access,
 * invoke falls back to publicVariant, which searches supertypes for a public declaration of the
 * same method. The class holds no state.
 */
package dev.ua.theroer.magicutils.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Reflection over optional classes of other mods. Every member gives an empty Optional instead of
 * throwing.
 */
public final class ReflectiveAccess {
    private ReflectiveAccess() {
    }

    /**
     * Tries the thread's context class loader, then this library's own.
     */
    public static Optional<Class<?>> loadClass(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // The context class loader can be null on some threads, and the loop skips it in that
        // case.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        for (ClassLoader loader : new ClassLoader[]{context, ReflectiveAccess.class.getClassLoader()}) {
            if (loader == null) {
                continue;
            }
            try {
                // Passing true runs the static initializer, so an initializer failure is caught
                // like a missing class and the next loader is tried.
                return Optional.of(Class.forName(name, true, loader));
            } catch (Throwable ignored) {
                // Missing or not linkable through this loader.
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first name that loads, in argument order: ("a.New", "a.Old") gives Old only when
     * New cannot be loaded. Null entries are skipped because loadClass returns empty for them.
     */
    public static Optional<Class<?>> loadFirstAvailable(String... names) {
        if (names != null) {
            for (String name : names) {
                Optional<Class<?>> loaded = loadClass(name);
                if (loaded.isPresent()) {
                    return loaded;
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<Method> publicMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        if (type == null || name == null) {
            return Optional.empty();
        }
        try {
            // getMethod sees only public methods, inherited ones included, and a null
            // parameterTypes array matches a method with no parameters.
            return Optional.of(type.getMethod(name, parameterTypes));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    public static Optional<Method> firstMethod(Class<?> type, Predicate<Method> filter) {
        if (type == null || filter == null) {
            return Optional.empty();
        }
        try {
            // getMethods returns methods in no particular order, so a filter that matches several
            // methods gives no fixed choice.
            for (Method method : type.getMethods()) {
                if (filter.test(method)) {
                    return Optional.of(method);
                }
            }
        } catch (Throwable ignored) {
            // A class whose methods cannot be listed has none to offer.
        }
        return Optional.empty();
    }

    /**
     * A null target is a static call. A method of a non-public class is retried through the same
     * method of a public supertype.
     */
    public static Optional<Object> invoke(Method method, Object target, Object... args) {
        if (method == null) {
            return Optional.empty();
        }
        try {
            // A void method and a null return both give empty, so an empty result alone does not
            // show that the call failed.
            return Optional.ofNullable(method.invoke(target, args));
        } catch (IllegalAccessException denied) {
            // This arises, for example, when a public method is declared on a non-public class.
            // The same signature found on a public supertype can still be called.
            Method accessible = publicVariant(method);
            if (accessible != null) {
                try {
                    return Optional.ofNullable(accessible.invoke(target, args));
                } catch (Throwable ignored) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        } catch (Throwable ignored) {
            // Exceptions thrown by the called method arrive wrapped in InvocationTargetException
            // and also end here as empty.
            return Optional.empty();
        }
    }

    public static <T> Optional<T> cast(Object value, Class<T> type) {
        // A null value is never an instance, so cast(null, X) is empty.
        return type != null && type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    /**
     * Breadth-first search from the declaring class through superclasses and interfaces, returning
     * the method with the same name and parameter types from the first public type that has it. An
     * interface reachable by several paths can be visited more than once.
     */
    private static Method publicVariant(Method method) {
        Deque<Class<?>> types = new ArrayDeque<>();
        types.add(method.getDeclaringClass());
        while (!types.isEmpty()) {
            Class<?> type = types.poll();
            if (Modifier.isPublic(type.getModifiers())) {
                try {
                    return type.getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException ignored) {
                    // Not declared here; keep looking.
                }
            }
            if (type.getSuperclass() != null) {
                types.add(type.getSuperclass());
            }
            types.addAll(java.util.List.of(type.getInterfaces()));
        }
        // When no public type declares it, the original method is returned only if it could be
        // made accessible, and null otherwise.
        return method.trySetAccessible() ? method : null;
    }
}
