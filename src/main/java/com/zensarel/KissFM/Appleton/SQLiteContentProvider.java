/*
 * An abstract ContentProvider base whose only state is a private per-thread Boolean.
 */
package com.zensarel.KissFM.Appleton;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
