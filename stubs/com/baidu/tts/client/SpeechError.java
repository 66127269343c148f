/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls.
 */
package com.baidu.tts.client;

/** Why an utterance failed; the type of SpeechSynthesizerListener.onError's argument (the stand-in reports no errors). */
public class SpeechError {
}
