package com.mivorio.dev605259.app891864;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
