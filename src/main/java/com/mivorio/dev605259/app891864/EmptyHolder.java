/*
 * A final class with no fields or methods.
 */
package com.mivorio.dev605259.app891864;

public final class EmptyHolder {}
