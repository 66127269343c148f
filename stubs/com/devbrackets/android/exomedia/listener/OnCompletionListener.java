/*
 * Stand-in for ExoMedia (com.devbrackets.android.exomedia; no registry serves a pre-AndroidX
 * build): only the members this app calls.
 */
package com.devbrackets.android.exomedia.listener;

/** Told when a VideoView has played its media to the end. */
public interface OnCompletionListener {
    void onCompletion();
}
