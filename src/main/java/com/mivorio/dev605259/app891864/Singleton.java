package com.mivorio.dev605259.app891864;

public final class Singleton {
    private Singleton() {  // so we can't instantiate outside the inner class

    }
    
    /**
     * INSTANCE is created when Holder is first used; JVM class initialization makes this
     * thread-safe.
     */
    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
