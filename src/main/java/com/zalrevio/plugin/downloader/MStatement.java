/*
 * Wraps a compiled SQLiteStatement together with an integer type tag and binds every argument as
 * text. Null, empty and the literal string "null" are all bound as an empty string, so they are
 * stored as '' rather than SQL NULL. Callers compile through the static factories, set the type,
 * and then run one of the execute methods.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

public class MStatement {

	private SQLiteStatement mStatement = null;

	/**
	 * The type is only stored and returned here. The factories leave it at TYPE_UPDATE, and
	 * MSqlBuilder overwrites it after compiling.
	 */
	private int mType = TYPE_UPDATE;

	public static final int TYPE_INSERT = 18;
	public static final int TYPE_UPDATE = 19;
	public static final int TYPE_GENERAL = 20;

	private MStatement(SQLiteStatement stmt, int type) {
		mStatement = stmt;
		mType = type;
	}

	private MStatement(SQLiteStatement stmt) {
		this(stmt, TYPE_UPDATE);
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public SQLiteStatement getSqlStatement() {
		return mStatement;
	}

	public static MStatement compileStatement(SQLiteDatabase db, String sql) {
		SQLiteStatement stmt = db.compileStatement(sql);
		return new MStatement(stmt);
	}

	public static MStatement compileStatement(SQLiteDatabase db, String sql, String[] inserts) {
		MStatement stmt = compileStatement(db, sql);
		stmt.bindAllArgsAsStrings(inserts);

		return stmt;
	}

	public static MStatement compileStatement(SQLiteDatabase db, String sql, List<String> inserts) {
		MStatement stmt = compileStatement(db, sql);
		stmt.bindAllArgsAsStrings(inserts.toArray(new String[inserts.size()]));

		return stmt;
	}

	/**
	 * Binds from the last argument down to the first, using SQLite's 1-based indexes. For example,
	 * args ["a", null, "null"] bind index 3 to "", index 2 to "" and index 1 to "a". A null array
	 * binds nothing.
	 */
	public void bindAllArgsAsStrings(String[] bindArgs) {
		if (bindArgs != null) {
			for (int i = bindArgs.length; i != 0; i--) {
				String bind = bindArgs[i - 1];

				if (TextUtils.isEmpty(bind) || "null".equals(bind)) {
					bind = "";
				}

				mStatement.bindString(i, bind);
			}
		}
	}

	public void bindString(int index, String value) {
		if (TextUtils.isEmpty(value) || "null".equals(value)) {
			value = "";
		}
		mStatement.bindString(index, value);
	}

	public int executeUpdateDelete() {
		return mStatement.executeUpdateDelete();
	}

	public long executeInsert() {
		return mStatement.executeInsert();
	}

	public void execute() {
		mStatement.execute();
	}

	@Override
	public String toString() {
		return "MStatement [mStatement=" + mStatement + "]";
	}

}
