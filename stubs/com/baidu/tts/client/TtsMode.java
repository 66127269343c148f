/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls.
 */
package com.baidu.tts.client;

/** Synthesis mode; MIX is online synthesis with offline fallback. */
public enum TtsMode {
    MIX
}
