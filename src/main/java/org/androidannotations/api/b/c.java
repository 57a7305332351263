/*
 * Looks up SharedPreferences methods by reflection once, at class load, and invokes them only when
 * they are present. Editor changes go through apply if it was found, and through commit otherwise.
 * A failed lookup leaves its Method field null, and every invocation failure is reported as
 * NoSuchMethodException, so a caller needs one catch to fall back.
 */
package org.androidannotations.api.b;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public abstract class c {

    /**
     * Each field is null when that method does not exist on the running platform.
     */
    private static final Method a = a(SharedPreferences.Editor.class, "apply");
    private static final Method b = a(SharedPreferences.class, "getStringSet", String.class, Set.class);
    private static final Method c = a(SharedPreferences.Editor.class, "putStringSet", String.class, Set.class);

    private static Method a(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            // Fail silently
        }
        return method;
    }

    /**
     * Applies the editor's changes with apply() when that method is
     * available, otherwise commits them.
     */
    public static void a(SharedPreferences.Editor editor) {
        try {
            // Throws NoSuchMethodException when apply was not found or its call failed, which
            // sends control to commit.
            a(a, editor);
        } catch (NoSuchMethodException e) {
            // fallback
            editor.commit();
        }
    }

    /**
     * Invokes the given method on an object with the given arguments,
     * reporting any failure as a NoSuchMethodException.
     */
    public static <T> T a(Method method, Object object, Object... arguments) throws NoSuchMethodException {
        // A null Method means the lookup failed at class load.
        if (method == null) {
            throw new NoSuchMethodException();
        }
        try {
            @SuppressWarnings("unchecked")
            T result = (T) method.invoke(object, arguments);
            return result;
        } catch (IllegalAccessException e) {
            throw new NoSuchMethodException(method.getName());
        } catch (InvocationTargetException e) {
            // An exception thrown by the invoked method itself is replaced by one carrying only
            // the method name.
            throw new NoSuchMethodException(method.getName());
        } catch (IllegalArgumentException e) {
            throw new NoSuchMethodException(method.getName());
        }
    }

}
