package com.zalrevio.plugin.sqlite.bean;

import java.util.Locale;

/**
 * The kind of one SQL statement, read from its first keyword. DBHandler runs select as a query,
 * insert / update / delete through a compiled statement, refuses begin / commit / rollback
 * (transactions are the plugin's business), and runs anything else (CREATE, DROP, PRAGMA...) as
 * a raw query.
 */
public enum StatementType {
    select, insert, update, delete, begin, commit, rollback, other;

    /** The kind of sql by its first word, case-insensitive; other when it names none of these. */
    public static StatementType of(String sql) {
        if (sql == null) {
            return other;
        }
        String text = sql.trim();
        int end = 0;
        while (end < text.length() && Character.isLetter(text.charAt(end))) {
            end++;
        }
        String word = text.substring(0, end).toLowerCase(Locale.ROOT);
        for (StatementType type : values()) {
            if (type != other && type.name().equals(word)) {
                return type;
            }
        }
        return other;
    }
}
