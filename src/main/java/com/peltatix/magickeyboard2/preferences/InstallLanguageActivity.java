/*
 * Screen that lists the keyboard languages and drives their download, cancellation and removal
 * through a DownloadService. The service is started in onCreate, bound in onStart and unbound in
 * onStop, and while bound it is held in a field. Each public action either uses the service at
 * once or waits on a background task until the binding arrives. While the screen is started, a
 * handler redraws the list about once a second, so progress read through getDownloadProgress keeps
 * showing.
 */
package com.peltatix.magickeyboard2.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.ListView;

import com.peltatix.magickeyboard2.Accents;
import com.peltatix.magickeyboard2.DownloadService;
import com.peltatix.magickeyboard2.KeyboardLocales;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallLanguageActivity extends Activity {

	private DownloadService downloadService;
	private InstallLanguageAdapter languageAdapter;
    private RefreshHandler refreshHandler;
    /**
     * Maps each language to the id of the latest download started here; starting the same language
     * again replaces its id.
     */
    private Map<String, Long> downloadIds = new HashMap<String, Long>();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent service = new Intent(this, DownloadService.class);
        // Starting the service, not only binding to it, keeps it running after this screen
        // unbinds, until it is stopped.
        startService(service);

        this.refreshHandler = new RefreshHandler(this);

        ListView layout;
        layout = (ListView) getLayoutInflater().inflate(R.layout.install_language_activity, null);
        List<Accents> languages = KeyboardLocales.layouts;
        languageAdapter = new InstallLanguageAdapter(this, R.id.install_language_list, 0, languages);
        layout.setAdapter(languageAdapter);
        setContentView(layout);
	}


	@Override
	protected void onStart() {
		super.onStart();
        bindDownloadService();
        Message message = new Message();
        // The first redraw comes after 100 ms. The handler then reschedules itself every second
        // until onStop clears its queue.
        this.refreshHandler.sendMessageDelayed(message, 100);
	}


	private void bindDownloadService() {
		Intent service = new Intent(this, DownloadService.class);
        bindService(service, serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
	}


	@Override
	protected void onStop() {
		super.onStop();
        // Unbinding and clearing the queued redraws together stop this screen's periodic work
        // while it is not visible.
        unbindService(serviceConnection);
        this.refreshHandler.removeCallbacksAndMessages(null);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.refreshHandler = null;
	}


	protected ServiceConnection serviceConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast and assign background service's onBind method returned IBinder
            // object.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
        }
 
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service is asked to stop if it has nothing to do, and then the reference is
            // dropped.
            downloadService.stopIfIdle();
            downloadService = null;
        }
	};
	

	@SuppressLint("NewApi")
	public void downloadLanguage(final String language) {
		final DownloadService.DownloadCallback callback = new DownloadService.DownloadCallback() {
			@Override
			public void onComplete(final String locale) {
				// The finished language becomes the current one only when no locale has been
				// chosen yet, meaning the code is null or empty.
				String currentLocale = AppModels.getLanguagePreferences().getLocaleCode();
				if (currentLocale == null || currentLocale.equals("")) {
					AppModels.getLanguagePreferences().setLocaleCode(language);
				}
			}
		};
		// Binding completes asynchronously. Without a service, the download is deferred until the
		// service connects; if it does not connect within the wait, the download is never started.
		if (this.downloadService == null) {
			new ServiceWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ServiceReadyCallback() {
				@Override
				public void onServiceReady(boolean result) {
					startDownload(language, callback);
				}
			});
		} else {
			startDownload(language, callback);
		}
	}


	public void startDownload(String language, DownloadService.DownloadCallback callback) {
		// The server can be pointed elsewhere (a test's local stand-in) with pref "languagePackUrl".
		String zipUrl = MagicKeyboardApplication.getInstance().getPreferences().getString("languagePackUrl",
				"https://downloads.example/language-packs/") + "262" + "/" + (getZipFileName(language));
		// The id is the current time in milliseconds plus the language's hash, so two languages
		// started in the same millisecond get different ids unless their hashes collide.
		Long timestamp = System.currentTimeMillis() + language.hashCode();
		downloadIds.put(language, timestamp);
		// The file name passed here is the same "<language>.zip" that ends the URL, e.g. fr.zip.
		this.downloadService.startDownload(timestamp, zipUrl, getZipFileName(language), language, callback);
	}



	@SuppressLint("NewApi")
    public void cancelLanguageDownload(final String language) {
        if (this.downloadService == null) {
			new ServiceWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ServiceReadyCallback() {
				@Override
				public void onServiceReady(boolean result) {
					cancelDownload(language);
				}
			});
        } else {
            cancelDownload(language);
        }
	}


	public void cancelDownload(String language) {
		// The stored id for the language is handed to the service before removeLanguage runs.
		this.downloadService.setTimestamp(downloadIds.get(language), language);
        removeLanguage(language);
	}


	@SuppressLint("NewApi")
    public void deleteLanguage(final String language) {
            // With the service bound, this goes through cancelDownload, which also passes the
            // stored id; without it, the task waits for the binding and then calls only
            // removeLanguage.
            if (this.downloadService == null) {
			new ServiceWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ServiceReadyCallback() {
				@Override
				public void onServiceReady(boolean result) {
					removeLanguage(language);
				}
			});
        } else {
            cancelDownload(language);
        }
	}


	private void removeLanguage(String language) {
		downloadService.deleteDownload(language);
        // Removing the language in use switches the locale to the first one the n-gram store
        // reports as available; if there is none, the old code stays.
        if (language.equals(AppModels.getLanguagePreferences().getLocaleCode())) {
            String defaultLocale = MagicKeyboardApplication.getInstance().getNgrams().firstAvailableLocale();
            if (defaultLocale != null) {
                AppModels.getLanguagePreferences().setLocaleCode(defaultLocale);
            }
        }
	}


	public Integer getDownloadProgress(String language) {
        // Binding is asynchronous, so a call made while unbound starts the binding but still
        // returns null; later refreshes then see the service.
        if (downloadService == null) {
            bindDownloadService();
    	}
		// Returns null when the service has no progress for the language, otherwise its percent
		// value.
		return (downloadService != null && downloadService.getProgress(language) != null) ? downloadService.getProgress(language).percent : null;
	}

	
	private static String getZipFileName(String language) {
		return language + ".zip";
	}


    private interface ServiceReadyCallback {
        void onServiceReady(boolean result);
    }


	private class ServiceWaitTask extends AsyncTask <ServiceReadyCallback, Void, Boolean> {

		private  ServiceReadyCallback readyCallback = null;

        @Override
        protected Boolean doInBackground(ServiceReadyCallback... callbacks) {
            return waitForService(callbacks);
        }

        @Override
        protected void onPostExecute(Boolean result) {
           onResult(result);
        }

	    /**
	     * Runs on a pool thread. It polls every 200 ms, up to 100 times (about 20 seconds), and
	     * reports whether the service reference was set within that time.
	     */
	    protected Boolean waitForService(ServiceReadyCallback ... callback) {
		    readyCallback = callback[0];
		    Boolean isServiceAssigned = false;
		    if (downloadService == null) {
			    bindDownloadService();
		    }
		    for (int trial = 0 ; trial < 100 ; trial ++) {
			    try {
				    Thread.sleep(200);
			    } catch (InterruptedException e) {
				    e.printStackTrace();
			    }
			    if (downloadService != null) {
				    isServiceAssigned = true;
                    break;
			    }
		    }
		    return isServiceAssigned;
	    }

        /**
         * Runs on the UI thread. The callback runs only on success, so a wait that times out drops
         * the action without notice.
         */
        protected void onResult(Boolean result) {
            if (result) {
                readyCallback.onServiceReady(result);
            }                    
        }

    }


    static class RefreshHandler extends Handler {

        private final WeakReference<InstallLanguageActivity> activityRef;

        RefreshHandler(InstallLanguageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clearing the queue first leaves a single pending redraw, so extra messages cannot
            // raise the refresh rate.
            this.removeCallbacksAndMessages(null);
            activityRef.get().languageAdapter.notifyDataSetChanged();
            Message message = new Message();
            this.sendMessageDelayed(message, 1000);
        }

    }

}
