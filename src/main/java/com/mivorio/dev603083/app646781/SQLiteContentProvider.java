package com.mivorio.dev603083.app646781;

import android.content.ContentProvider;

/**
 * Each thread sees its own transaction flag. The ThreadLocal is null on a thread until set there.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * flag to indicate whether there is an outstanding transaction
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
