package com.peltatix.magickeyboard2;

import com.peltatix.magickeyboard2free.R;

/** The attribute arrays of the keyboard XML, the keyboard view and the seek-bar dialog preferences (res/values/attrs.xml). */
public final class Styleables {
    public static final class KeyboardStyleable {
        public static final int[] Keyboard = R.styleable.Keyboard;
        public static final int[] Keyboard_Key = R.styleable.Keyboard_Key;
        public static final int[] KeyboardView = R.styleable.KeyboardView;
        public static final int[] AutoCorrectAggressionDialogPreference = R.styleable.AutoCorrectAggressionDialogPreference;
        public static final int[] KeyHeightDialogPreference = R.styleable.KeyHeightDialogPreference;
        public static final int[] LongPressDelayDialogPreference = R.styleable.LongPressDelayDialogPreference;
        public static final int[] SoundVolumeDialogPreference = R.styleable.SoundVolumeDialogPreference;
        public static final int[] VibrationDurationDialogPreference = R.styleable.VibrationDurationDialogPreference;
    }

    public static final class Attributes {
        public static final int[] SuggestionsHeightDialogPreference = R.styleable.SuggestionsHeightDialogPreference;
    }
}
