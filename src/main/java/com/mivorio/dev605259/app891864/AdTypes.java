package com.mivorio.dev605259.app891864;

/** The ad networks a helper can show; NONE for a disabled helper. */
final class AdTypes {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdTypes() {
    }
}
