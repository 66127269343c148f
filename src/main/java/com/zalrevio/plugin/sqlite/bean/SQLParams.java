package com.zalrevio.plugin.sqlite.bean;

import org.json.JSONArray;

/** One SQL statement from JS and the values bound to its ? placeholders (may be null). */
public class SQLParams {

    private final String sql;
    private final JSONArray args;

    public SQLParams(String sql, JSONArray args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public JSONArray getArgs() {
        return args;
    }

    /** True for a SELECT, which SQLitePlugin runs on its parallel pool. */
    public boolean isQueryStatement() {
        return StatementType.of(sql) == StatementType.select;
    }

    @Override
    public String toString() {
        return "SQLParams{sql='" + sql + "', args=" + args + "}";
    }
}
