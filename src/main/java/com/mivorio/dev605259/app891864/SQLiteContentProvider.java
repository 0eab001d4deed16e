/*
 * Abstract content provider base holding one per-thread Boolean for transaction state.
 */
package com.mivorio.dev605259.app891864;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
