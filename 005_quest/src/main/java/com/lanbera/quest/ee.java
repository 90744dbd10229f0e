/*
 * Returns the Package of this class, loading the class by name on the first call and caching it.
 */
package com.lanbera.quest;

public final class ee {
    static Class classRef;

    private ee() {
    }

    public static Package getPackage2() {
        Class clz = classRef == null ? (classRef = loadClass("com.lanbera.quest.ee")) : classRef;
        return clz.getPackage();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
