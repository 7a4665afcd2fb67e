/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package com.mivorio.dev430593.app476307;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Each thread sees its own value, which starts as null.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
