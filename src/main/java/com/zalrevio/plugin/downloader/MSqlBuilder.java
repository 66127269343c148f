/*
 * Builds SQLite statement text by string concatenation, and for inserts, replaces and updates it
 * also compiles that text into an MStatement with its values bound. Table names, column names,
 * conditions and conflict strategies are pasted in verbatim. Row values always travel as '?'
 * placeholders, which the statement helpers fill from a values list in the same order as the
 * column list. The String builders for insert, replace and update return null when given no
 * columns.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MSqlBuilder {

	/**
	 * Each column definition gets a trailing comma, and the last comma is then removed, so
	 * createTable("t", "id INTEGER", "name TEXT") gives "CREATE TABLE t(id INTEGER,name TEXT);".
	 */
	public static String createTable(String tableName, String... fields) {
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ");
		sb.append(tableName);
		sb.append("(");

		for (String f : fields) {
			sb.append(f);
			sb.append(",");
		}

		sb.deleteCharAt(sb.length() - 1);
		sb.append(");");

		return sb.toString();
	}

	public static String replace(String tableName, List<String> fields) {
		return replaceOrInsert("REPLACE", tableName, fields);
	}

	public static String insert(String tableName, List<String> fields) {
		return replaceOrInsert("INSERT", tableName, fields);
	}

	public static String insertOnConflict(String tableName, String strategy, List<String> fields) {
		return replaceOrInsert("INSERT OR " + strategy, tableName, fields);
	}

	/**
	 * The replace and insert variants share this method, and it puts the verb in front exactly as
	 * given. For columns [a, b] and verb "INSERT" the result is "INSERT INTO t (a,b) VALUES
	 * (?,?)", with one placeholder per column. A null or empty column list returns null instead of
	 * building an empty column clause.
	 */
	private static String replaceOrInsert(String verb, String tableName, List<String> fields) {
		if (null == fields || fields.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder();

		sb.append(verb + " INTO " + tableName + " (");

		int f_size = fields.size();
		for (int i = 0; i < f_size; i++) {
			sb.append(fields.get(i));
			if (i < f_size - 1) {
				sb.append(",");
			}
		}
		sb.append(") VALUES (");

		for (int i = 0; i < f_size; i++) {
			sb.append("?");
			if (i < f_size - 1) {
				sb.append(",");
			}
		}

		sb.append(")");

		return sb.toString();
	}

	/**
	 * The plain INSERT text is built first and is replaced by the INSERT OR <strategy> form only
	 * when a non-empty strategy is given; "IGNORE", for example, gives "INSERT OR IGNORE INTO
	 * ...". The values are bound to the placeholders in order, so they must line up with fields.
	 * values must also be non-null, because the list is turned into an array.
	 */
	public static MStatement insertStatement(SQLiteDatabase db, String tableName, List<String> fields, List<String> values, String conflictStrategy) {
		String insert = MSqlBuilder.insert(tableName, fields);
		if (!TextUtils.isEmpty(conflictStrategy)) {
			insert = MSqlBuilder.insertOnConflict(tableName, conflictStrategy, fields);
		}

		MStatement stmt = MStatement.compileStatement(db, insert, values);
		stmt.setType(MStatement.TYPE_INSERT);

		return stmt;
	}

	/**
	 * The compiled statement is tagged TYPE_GENERAL rather than TYPE_INSERT, even though REPLACE
	 * writes a row.
	 */
	public static MStatement replaceStatement(SQLiteDatabase db, String tableName, List<String> fields, List<String> inserts) {
		String replace = MSqlBuilder.replace(tableName, fields);
		MStatement stmt = MStatement.compileStatement(db, replace, inserts);
		stmt.setType(MStatement.TYPE_GENERAL);

		return stmt;
	}

	public static String delete(String tableName) {
		return delete(tableName, null);
	}

	/**
	 * The condition is appended raw after WHERE. A null or empty condition gives a DELETE with no
	 * WHERE clause, which removes every row of the table.
	 */
	public static String delete(String tableName, String condition) {
		StringBuilder sb = new StringBuilder();

		sb.append("DELETE FROM " + tableName);

		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}

		return sb.toString();
	}

	/**
	 * Keeps column names and values in two parallel lists; addSet is the only method that
	 * keeps them the same length.
	 */
	public static class UpdateSet {

		public List<String> columnNames = new ArrayList<String>();
		public List<String> values = new ArrayList<String>();

		public void addSet(String columnName, String value) {
			columnNames.add(columnName);
			values.add(value);
		}
	}

	public static String updateOnConflict(String strategy, String tableName, List<String> fields, String condition) {
		return updateOr("UPDATE OR " + strategy, tableName, fields, condition);
	}

	/**
	 * Each column becomes "col=?" and the columns are joined by commas, so [a, b] with condition
	 * "id=3" gives "UPDATE t SET a=?,b=? WHERE id=3". Only the SET placeholders are bound by the
	 * statement helpers, so any values in the condition must already be written into its text.
	 */
	private static String updateOr(String verb, String tableName, List<String> fields, String condition) {
		if (null == fields || fields.size() == 0)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append(verb + " " + tableName + " SET ");

		int f_size = fields.size();
		for (int i = 0; i < f_size; i++) {
			sb.append(fields.get(i) + "=?");
			if (i < f_size - 1) {
				sb.append(",");
			}
		}

		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}

		return sb.toString();
	}

	public static String update(String tableName, List<String> fields, String condition) {
		return updateOr("UPDATE", tableName, fields, condition);
	}

	/**
	 * The UPDATE OR <strategy> form is chosen only when a strategy is non-empty. The values list
	 * binds the SET placeholders 1..n in column order.
	 */
	public static MStatement updateStatement(SQLiteDatabase db, String tableName, List<String> fields, List<String> values, String condition, String conflictStrategy) {
		String update = MSqlBuilder.update(tableName, fields, condition);
		if (!TextUtils.isEmpty(conflictStrategy)) {
			update = MSqlBuilder.updateOnConflict(conflictStrategy, tableName, fields, condition);
		}

		MStatement stmt = MStatement.compileStatement(db, update, values);
		stmt.setType(MStatement.TYPE_UPDATE);

		return stmt;
	}

	/**
	 * Updates a single column. The WHERE clause is appended even when condition is empty, so
	 * condition must be non-empty. value goes to the single placeholder through
	 * MStatement.bindString, which turns null, "" and "null" into an empty string.
	 */
	public static MStatement updateStatement(SQLiteDatabase db, String tableName, String val, String value, String condition) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE " + tableName + " SET " + val + "=?");
		sb.append(" WHERE " + condition);

		MStatement stmt = MStatement.compileStatement(db, sb.toString());
		stmt.setType(MStatement.TYPE_UPDATE);

		stmt.bindString(1, value);

		return stmt;
	}

	/**
	 * A null or empty column set selects "*". The columns appear in the set's iteration order, so
	 * a HashSet may list them in a different order from the one in which they were added.
	 */
	public static String query(String tableName, Set<String> fields, String condition) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");

		if (null != fields && fields.size() != 0) {
			for (String cur : fields) {
				sb.append(cur);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		} else {
			sb.append("*");
		}
		sb.append(" FROM " + tableName);

		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}

		return sb.toString();
	}

}
