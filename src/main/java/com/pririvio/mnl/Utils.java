/*
 * Collects static Android helpers: copying bundled assets to storage, walking and zipping
 * directory trees, probing the screen and audio inputs, and making blocking HTTP requests. Asset
 * copying starts from the path list returned by getAssetsList. copyFromAssetsAutomatic and
 * copyFromAssets filter that list by substring before copyFile writes each match. writeZipFile
 * gathers entries with getAllFiles and stores each file through addToZip under its path relative
 * to the zipped directory. The HTTP methods lift the calling thread's StrictMode policy so network
 * I/O may run on any thread, and restore it on their normal return paths.
 */
package com.pririvio.mnl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Utils {

	/**
	 * Screen diagonal in inches, set by getDiagonalScreenSize; it stays 0.0 until that method
	 * runs.
	 */
	public static double diagonalScreenSize;
	public static String deviceDescription;
	/**
	 * Flattened (channels, bits, sample rate) triples from getAudioInputModes, empty until that
	 * method is called.
	 */
	public static int[] audioInputModes;

	static {
		// Identifies the device by manufacturer, model, CPU architecture and serial, joined by
		// single spaces.
		deviceDescription = Build.MANUFACTURER + " " + Build.MODEL + " " + System.getProperty("os.arch") + " " + Build.SERIAL;
		audioInputModes = new int[] {};
	}

	/**
	 * Treats src as a file when AssetManager.list reports no children and copies it straight to
	 * destinationRoot + src. Otherwise it creates the matching directory and hands each child path
	 * to copyFromAssets. destinationRoot is joined without a separator, so it must end with a
	 * slash.
	 */
	public static void copyFromAssetsAutomatic(String src, String destinationRoot, ArrayList<String> assetsList, Activity activity)
			throws IOException {
		AssetManager assetManager = activity.getAssets();
		String[] assets = assetManager.list(src);
		if (assets.length == 0) {
			copyFile(src, destinationRoot, activity);
		} else {
			String fullPath = destinationRoot + src;
			File dir = new File(fullPath);
			if (!dir.exists())
				dir.mkdirs();
			for (int i = 0; i < assets.length; ++i) {
				String filename = src + "/" + assets[i];
				copyFromAssets(filename, destinationRoot, assetsList, activity);
			}
		}
	}

	/**
	 * Copies every listed asset whose path contains filename anywhere, so data/a also selects
	 * data/ab/c.txt. It first rebuilds the parent directory from the absolute target path. With
	 * destinationRoot /sdcard/app/ and asset data/x.bin, splitting /sdcard/app/data/x.bin on /
	 * gives an empty first part, which is skipped, and the loop also drops the last part, yielding
	 * /sdcard/app/data/.
	 */
	public static void copyFromAssets(String filename, String destinationRoot, ArrayList<String> assetsList, Activity activity) throws IOException {
		for (String asset : assetsList) {
			if (asset.contains(filename)) {
				String entireFilename = destinationRoot + asset;
				String[] path = entireFilename.split("/");

				String dir = "/";
				for (int i = 1; i < path.length - 1; ++i) {
					dir += path[i] + "/";
				}
				File myDir = new File(dir);
				if (!myDir.exists()) {
					myDir.mkdirs();
				}

				copyFile(asset, destinationRoot, activity);
			}
		}
	}

	/**
	 * Streams one asset to destinationRoot + filename in 1 KB chunks. The parent directory must
	 * already exist, and any file already at that path is overwritten.
	 */
	public static void copyFile(String filename, String destinationRoot, Activity activity) throws IOException {
		AssetManager assetManager = activity.getAssets();
		InputStream in = new BufferedInputStream(assetManager.open(filename));
		String destinationFilename = destinationRoot + filename;
		OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFilename));
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * Reads the asset file_list.txt as one asset path per line, in file order; blank lines are
	 * kept as empty entries.
	 */
	public static ArrayList<String> getAssetsList(Activity activity) throws IOException {
		ArrayList<String> ret = new ArrayList<>();
		AssetManager assetManager = activity.getAssets();
		InputStream input = assetManager.open("file_list.txt");
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		String str;
		while ((str = in.readLine()) != null) {
			ret.add(str);
		}
		in.close();
		return ret;
	}

	/**
	 * Walks depth-first and appends each entry before descending into it, so a directory always
	 * precedes its contents in outList, and it logs every path. An IOException from resolving a
	 * canonical path ends the loop over that directory and is only printed.
	 */
	public static void getAllFiles(File root, List<File> outList) {
		try {
			File[] files = root.listFiles();
			for (File file : files) {
				outList.add(file);
				if (file.isDirectory()) {
					System.out.println("directory:" + file.getCanonicalPath());
					getAllFiles(file, outList);
				} else {
					System.out.println("     file:" + file.getCanonicalPath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void getAllFiles(File root) {
		File[] files = root.listFiles();
		// listFiles returns null when root is not a directory or cannot be read, which ends the
		// walk for that branch.
		if (files == null) {
			System.out.println("files list is null");
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				getAllFiles(file);
			}
			if (file.isFile()) {
			}
		}
	}

	/**
	 * Reports whether a full HTTPS GET to a fixed public site completes, and any exception counts
	 * as offline. The thread policy is relaxed only for this call and restored before returning.
	 */
	public static boolean isInternetAvailable() {
		StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
		boolean success;
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		try {
			URL url = new URL("https://www.google.com");
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.getContent();
			urlc.disconnect();
			success = true;
		} catch (Exception e) {
			success = false;
		}
		StrictMode.setThreadPolicy(policy);
		return success;
	}

	/**
	 * Divides pixel counts by the physical dots per inch on each axis and takes the hypotenuse, in
	 * inches. For 1080 by 1920 pixels at 480 dpi this gives 2.25 and 4.0, so about 4.59. The
	 * result is also cached in diagonalScreenSize.
	 */
	public static double getDiagonalScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;

		diagonalScreenSize = Math.sqrt(x * x + y * y);
		return diagonalScreenSize;
	}

	/**
	 * On API 23 and later, emits one (channel count, bits, sample rate) triple for every
	 * combination an input device reports, keeping only 8-bit and 16-bit PCM. A device with
	 * channels {1, 2}, encoding 16-bit PCM and rate 44100 adds 1, 16, 44100, 2, 16, 44100. Earlier
	 * versions get a single mono 16-bit triple at the output sample rate. Either way the array is
	 * also stored in audioInputModes.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static int[] getAudioInputModes(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<Integer> modes = new ArrayList<>();
			AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
			for (int i = 0; i < deviceInfos.length; ++i) {
				int[] channelCounts = deviceInfos[i].getChannelCounts();
				int[] encodings = deviceInfos[i].getEncodings();
				int[] sampleRates = deviceInfos[i].getSampleRates();
				for (int channelCount : channelCounts) {
					for (int encoding : encodings) {
						int bits;
						switch (encoding) {
							case AudioFormat.ENCODING_PCM_8BIT:
								bits = 8;
								break;
							case AudioFormat.ENCODING_PCM_16BIT:
								bits = 16;
								break;
							// continue moves to the next encoding, so any other encoding adds
							// nothing.
							default:
								continue;
						}
						for (int sampleRate : sampleRates) {
							modes.add(channelCount);
							modes.add(bits);
							modes.add(sampleRate);
						}
					}
				}
			}
			// Unboxes into a primitive array whose length is always a multiple of three.
			int[] ret = new int[modes.size()];
			for (int i = 0; i < modes.size(); ++i) {
				ret[i] = modes.get(i);
			}
			return audioInputModes = ret;
		}
		// noinspection deprecation
		audioInputModes = new int[] { 1, 16, new Integer(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)) };
		return audioInputModes;
	}

	/**
	 * Returns the response body with line breaks dropped, since lines are appended without
	 * separators, or an empty string for any status other than 200. Only a read timeout is set;
	 * connecting uses the default.
	 */
	public static String httpGet(String httpGetUrl, int timeoutMillis) throws IOException {
		StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		HttpURLConnection con = (HttpURLConnection) new URL(httpGetUrl).openConnection();
		con.setDoOutput(false);
		con.setRequestMethod("GET");
		con.setRequestProperty("Accept-Charset", "UTF-8");
		con.setReadTimeout(timeoutMillis);
		InputStream in = new BufferedInputStream(con.getInputStream());
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			in.close();
			StrictMode.setThreadPolicy(threadPolicy);
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line);
		}
		reader.close();
		StrictMode.setThreadPolicy(threadPolicy);
		return out.toString();
	}

	/**
	 * Builds a TLS context with no key or trust managers passed in, so the installed defaults
	 * apply, using a new SecureRandom.
	 */
	public static SSLContext bypassedSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new SecureRandom());
		return sslContext;
	}

	/**
	 * Sends vals as the raw request body and, on status 200, reads Content-Length bytes, stopping
	 * early if the stream ends. Any other status yields an empty array. Only the connect timeout
	 * is set.
	 */
	public static byte[] httpPost(String httpGetUrl, byte[] vals, String mimeType, int timeout) throws IOException {
		StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		HttpURLConnection con = (HttpURLConnection) new URL(httpGetUrl).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", mimeType);
		con.setUseCaches(true);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setConnectTimeout(timeout);
		DataOutputStream out = new DataOutputStream(con.getOutputStream());
		out.write(vals);
		out.flush();
		out.close();
		int responseCode = con.getResponseCode();
		if (responseCode == 200) {
			int length = con.getContentLength();
			InputStream raw = con.getInputStream();
			InputStream in = new BufferedInputStream(raw);
			byte[] data = new byte[length];
			int bytesRead = 0;
			while (bytesRead < length) {
				int result = in.read(data, bytesRead, length - bytesRead);
				if (result == -1)
					break;
				bytesRead += result;
			}
			in.close();
			StrictMode.setThreadPolicy(threadPolicy);
			return data;
		}
		StrictMode.setThreadPolicy(threadPolicy);
		return new byte[0];
	}

	/**
	 * Sends input as the body with the given method. It reads the error stream for any status but
	 * 200 and the normal stream otherwise, so a failed request still returns the server's text.
	 * Lines are concatenated without separators.
	 */
	public static HttpResult httpPostOrPut(String httpGetUrl, String method, String input, String mimeType, int timeoutMillis) throws IOException {
		StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		HttpURLConnection con = (HttpURLConnection) new URL(httpGetUrl).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Content-Type", mimeType);
		con.setUseCaches(true);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setConnectTimeout(timeoutMillis);
		DataOutputStream out = new DataOutputStream(con.getOutputStream());
		out.writeBytes(input);
		out.flush();
		out.close();
		int status = con.getResponseCode();
		System.out.println("response code: " + status);
		BufferedReader in;
		String buf = "";
		if (con.getResponseCode() != 200) {
			in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			String line;
			while ((line = in.readLine()) != null) {
				buf += line;
			}
		} else {
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				buf += line;
			}
		}
		in.close();
		StrictMode.setThreadPolicy(threadPolicy);
		return new HttpResult(status, buf);
	}

	/**
	 * Response text from httpPostOrPut, taken from either the error stream or the normal stream.
	 */
	public static class HttpResult {
		public String body;

		// The status is accepted but not kept.
		public HttpResult(int status, String body) {
			this.body = body;
		}
	}

	/**
	 * Copies the list into a same-length array in order; an empty list gives an empty array.
	 */
	public static String[] convertStringList(List<String> inlist) {
		String[] lst = new String[inlist.size()];
		for (int i = 0; i < inlist.size(); ++i) {
			lst[i] = inlist.get(i);
		}
		return lst;
	}

	/**
	 * Builds a jagged array whose rows match each inner list's length, so [[a], [b, c]] gives rows
	 * of length 1 and 2.
	 */
	public static String[][] convert(List<List<String>> inlist) {
		String[][] x = new String[inlist.size()][];
		for (int i = 0; i < inlist.size(); ++i) {
			x[i] = new String[inlist.get(i).size()];
			for (int j = 0; j < x[i].length; ++j) {
				x[i][j] = inlist.get(i).get(j);
			}
		}
		return x;
	}

	/**
	 * Names the entry by the file's canonical path minus root's canonical path and one separator.
	 * With root /data/logs and file /data/logs/a/b.txt the entry is a/b.txt. root must be an
	 * ancestor of file.
	 */
	public static void addToZip(File root, File file, ZipOutputStream stream) throws IOException {
		FileInputStream in = new FileInputStream(file);
		String path = file.getCanonicalPath().substring(root.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
		stream.putNextEntry(new ZipEntry(path));
		byte[] tmp = new byte[1024];
		int read;
		// read returns -1 only at end of file, so the >= 0 test copies every chunk.
		while ((read = in.read(tmp)) >= 0) {
			stream.write(tmp, 0, read);
		}
		stream.closeEntry();
		in.close();
	}

	/**
	 * Zips every regular file below dir into out, using paths relative to dir, so empty
	 * directories leave no entry. Any I/O error is printed and not rethrown, so the caller gets no
	 * signal of failure.
	 */
	public static void writeZipFile(File dir, File out) {
		ArrayList<File> files = new ArrayList<>();
		getAllFiles(dir, files);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(out);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
			for (File f : files) {
				if (!f.isDirectory()) { // we only zip files, not directories
					addToZip(dir, f, zipOutputStream);
				}
			}
			zipOutputStream.close();
			fileOutputStream.close();
		} catch (FileNotFoundException ignore) {
			ignore.printStackTrace();
		} catch (IOException ignore) {
			ignore.printStackTrace();
		}
	}

}
