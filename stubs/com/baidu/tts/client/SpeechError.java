/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls.
 */
package com.baidu.tts.client;

/** Why an utterance failed; handed to SpeechSynthesizerListener.onError. */
public class SpeechError {

    /** Error code (the same negative value speak returned). */
    public int code;
    /** Human-readable reason. */
    public String description;

    public SpeechError() {
    }

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "SpeechError(" + code + ", " + description + ")";
    }
}
