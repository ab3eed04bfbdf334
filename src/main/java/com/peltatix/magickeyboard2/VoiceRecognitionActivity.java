/*
 * Runs one speech-recognition round trip and turns the chosen result into composing text. onCreate
 * shows the result list and starts recognition only if some activity handles the recognize-speech
 * intent; otherwise, or on any exception during that start, the activity closes. The recognizer's
 * results come back through onActivityResult. There the user picks one from the list, or, when the
 * preference allows at most one suggestion, the first is taken automatically, and picking a result
 * finishes the activity.
 */
package com.peltatix.magickeyboard2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognitionActivity extends Activity {
    private ListView resultList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);

        setContentView(R.layout.voice_recognition);

        resultList = findViewById(R.id.list);
        // Any exception while querying or launching ends the activity instead of letting it crash.
        try {
            startRecognitionIfAvailable();
        } catch (Exception e) {
            finish();
        }
    }

    private void startRecognitionIfAvailable() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // No recognizer is installed, so the activity closes at once.
        if (activities == null || activities.size() == 0) {
            finish();
        } else {
            // Sends an ordered broadcast asking recognizers for voice details; no result receiver
            // is given, so any reply goes unused here.
            requestVoiceDetails();
            // With more than one result the user chooses from the list, so it is raised above the
            // rest of the layout.
            if (AppModels.getVoicePreferences().getNumberVoiceSuggestions() > 1)
                resultList.bringToFront();
            startRecognition();
        }

    }

    private void startRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, AppModels.getVoicePreferences().getNumberVoiceSuggestions());
        // Locale codes use underscores and recognizer language tags use hyphens, so en_US becomes
        // en-US.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppModels.getLanguagePreferences().getLocaleCode().replace('_', '-'));
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Identifies the recognizer's reply in onActivityResult.
     */
    static final int REQUEST_CODE = 1234;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed recognition, or a reply to any other request, closes the activity.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            ArrayAdapter adapter = new ArrayAdapter<String>(this,
                    R.layout.speech_recognition_result, results);
            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int index, long id) {
                    resultList.clearFocus();
                    if (view != null)
                        view.clearFocus();
                    av.clearFocus();
                    // Guards against a null result list, an out-of-range index and null entries;
                    // the activity finishes whether or not text was set.
                    if (results != null && results.size() > index && results.get(index) != null) {
                        AppModels.getComposingText().setComposingText(results.get(index));
                    }
                    finish();
                }

            });
            resultList.setAdapter(adapter);

            // at most one voice suggestion --> commit the first one automatically.
            if (AppModels.getVoicePreferences().getNumberVoiceSuggestions() <= 1) {
                // Runs the click listener for row 0 with a null view, which the listener
                // tolerates, so the top result is committed without showing a choice.
                resultList.performItemClick(
                        null,
                        0,
                        0L);
            }
        } else {
            finish();
        }
    }

    private void requestVoiceDetails() {
        Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(VoiceRecognitionActivity.this);
        sendOrderedBroadcast(
                detailsIntent, null/*receiverPermission*/, null/*resultReceiver*/,
                null/*scheduler*/, RESULT_OK, null/*initialData*/, null/*initialExtras*/);
    }

}
