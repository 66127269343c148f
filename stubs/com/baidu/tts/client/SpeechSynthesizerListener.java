/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls.
 */
package com.baidu.tts.client;

/**
 * Progress of each utterance, on the main thread. utteranceId names the speak call it belongs
 * to. For a successful utterance the order is onSynthesizeStart, (onSynthesizeDataArrived),
 * onSynthesizeFinish, onSpeechStart, onSpeechProgressChanged, onSpeechFinish.
 */
public interface SpeechSynthesizerListener {

    void onSynthesizeStart(String utteranceId);

    void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError speechError);
}
