// A small replacement for MobTools' ReflectHelper, written for this project.
package com.mob.tools.utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ReflectHelper {
    private static final ArrayList<String> imports = new ArrayList<>();

    /** Imports a class by its full name, or every class of a package by "package.*". */
    public static synchronized void importClass(String name) {
        if (!imports.contains(name)) imports.add(name);
    }

    /**
     * Creates an instance of a class given by its full name or by the simple name of an imported
     * class, with a constructor that takes args; null when no such class exists.
     */
    public static Object newInstance(String name, Object... args) throws Throwable {
        Class<?> cls = find(name);
        if (cls == null) return null;
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (c.getParameterTypes().length != args.length) continue;
            c.setAccessible(true);
            try {
                return c.newInstance(args);
            } catch (IllegalArgumentException wrongTypes) {
                // try the next constructor of this arity
            }
        }
        throw new NoSuchMethodException("no constructor of " + cls.getName() + " takes " + args.length + " arguments");
    }

    private static synchronized Class<?> find(String name) {
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(name);
        for (String imp : imports) {
            if (imp.endsWith(".*")) candidates.add(imp.substring(0, imp.length() - 1) + name);
            else if (imp.endsWith("." + name)) candidates.add(imp);
        }
        for (String candidate : candidates) {
            try {
                return Class.forName(candidate, true, ReflectHelper.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }
}
