package com.baidu.appx.download;

import android.os.Handler;

import com.baidu.appx.util.KeyUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageDownloader {

	/**
	 * This is computed when the class loads, so ContextHolder must already hold a context before
	 * ImageDownloader is first used.
	 */
	private static final String cacheDir = ExternalStorage.getDirectory(ContextHolder.get())
			+ "/com.baidu.appx.images.downloads/";

	ImageDownloader() {
	}

	private static class InstanceHolder {
		static ImageDownloader INSTANCE = new ImageDownloader();
	}

	public static ImageDownloader getInstance() {
		return InstanceHolder.INSTANCE;
	}

	String currentUrl = null;
	String currentSpecialName = null;
	
	private boolean busy = false;
	/**
	 * The head of the queue is the running download. It is removed only in finishTask, and busy
	 * allows one download at a time.
	 */
	private ArrayList pendingQueue;
	private DownloadCallback callback;
	ImageStream stream = null;

	Runnable downloadTask = new DownloadRunnable(this);

	Handler successHandler = new SuccessHandler(this);

	private Runnable downloadRunnable = new DispatchRunnable(this);

	Handler errorHandler = new ErrorHandler(this);

	/**
	 * The path is cacheDir, then the optional name, then the key, then whatever follows the URL's
	 * last dot. "x.png?v=2" yields ".png?v=2".
	 */
	String buildCachePath(String url, String name) {
		String name_str = "";
		if(name !=null && name.length()>0){
			name_str = name;
		}
		String key = KeyUtil.toKey(url.getBytes());
		String type = "";
		final String[] tmp = url.split("\\.");
		if (tmp.length >= 2) {
			type = "." + tmp[tmp.length - 1];
		}
		return cacheDir + name_str + key + type;
	}

	void saveStream(final InputStream stream, final String url)
			throws IOException {
		final File dirs = new File(cacheDir);
		if (!dirs.exists()) {
			// mkdir creates only the last directory, so its parent must already exist.
			dirs.mkdir();
		}
		String path = buildCachePath(url, currentSpecialName);
		System.out.println("!!!!!!!!!!!!! path = " + path);
		try {
			ExternalStorage.writeToFile(path, stream);
		} catch (IOException e) {
			// a part file would pass for a cached image in load
			new File(path).delete();
			throw e;
		}
	}

	void finishTask(Error err, String filePath) {
		// The callback runs while currentUrl is still set. The state is cleared and the head
		// dequeued before the next task starts.
		if (callback != null) {
			callback.onResult(err, currentUrl, filePath);
		}
		currentUrl = null;
		currentSpecialName = null;
		callback = null;
		busy = false;
		if (getQueue().size() > 0) {
			getQueue().remove(0);
		}
		startNext();
	}

	/**
	 * open the stream
	 * 
	 * @param cur_url
	 *            the image URL
	 * @return the stream to read the data, may be NULL
	 * @throws IOException
	 */
	final InputStream openStream(final String cur_url) throws IOException {

		InputStream ist = null;

		URL url = null;
		// A malformed URL returns null instead of throwing, and so does any response other than
		// 200.
		try {
			url = new URL(cur_url);
		} catch (Exception e) {
			// DO NOTHING
			return ist;
		}

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(5000);
		con.setRequestMethod("GET");

		System.out.println("!!!!!!!!!!!!!!! url =" + url + " resonseCode = "
				+ con.getResponseCode());

		if (con.getResponseCode() == 200) {
			ist = con.getInputStream();
		} else {
			System.out.println("!!!!!!!!!!!!!!! connection fail");
			con.disconnect();
		}
		return ist;
	}

	private ArrayList getQueue() {
		if (pendingQueue == null) {
			pendingQueue = new ArrayList();
		}
		return pendingQueue;
	}
	
	/**
	 * start the next queued download unless one is running
	 */
	private void startNext() {
		if (!busy && getQueue().size() > 0) {
			HashMap cur = (HashMap) getQueue().get(0);
			currentUrl = (String) cur.get("KEY_URL");
			// The download itself runs on a new thread, while the queue stays owned by the calling
			// thread.
			currentSpecialName = (String) cur.get("KEY_SPECIAL_NAME");
			callback = (DownloadCallback) cur.get("KEY_CALLBACK");
			busy = true;
			// starting the download task
			new Thread(downloadRunnable).start();
		}
	}

	public void removeCached(String url) {
		File f = new File(cacheDir);
		File[] files = f.listFiles();
		String key = KeyUtil.toKey(url.getBytes());
		// remove cached
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];
			// Deletes every cached file whose name contains the given text, or the key of the URL
			// that load was given.
			if (file.getName().contains(url)
					|| file.getName().contains(key)) {
				file.delete();
			}
		}
	}

	public void load(String url, DownloadCallback callback) {
		load(url, null, callback);
	}

	public void load(String url, String specialName,
			DownloadCallback callback) {
		// A null URL and a cache hit both call back synchronously, and neither is queued.
		if (url == null) {
			if (callback != null) {
				callback.onResult(new Error(
						"DownloadImageMng: url cannot be empty!"), null, null);
			}
			return;
		}

		// for examining wether the download data is in the cache folder
		File f = new File(buildCachePath(url, specialName));
		
		if (f.exists()) {
			if (callback != null) {
				callback.onResult(null, url,
						buildCachePath(url, specialName));
			}
			return;
		}

		// not in the cache folder, queue it for download
		HashMap cur = new HashMap();
		cur.put("KEY_URL", url);
		cur.put("KEY_CALLBACK", callback);
		cur.put("KEY_SPECIAL_NAME", specialName);
		getQueue().add(cur);
		startNext();
	}
}
