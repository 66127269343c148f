/*
 * Stand-in for ExoMedia (com.devbrackets.android.exomedia; no registry serves a pre-AndroidX
 * build): only the members this app calls.
 */
package com.devbrackets.android.exomedia.listener;

/** Told once the media set on a VideoView is ready to play. */
public interface OnPreparedListener {
    void onPrepared();
}
