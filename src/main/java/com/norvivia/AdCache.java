/*
 * Keeps a size-limited on-disk cache of downloaded ads, indexed by a JSON config read from
 * cfg.bin, or from temp.bin if that fails. The index's "ad" array lists each cached file's name,
 * url, size and time, and its "useSize" holds their total. isAdCached and cleanExpired load the
 * index themselves, while cacheAd loads it through getFreeSpace. prepareAd then writes or checks
 * the ad's files, evicting entries from the front of the array when space is short, and recordAd
 * appends the new entry and rewrites cfg.bin. The limit depends on whether storage is external,
 * and Html ads arrive as zip archives that unzipTo extracts under the ad directory.
 */
package com.norvivia;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdCache {
	/**
	 * Both limits are private, so only setCacheLimitMb changes one, and it touches only this
	 * internal figure.
	 */
	private static double internalCacheMb = 2048;
	private static double externalCacheMb = (10 * 1024);

	/**
	 * Index shared by every method below; adList normally refers to config's "ad" array, and
	 * recordAd re-reads it from config before appending.
	 */
	private JSONObject config = null;
	private JSONArray adList = null;

	/**
	 * A null read makes new String throw, which is caught like a parse error. When both files
	 * fail, the ad directory is passed to deleteDirectory and an empty index with useSize 0 is
	 * started. Each call reloads from disk, discarding any unsaved change held in config.
	 */
	private JSONObject loadConfig(Context context) {
		byte[] configBytes = AdFileManager.readFile(
				AdFileManager.getInstance().getAdDir(context), "cfg.bin");
		try {
			this.config = new JSONObject(new String(configBytes));
			this.adList = this.config.getJSONArray("ad");
		} catch (Exception configError) {
			byte[] tempBytes = AdFileManager.readFile(
					AdFileManager.getInstance().getAdDir(context),
					"temp.bin");
			try {
				this.config = new JSONObject(new String(tempBytes));
				this.adList = this.config.getJSONArray("ad");
			} catch (Exception tempError) {
				AdFileManager.getInstance().deleteDirectory(
						AdFileManager.getInstance().getAdDir(context));
				this.config = new JSONObject();
				try {
					this.config.put("useSize", 0L);
					this.adList = new JSONArray();
					this.config.put("ad", this.adList);
				} catch (Exception initError) {
					initError.printStackTrace();
				}
			}
		}
		return this.config;
	}

	/**
	 * Reloads the index and returns true on the first entry whose url matches the ad's URL and
	 * whose named file still exists in the ad directory; a matching entry without its file is
	 * skipped, and any error yields false.
	 */
	final boolean isAdCached(NorviViaAdView adView,
			AdData ad) {
		loadConfig(adView.getContext());
		try {
			for (int i = 0; i < this.adList.length(); i++) {
				JSONObject entry = this.adList.getJSONObject(i);
				if (!entry.getString("url").equals(
						ad.getUrl()))
					continue;
				if (AdFileManager.fileExists(AdFileManager.getInstance()
						.getAdDir(adView.getContext()),
						entry.getString("name")))
					return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Limit minus the recorded total, e.g. a limit of 2097152 with useSize 500000 leaves 1597152;
	 * the result goes negative when the total exceeds the limit, and is -1 on a JSON error.
	 * Loading here is what leaves config ready for prepareAd.
	 */
	private long getFreeSpace(Context context) {
		try {
			loadConfig(context);
			return getCacheLimitBytes() - this.config.getLong("useSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1L;
	}

	final boolean cacheAd(NorviViaAdView adView,
			AdData ad) {
		Context context = adView.getContext();
		String adDir = AdFileManager.getInstance().getAdDir(context);
		// ad.getData() must be non-null even for Image ads, since ByteArrayInputStream throws
		// NullPointerException on a null array; dataSize is the length setData recorded.
		ByteArrayInputStream dataStream = new ByteArrayInputStream(
				ad.getData());
		long freeSpace = getFreeSpace(adView.getContext());
		long requiredSize = ad.dataSize;
		// Html ads are unzipped before the space check, so the required size becomes the sum of
		// the entries' extracted sizes. If unzipping throws, the size stays dataSize.
		if (ad.type == AdType.Html)
			try {
				requiredSize = unzipTo(dataStream, adDir + "/" + ad.getFileName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		return prepareAd(adView, ad,
				freeSpace, requiredSize);
	}

	private boolean prepareAd(NorviViaAdView adView,
			AdData ad, long freeSpace, long requiredSize) {
		boolean saved = false;
		String adDir = AdFileManager.getInstance().getAdDir(
				adView.getContext());
		// Fits: an Html ad counts as saved when its entry page is found among the extracted files,
		// an Image ad when saveAdFile writes the bytes; any other type stays unsaved.
		if (requiredSize <= freeSpace) {
			try {
				if (ad.type == AdType.Html) {
					if (AdFileManager.getInstance().findFile(adDir + "/" + ad.getFileName(),
							ad.type.getEntryPage()) != null)
						saved = true;
				} else if (ad.type == AdType.Image) {
					saved = saveAdFile(adView.getContext(), ad);
				}
				return saved;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (saved)
					recordAd(adView.getContext(), ad,
							requiredSize);
				else
					AdFileManager.getInstance().deleteFile(
							adView.getContext(),
							ad.getFileName());
				ad.data = null;
			}
		}
		// Not enough room: evict the oldest entries until the ad fits, then retry. When even
		// evicting every entry leaves too little room, the ad can't be cached.
		try {
			// Example: freeSpace 100, useSize 400 and requiredSize 600 give 500 < 600, so the ad
			// is dropped without evicting anything.
			if (freeSpace + this.config.getLong("useSize") < requiredSize) {
				AdFileManager.getInstance().deleteFile(adView.getContext(),
						ad.getFileName());
				return false;
			}
			long keptSize = 0L;
			int firstKept = 0;
			// Deletes entries from index position 0 onward, the order recordAd appended them, and
			// stops once freeSpace strictly exceeds requiredSize. Example: free 100, required 250,
			// entries of 100 and 200; after the first, 200 is not above 250, after the second 400
			// is, so firstKept becomes 2.
			for (int i = 0; i < this.adList.length(); i++) {
				JSONObject entry = this.adList.getJSONObject(i);
				long entrySize = entry.getLong("useSize");
				String name = entry.getString("name");
				AdFileManager.getInstance().deleteFile(
						adView.getContext(), adDir + "/" + name);
				freeSpace += entrySize;
				firstKept = i + 1;
				if (freeSpace > requiredSize)
					break;
			}
			// Rebuilds the index from the survivors and recomputes useSize from their sizes alone;
			// the recursive call then re-checks requiredSize <= freeSpace with the enlarged free
			// space.
			JSONArray kept = new JSONArray();
			for (int k = firstKept; k < this.adList.length(); k++) {
				JSONObject entry = this.adList.getJSONObject(k);
				keptSize += entry.getLong("useSize");
				kept.put(entry);
			}
			this.config.remove("ad");
			this.config.put("ad", kept);
			this.config.put("useSize", keptSize);
			return prepareAd(adView, ad,
					freeSpace, requiredSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes ad.data into the ad directory on external storage, or through writeFile otherwise;
	 * any exception is swallowed and reported as false.
	 */
	private static boolean saveAdFile(Context context, AdData ad) {
		try {
			if (AdFileManager.getInstance().isExternal())
				return AdFileManager.writeFileToDir(
						context,
						AdFileManager.getInstance()
								.getAdDir(context),
						ad.getFileName(), ad.data);
			return AdFileManager.getInstance().writeFile(
					context, ad.getFileName(), ad.data);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Appends name, time, size and url for the ad, adds size to the running total, then serialises
	 * the whole index to cfg.bin on the matching storage; returns false if building the entry or
	 * the external write fails.
	 */
	private boolean recordAd(Context context, AdData ad, long size) {
		JSONObject entry = new JSONObject();
		try {
			entry.put("name", ad.getFileName());
			entry.put("time", System.currentTimeMillis());
			entry.put("useSize", size);
			entry.put("url", ad.getUrl());
			this.adList = this.config.getJSONArray("ad");
			this.adList.put(entry);
			this.config.put("ad", this.adList);
			this.config.put("useSize", this.config.getLong("useSize") + size);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		if (AdFileManager.getInstance().isExternal())
			try {
				return AdFileManager.writeFileToDir(context,
						AdFileManager.getInstance().getAdDir(context),
						"cfg.bin", this.config.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		return AdFileManager.getInstance().writeFile(context, "cfg.bin",
				this.config.toString().getBytes());
	}

	/**
	 * Keeps entries at most 30 days old and deletes the files of the rest, then saves the pruned
	 * index and clears config and adList so the next caller reloads from disk. On any error the
	 * whole ad directory is cleared instead; the result is true either way.
	 */
	final boolean cleanExpired(Context context) {
		loadConfig(context);
		try {
			JSONArray kept = new JSONArray();
			long keptSize = 0L;
			for (int i = 0; i < this.adList.length(); i++) {
				JSONObject entry = this.adList.getJSONObject(i);
				// Entries older than 30 days are deleted
				if ((System.currentTimeMillis() - entry
						.getLong("time")) / 1000.0D / 60.0D / 60.0D / 24.0D <= 30.0D) {
					keptSize += entry.getLong("useSize");
					kept.put(entry);
					continue;
				}
				// Reached only for entries past the limit, e.g. 30.5 days old; an entry exactly
				// 30.0 days old is still kept.
				String name = entry.getString("name");
				AdFileManager
						.getInstance()
						.deleteFile(
								context,
								new StringBuilder(String.valueOf(AdFileManager
										.getInstance().getAdDir(context)))
										.append("/").append(name).toString());
			}
			this.config.put("ad", kept);
			this.config.put("useSize", keptSize);
			if (AdFileManager.getInstance().isExternal())
				AdFileManager.writeFileToDir(context, AdFileManager
						.getInstance().getAdDir(context), "cfg.bin",
						this.config.toString().getBytes());
			else
				AdFileManager.getInstance().writeFile(context,
						"cfg.bin", this.config.toString().getBytes());
			this.adList = null;
			this.config = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			AdFileManager
					.getInstance()
					.clearDirectory(
							AdFileManager.getInstance().getAdDir(context));
		}
		return true;
	}

	/**
	 * True only when the length is strictly below the current limit: against the internal default
	 * of 2097152, 2097151 passes but 2097152 does not.
	 */
	final static boolean hasRoomFor(long dataLength) {
		if (dataLength < getCacheLimitBytes())
			return true;
		return false;
	}

	/**
	 * Picks the external or internal figure and multiplies it by 1024, truncating toward zero:
	 * 2048 gives 2097152, 10240 gives 10485760, 1.5 gives 1536.
	 */
	private static long getCacheLimitBytes() {
		double limitMb = internalCacheMb;
		if (AdFileManager.getInstance().isExternal())
			limitMb = externalCacheMb;
		return (long) (limitMb * 1024.0D);
	}

	/**
	 * Accepts only values in (0, 2048]; anything else, such as 4096 or 0, is ignored without
	 * notice, and the external limit never changes.
	 */
	final static void setCacheLimitMb(double cacheLimitMb) {
		if (cacheLimitMb <= 2048 && cacheLimitMb > 0.0D)
			internalCacheMb = cacheLimitMb;
	}

	/**
	 * Removes any previous extraction first so stale files don't survive. The returned total sums
	 * the bytes extracted, as a streamed entry's declared size may be unknown.
	 */
	private static long unzipTo(InputStream stream, String targetFolder)
			throws IOException {
		long totalFileSize = 0L;
		ZipInputStream zipInput = new ZipInputStream(stream);
		ZipEntry currentEntry = null;
		File folder = new File(targetFolder);
		if (folder.exists()) {
			AdFileManager.getInstance().deleteDirectory(targetFolder);
		}
		folder.mkdirs();

		try {
			while ((currentEntry = zipInput.getNextEntry()) != null) {
				String name = currentEntry.getName();
				// Directory names end in a separator, which is cut off before the folder is made.
				// File entries get no parent folders created, so createNewFile throws unless an
				// earlier entry made that folder.
				if (currentEntry.isDirectory()) {
					Log.d("norviVia SDK", name + "is a folder");
					name = name.substring(0, name.length() - 1);
					File folderPath = resolveEntry(folder, new File(targetFolder
							+ File.separator + name));
					folderPath.mkdirs();
					continue;
				}
				Log.d("norviVia SDK", name + "is a normal file");
				// resolveEntry throws IOException for names that resolve outside the target, such
				// as ../x, which ends the whole extraction.
				File outputFile = resolveEntry(folder, new File(targetFolder
						+ File.separator + name));
				outputFile.createNewFile();
				FileOutputStream fileOutput = new FileOutputStream(outputFile);
				int readLen = 0;
				byte[] buffer = new byte[1024];
				try {
					while ((readLen = zipInput.read(buffer)) != -1) {
						fileOutput.write(buffer, 0, readLen);
						fileOutput.flush();
						totalFileSize += readLen;
					}
				} finally {
					fileOutput.close();
				}
			}
		} finally {
			zipInput.close();
		}
		return totalFileSize;
	}

	/**
	 * Canonical paths resolve .. segments, so the check compares real locations: with base /d/ads,
	 * /d/ads/img/a.png passes while /d/other/a.png fails, and the separator suffix keeps /d/ads2
	 * from passing as a prefix.
	 */
	private static File resolveEntry(File folder, File target)
			throws IOException {
		String base = folder.getCanonicalPath();
		String path = target.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(base + File.separator))
			throw new IOException("Zip entry outside target folder: "
					+ target.getPath());
		return target;
	}
}
