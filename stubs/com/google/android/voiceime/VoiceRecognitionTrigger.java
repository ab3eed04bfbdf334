// Stand-in for the voice-IME library's VoiceRecognitionTrigger: finds an enabled input method with a "voice" subtype and switches to it.
package com.google.android.voiceime;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

public class VoiceRecognitionTrigger {
    private static final String VOICE_MODE = "voice";

    private final InputMethodService service;

    public VoiceRecognitionTrigger(InputMethodService service) {
        this.service = service;
    }

    public boolean isInstalled() {
        return findVoiceInputMethod() != null;
    }

    /**
     * Only switches to an enabled method with a "voice" subtype, and takes no language. The
     * library's trigger falls back to the speech-recognizer intent when no such method exists,
     * which this stub never does.
     */
    public void startVoiceRecognition() {
        InputMethodInfo imi = findVoiceInputMethod();
        if (imi == null) {
            return;
        }
        InputMethodSubtype subtype = findVoiceSubtype(imi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            service.switchInputMethod(imi.getId(), subtype);
        } else {
            IBinder token = service.getWindow().getWindow().getAttributes().token;
            inputMethodManager().setInputMethodAndSubtype(token, imi.getId(), subtype);
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private InputMethodInfo findVoiceInputMethod() {
        InputMethodManager imm = inputMethodManager();
        if (imm == null) {
            return null;
        }
        List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
        if (enabled == null) {
            return null;
        }
        for (InputMethodInfo imi : enabled) {
            if (findVoiceSubtype(imi) != null) {
                return imi;
            }
        }
        return null;
    }

    private static InputMethodSubtype findVoiceSubtype(InputMethodInfo imi) {
        for (int i = 0; i < imi.getSubtypeCount(); i++) {
            InputMethodSubtype subtype = imi.getSubtypeAt(i);
            if (VOICE_MODE.equals(subtype.getMode())) {
                return subtype;
            }
        }
        return null;
    }
}
