/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean, each thread seeing its
 * own value.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
