package com.peltatix.magickeyboard2.model;

import android.media.AudioManager;

/**
 * Contains the preference data which affects the key sound and vibration effects
 */
public class SpecialEffectsPreferenceData  extends AbstractPreferenceData {

    /**
     * Replaced by a stored "soundVolume" value on load; the default of 0 applies until then.
     */
    int soundVolume = 0;
    String soundType = "click";
    int audioStreamType = AudioManager.STREAM_SYSTEM;

    int keyVibrationDurationMs = 10;

    /**
     * How loud key effects are heard.
     * @return sound volume
     */
    public int getSoundVolume() {
        return soundVolume;
    }

    /**
     * Type of sound to be played when a key is pressed
     * @return key sound type
     */
    public String getSoundType() {
        return soundType;
    }

    /**
     * Audio stream type we are playing the click through
     * @return audio stream type
     */
    public int getAudioStreamType() {
        return audioStreamType;
    }

    /**
     * Is key vibration enabled?
     * @return true if the vibration lasts longer than 6 ms
     */
    public boolean isKeyVibrationEffect() {
        // Durations of 6 ms or less count as no vibration, so the default of 10 ms counts as on.
        return keyVibrationDurationMs > 6;
    }

    /**
     * How long vibration lasts in ms
     * @return vibration duration in ms
     */
    public int getKeyVibrationDurationMs() {
        return keyVibrationDurationMs;
    }
}
