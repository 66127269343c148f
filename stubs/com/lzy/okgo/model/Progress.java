/*
 * Stand-in for OkGo 3's com.lzy.okgo.model.Progress (OkGo is not served by any registry): only
 * the members this app calls.
 */
package com.lzy.okgo.model;

/** Transfer progress: bytes done and the total (-1 when the server sent no length). */
public class Progress {

    /** Minimum interval between two progress reports, as in OkGo. */
    public static final long REFRESH_TIME = 300;

    public long currentSize;
    public long totalSize = -1;
}
