/*
 * Gathers the file, asset and device helpers the ad code shares through one static instance. Ads
 * are read from getAdDir, while writeFile writes into the app's private norvivia folder in every
 * case. readBytes and readString close the streams passed to them, so callers hand those streams
 * over. The screen figures are read fresh on each call, so they follow rotation and configuration
 * changes.
 */
package com.norvivia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the ad files: the ad folder on external storage when it is writable, else an
 * app-private internal folder; the bundled assets; and the screen figures the layouts use.
 */
final class AdFileManager {
	private static final AdFileManager instance = new AdFileManager();

	static AdFileManager getInstance() {
		return instance;
	}

	/**
	 * True only while the state is MEDIA_MOUNTED, so storage that is read-only or removed counts
	 * as not external.
	 */
	final boolean isExternal() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	final String getAdDir(Context context) {
		if (isExternal())
			return new File(Environment.getExternalStorageDirectory(), "norvivia").getPath();
		return context.getDir("norvivia", Context.MODE_PRIVATE).getPath();
	}

	final boolean writeFile(Context context, String name, byte[] bytes) {
		try {
			return writeFileToDir(context, context.getDir("norvivia", Context.MODE_PRIVATE).getPath(),
					name, bytes);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates missing parent folders and overwrites any file with that name. The stream is closed
	 * even when the write throws, and the IOException reaches the caller.
	 */
	static boolean writeFileToDir(Context context, String dir, String name, byte[] bytes)
			throws IOException {
		File folder = new File(dir);
		folder.mkdirs();
		FileOutputStream output = new FileOutputStream(new File(folder, name));
		try {
			output.write(bytes);
		} finally {
			output.close();
		}
		return true;
	}

	/**
	 * A missing or unreadable file gives null rather than an exception.
	 */
	static byte[] readFile(String dir, String name) {
		try {
			return readBytes(new FileInputStream(new File(dir, name)));
		} catch (IOException e) {
			return null;
		}
	}

	static boolean fileExists(String dir, String name) {
		return new File(dir, name).exists();
	}

	/**
	 * Searches the folder tree below dir, folder by folder, and gives the first match's path
	 * relative to dir.
	 */
	final String findFile(String dir, String name) {
		// All plain files of one folder are checked before any subfolder, so a match nearer dir
		// wins. For example, a dir holding both index.html and x/index.html gives index.html; one
		// holding only x/index.html gives x/index.html. A missing dir gives null.
		File[] files = new File(dir).listFiles();
		if (files == null)
			return null;
		for (File file : files) {
			if (file.isFile() && file.getName().equals(name))
				return name;
		}
		for (File file : files) {
			String found = file.isDirectory() ? findFile(file.getPath(), name) : null;
			if (found != null)
				return file.getName() + "/" + found;
		}
		return null;
	}

	/**
	 * Takes a bare name in the ad folder or a full path. A folder, such as an unzipped Html ad, is
	 * removed whole.
	 */
	final boolean deleteFile(Context context, String name) {
		if (name == null)
			return false;
		// A leading slash marks a full path; any other name is taken relative to the current ad
		// folder, which depends on whether external storage is mounted.
		File file = name.startsWith("/") ? new File(name) : new File(getAdDir(context), name);
		if (file.isDirectory())
			return deleteDirectory(file.getPath());
		return file.delete();
	}

	final boolean deleteDirectory(String path) {
		// The folder is emptied first, because File.delete does not remove a folder that still has
		// contents.
		clearDirectory(path);
		return new File(path).delete();
	}

	final void clearDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			// Subfolders recurse through deleteDirectory, so the tree is removed from the bottom
			// up; a failed single delete is not reported.
			if (file.isDirectory())
				deleteDirectory(file.getPath());
			else
				file.delete();
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	final int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	final int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 0 in portrait, 1 in landscape.
	 */
	final int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}

	/**
	 * 0 for a phone, 1 for a tablet (a large or extra-large screen).
	 */
	final int getDeviceType(Context context) {
		// Keeps only the size bits; large and extra-large screens both compare at or above
		// SCREENLAYOUT_SIZE_LARGE, so both count as a tablet.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}

	/**
	 * Gives null when there is no such asset.
	 */
	static InputStream openAsset(Context context, String name) {
		try {
			return context.getAssets().open(name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static Drawable loadDrawable(Context context, String name) {
		return new BitmapDrawable(context.getResources(), openAsset(context, name));
	}

	static String readString(InputStream stream) throws IOException {
		return new String(readBytes(stream), "UTF-8");
	}

	static byte[] readBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			// Reads in 4096-byte chunks until end of stream; the finally closes the stream even
			// when a read throws.
			while ((read = stream.read(buffer)) != -1)
				output.write(buffer, 0, read);
		} finally {
			stream.close();
		}
		return output.toByteArray();
	}

	static String appendParams(String url, String params) {
		// Adds ? when the URL has no query yet and & otherwise. Appending a=1 to h/ad gives
		// h/ad?a=1, and appending it to h/ad?k=v gives h/ad?k=v&a=1.
		return url + (url.indexOf('?') == -1 ? "?" : "&") + params;
	}

	/**
	 * The device model, the OS version and the time of the hit in milliseconds.
	 */
	static String getTrackingParams() {
		// The time is read at call time, so each hit carries its own timestamp.
		return AdRequester.query("model", Build.MODEL, "os", Build.VERSION.RELEASE, "time",
				String.valueOf(System.currentTimeMillis()));
	}
}
