package com.zalrevio.plugin.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the latest call log entries of given phone numbers (needs READ_CALL_LOG; READ_CONTACTS
 * guards the call log before Android 4.1).
 */
public class CallLogReader {

    public static class CallLogInfo {
        public String number;
        /** The contact name the call log cached, or null. */
        public String name;
        /** CallLog.Calls.TYPE: 1 incoming, 2 outgoing, 3 missed, ... */
        public int type;
        /** Start time, ms since the epoch. */
        public long date;
        /** Seconds. */
        public long duration;
    }

    private static final String[] PROJECTION = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};

    /**
     * Up to limit entries per number, newest first; numbers without calls are left out of the map.
     */
    public static Map<String, List<CallLogInfo>> execute(Context context, String[] phones, int limit) {
        Map<String, List<CallLogInfo>> map = new LinkedHashMap<>();
        for (String phone : phones) {
            if (phone == null || phone.isEmpty() || map.containsKey(phone)) {
                continue;
            }
            List<CallLogInfo> list = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION,
                    CallLog.Calls.NUMBER + "=?", new String[]{phone}, CallLog.Calls.DATE + " DESC");
            if (cursor == null) {
                continue;
            }
            try {
                while (list.size() < limit && cursor.moveToNext()) {
                    CallLogInfo info = new CallLogInfo();
                    info.number = cursor.getString(0);
                    info.name = cursor.getString(1);
                    info.type = cursor.getInt(2);
                    info.date = cursor.getLong(3);
                    info.duration = cursor.getLong(4);
                    list.add(info);
                }
            } finally {
                cursor.close();
            }
            if (!list.isEmpty()) {
                map.put(phone, list);
            }
        }
        return map;
    }
}
