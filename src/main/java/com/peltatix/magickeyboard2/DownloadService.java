/*
 * Runs file downloads in the background for a bound client and tracks their progress by key. A
 * client binds through LocalBinder, calls startDownload and polls getProgress. It cancels a
 * download by calling setTimestamp with a time at or after the start timestamp it passed. Both
 * maps are synchronized and shared between the UI thread and the worker tasks. Each DownloadTask
 * streams a URL to a temp file in the external cache dir, reporting 0 to 90 percent, and for zip
 * temp files unpacks the entries at two percent each and moves them into the external files dir
 * before calling the callback.
 */
package com.peltatix.magickeyboard2;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadService extends IntentService {

	/**
	 * Maps each key to its latest progress, from startDownload until the task removes it; a new
	 * Progress replaces the old one on each chunk.
	 */
	public Map<String, Progress> downloads = Collections.synchronizedMap(new HashMap<String, Progress>());
	/**
	 * Maps each key to a cancel time; a task whose start time is at or before this value treats
	 * itself as stale.
	 */
	public Map<String, Long> timestamps = Collections.synchronizedMap(new HashMap<String, Long>());
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	public DownloadService() {
		super("DownloadService");
	}

	public void onCreate() { super.onCreate(); }

	@Override
	protected void onHandleIntent(Intent intent) {}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onStart(Intent intent, int startId) { super.onStart(intent, startId); }

	/**
	 * Does not call super, so start intents are never queued to onHandleIntent and work arrives
	 * only through the bound methods; START_STICKY asks the system to recreate the service if it
	 * is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	public boolean stopService(Intent name) { return super.stopService(name);	}

	@Override
	public IBinder onBind(Intent intent) { return binder; }


	public static class Progress {
		public long total;
		public long downloaded;
		public int percent;
	}

	public interface DownloadCallback {
		public void onComplete(String dictFile);
	}

	/**
	 * Stores a zero progress before the task starts, so getProgress(key) is non-null at once. The
	 * task runs on the thread-pool executor, so several downloads can proceed in parallel.
	 */
	@SuppressLint("NewApi")
	public void startDownload(Long timestamp, String url, String prefix, String key, DownloadCallback callBack) {
		Progress zeroPercent = new Progress();
		zeroPercent.total = 0l;
		zeroPercent.downloaded = 0l;
		zeroPercent.percent = 0;
		downloads.put(key, zeroPercent);
		new DownloadTask(timestamp,key, prefix, callBack).
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Forgets the progress and deletes every file in the external files dir whose name contains
	 * key as a substring. It does not stop a running task; setTimestamp does that.
	 */
	public void deleteDownload(String key) {
		downloads.remove(key);
		File externalFilesDir = getExternalFilesDir(null);
		if (externalFilesDir != null && externalFilesDir.listFiles() != null) { 
			for (File file : externalFilesDir.listFiles()) {
				if (file.getName().contains(key)) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Stops the service only when no download is tracked.
	 */
	public void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf();
		}
	}

	/**
	 * On the normal path an entry still at 0 percent is kept; only forceUpdate, used after a
	 * failure, removes it regardless.
	 */
	private void removeDownload(String key, boolean forceUpdate) {
		if (downloads != null && downloads.get(key) != null && 
				(downloads.get(key).percent > 0 || forceUpdate)) {
			downloads.remove(key);
		}
	}

	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

		private DownloadCallback listener;
		private Long startTime;
		private String key;
		private String prefix;

		public DownloadTask(long timestamp, String key, String prefix, DownloadCallback listener) {
			this.startTime = timestamp;
			this.key = key;
			this.prefix = prefix;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(String... sUrl) {
			// Runs on a worker thread; the result goes to onPostExecute on the UI thread.
			return downloadFiles(sUrl);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showFailure(result);
		}

		/**
		 * Handles each URL in turn and returns false at the first exception, so later URLs are not
		 * fetched.
		 */
		protected Boolean downloadFiles(String... sUrl) {
			for (String sUrlPart : sUrl) {
				try {
					URL url = new URL(sUrlPart);
					// This connection is used only for the content length, which is -1 when
					// unknown; the data itself is read through a separate stream from openStream.
					URLConnection connection = url.openConnection();
					connection.connect();
					long total = connection.getContentLength();
					long downloadedSoFar = 0;    
					File tempFile;
					try (InputStream input = new BufferedInputStream(url.openStream(), 65536)) {
						// With a null suffix the temp name ends in .tmp, so the .zip check below
						// can only match through prefix.
						tempFile = File.createTempFile(prefix, null, getExternalCacheDir());
						try (OutputStream output = new FileOutputStream(tempFile)) {
							byte[] data = new byte[8192];
							int count;
							while ((count = input.read(data)) != -1) {
								// A cancel stops the copy and leaves a partial temp file in the
								// cache dir.
								if (isStale(startTime, key)) { break;};
								downloadedSoFar += count;
								// A fresh object on each chunk keeps total and downloaded
								// consistent for a reader on another thread.
								Progress progressWithSize = new Progress();
								progressWithSize.total = total;
								progressWithSize.downloaded = downloadedSoFar;
								// Download takes 0-90%: 4,500 of 10,000 bytes gives 40. An unknown length
								// (-1) stays at 0 until extraction.
								progressWithSize.percent = total > 0 ? (int)(downloadedSoFar * 90 / total) : 0;
								downloads.put(key, progressWithSize);
								output.write(data, 0, count);
							}
							output.flush();
						}
					}
					if (!isStale(startTime, key)) {
						File moveTo = getExternalFilesDir(null);
						if (tempFile.getName().contains(".zip")) {
							// Entries are written next to the temp file in the cache dir and then
							// renamed to the same relative paths under the files dir, with parent
							// dirs created first.
							List<String> zippedFiles = extractZip(key, tempFile.getParentFile(), tempFile);
							for (String file : zippedFiles) {
								new File(moveTo, file).getParentFile().mkdirs();
								new File(getExternalCacheDir(), file).renameTo(new File(moveTo, file));
							}
						}
					}
					removeDownload(key, false);
					// A cancelled download is not complete.
					if (!isStale(startTime, key)) {
						// Runs on the worker thread, not the UI thread, and passes the key rather
						// than a file path.
						listener.onComplete(key);
					}
				} catch (Exception e) {
					Log.e("Magic Keyboard 2", e.getClass().getSimpleName());
					// Forced, so the failed key leaves the map even at 0 percent.
					removeDownload(key, true);
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}

		protected void showFailure(Boolean success) { 
			// Runs on the UI thread, since onPostExecute calls it.
			if (!success) 
				Toast.makeText(getApplicationContext(), "Cannot download file " + key, 
						Toast.LENGTH_LONG).show();
		}

		/**
		 * Reads the zip in order, writes each file entry under targetDir and returns the written
		 * names relative to it, or null if an IOException occurs.
		 */
		private List<String> extractZip(String key, File targetDir, File zipFile) {
			List<String> entryNames = new ArrayList<String>();
			String zipname = zipFile.getAbsolutePath();
			try (FileInputStream fin = new FileInputStream(zipname);
					ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin))) {

				ZipEntry ze = null;
				// Extraction continues from the 90 percent where the download phase ends and adds
				// 2 per file, so three files give 96.
				int progress = 90;
				int count = 0;
				// A cancel ends the loop before the next entry, and the inner loop stops copying
				// the current one.
				while ((ze = zin.getNextEntry()) != null && !isStale(startTime, key)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					String filename = ze.getName();
					File outFile = new File(targetDir.getAbsolutePath() + "/" + filename);
					// Skips folder entries and entries whose canonical path falls outside the
					// target dir, such as names containing "../".
					if (!isInsideDir(targetDir, outFile) || ze.isDirectory()) {
						zin.closeEntry();
						continue;
					}
					outFile.getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(outFile);
							BufferedOutputStream bos = new BufferedOutputStream(fos)) {
						while ((count = zin.read(buffer)) != -1 && !isStale(startTime, key)) {
							baos.write(buffer, 0, count);
							byte[] bytes = baos.toByteArray();
							bos.write(bytes);
							baos.reset();
						}
					}
					zin.closeEntry();
					entryNames.add(filename);
					progress = progress + 2;
					setPercent(key, progress);
				}
				zin.close();
				// The zip is deleted only when reading finished without an exception.
				zipFile.delete();
			} catch (IOException e) {
				entryNames = null;
				e.printStackTrace();
			}
			return entryNames;
		}

	}

	/**
	 * Compares canonical paths and adds a trailing separator to the directory, so a sibling such
	 * as /cache2 does not count as inside /cache.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	/**
	 * Stale when a cancel time exists for key and is not earlier than this task's start: a start
	 * of 1000 with a cancel of 1000 or 1500 is stale, while a later start of 2000 is not.
	 */
	private boolean isStale(Long startTime, String key) {
		return timestamps.containsKey(key) && timestamps.get(key) != null && timestamps.get(key) >= startTime; 
	}

	public void setTimestamp(Long timestamp, String key) {
		timestamps.put(key, timestamp);	
	}

	public Progress getProgress(String key) {
		return downloads.get(key);
	}

	/**
	 * Changes the existing Progress in place and does nothing for an untracked key.
	 */
	public void setPercent(String key, int perc) {
		if (downloads.containsKey(key)) {
			downloads.get(key).percent = perc;
		}
	}
	
}
