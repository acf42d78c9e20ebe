/*
 * Drives the disk cache through AdData.loadFromCache and saveToCache on a FULLSCREEN view, and
 * checks the results by reading the cfg.bin JSON index, whose "ad" array holds entries with name,
 * useSize and time. The tests cover image saves, unpacking an html zip to its entry page, and
 * refusing zips that are oversize, lack the entry page or hold paths that climb out. They also
 * cover oldest-first eviction, the thirty-day expiry and the bounds on the cache size. The cache
 * size set through the view is read by the static AdCache.hasRoomFor, so it is shared across
 * tests.
 */
package com.norvivia;

import static com.norvivia.TestHost.parseAd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvivia.stubs.StubAdServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The disk cache, as the refresh task uses it: loadFromCache, then saveToCache.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCacheTest {
	private NorviViaAdView view;
	private String dir;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new NorviViaAdView(activity, NorviViaAdType.FULLSCREEN, "cache-space");
		dir = AdFileManager.getInstance().getAdDir(activity);
	}

	@After
	public void tearDown() {
		// Restores the 2048 size that cacheSizeOutsideZeroTo2048IsIgnored relies on; without this,
		// a test that shrinks the cache would leak into later tests.
		view.setCacheSize(2048);
	}

	private static AdData ad(String fileName, byte[] data) throws Exception {
		AdData ad = parseAd("<ad type=\"fullscreen\"><img dld_base=\"http://ads.test/\">"
				+ "<url width=\"320\" height=\"480\" value=\"" + fileName + "\"/></img></ad>");
		// As the download does, the file's URL is asked for before the data is set.
		ad.getUrl();
		ad.setData(data);
		return ad;
	}

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes());
		zip.close();
		return bytes.toByteArray();
	}

	private JSONArray index() throws Exception {
		return new JSONObject(new String(AdFileManager.readFile(dir, "cfg.bin"))).getJSONArray("ad");
	}

	/**
	 * Asserts that the ad is not yet cached before saving it, so each call within one test needs a
	 * file name not saved before.
	 */
	private AdData save(String fileName, byte[] data) throws Exception {
		AdData ad = ad(fileName, data);
		assertFalse(ad.loadFromCache(view));
		assertTrue(ad.saveToCache(view));
		return ad;
	}

	@Test
	public void imageAdIsSavedIndexedAndFoundAgain() throws Exception {
		byte[] data = new byte[100];
		data[7] = 42;
		// A 100-byte image is stored under a name that keeps its .png extension, and its useSize
		// is the byte count, 100.
		String name = save("a.png", data).getFileName();
		assertTrue(name.endsWith(".png"));
		assertArrayEquals(data, AdFileManager.readFile(dir, name));
		assertEquals(name, index().getJSONObject(0).getString("name"));
		assertEquals(100, index().getJSONObject(0).getLong("useSize"));
		// A fresh AdData for the same URL finds the saved file, as the next refresh would.
		assertTrue(ad("a.png", data).loadFromCache(view));
	}

	@Test
	public void htmlZipIsUnzippedAndItsEntryPageFound() throws Exception {
		// The zip is unpacked into a directory named by the ad's file name, and useSize is the
		// unpacked length: "<html>ad</html>" is 15 characters. The later lookup with empty data
		// succeeds because that directory already exists.
		AdData ad = save("a.html.zip", StubAdServer.htmlZip("<html>ad</html>"));
		assertTrue(new File(dir, ad.getFileName() + "/page/hdtmobileindex.html").isFile());
		assertEquals(ad.getFileName(), index().getJSONObject(0).getString("name"));
		assertEquals("<html>ad</html>".length(), index().getJSONObject(0).getLong("useSize"));
		assertTrue(ad("a.html.zip", new byte[0]).loadFromCache(view));
		// Another zip's entry page is not this one's.
		AdData noPage = ad("b.html.zip", zip("other.html", "<html>b</html>"));
		assertFalse(noPage.loadFromCache(view));
		assertFalse(noPage.saveToCache(view));
	}

	@Test
	public void htmlAdLargerUnzippedThanTheCacheIsRefusedAndRemoved() throws Exception {
		// A cache size of 1 allows just under 1024 bytes. The 5000 repeated 'a' characters zip to
		// far less, so hasRoomFor passes on the download size. Unpacked they exceed 1024, so the
		// save fails and removes its directory, leaving kept.png and its single index entry.
		view.setCacheSize(1);
		String kept = save("kept.png", new byte[100]).getFileName();
		char[] page = new char[5000];
		Arrays.fill(page, 'a');
		AdData ad = ad("big.html.zip", zip("hdtmobileindex.html", new String(page)));
		assertTrue(AdCache.hasRoomFor(ad.dataSize));
		assertFalse(ad.loadFromCache(view));
		assertFalse(ad.saveToCache(view));
		assertFalse(new File(dir, ad.getFileName()).exists());
		assertTrue(new File(dir, kept).exists());
		assertEquals(1, index().length());
	}

	@Test
	public void fullCacheEvictsTheOldestEntries() throws Exception {
		// Each 600-byte file fits alone, but together they make 1200, more than 1024, so saving
		// the second evicts the first.
		view.setCacheSize(1);
		String first = save("first.png", new byte[600]).getFileName();
		String second = save("second.png", new byte[600]).getFileName();
		assertFalse(new File(dir, first).exists());
		assertTrue(new File(dir, second).exists());
		assertEquals(1, index().length());
		assertEquals(second, index().getJSONObject(0).getString("name"));
	}

	@Test
	public void cleanExpiredDropsEntriesOlderThanThirtyDays() throws Exception {
		String old = save("old.png", new byte[10]).getFileName();
		String recent = save("recent.png", new byte[10]).getFileName();
		// Backdates the first index entry by 31 days and rewrites cfg.bin, so cleanExpired drops
		// only that file and its entry.
		JSONObject config = new JSONObject(new String(AdFileManager.readFile(dir, "cfg.bin")));
		config.getJSONArray("ad").getJSONObject(0).put("time",
				System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		AdFileManager.writeFileToDir(view.getContext(), dir, "cfg.bin", config.toString().getBytes());
		new AdCache().cleanExpired(view.getContext());
		assertFalse(new File(dir, old).exists());
		assertTrue(new File(dir, recent).exists());
		assertEquals(1, index().length());
		assertEquals(recent, index().getJSONObject(0).getString("name"));
	}

	@Test
	public void zipEntryClimbingOutIsRefused() throws Exception {
		// The entry name "../../evil.html" would resolve above the cache directory; both the cache
		// check and the save refuse it, and no file appears in the directory or its parent.
		AdData ad = ad("evil.html.zip", zip("../../evil.html", "<html>evil</html>"));
		assertFalse(ad.loadFromCache(view));
		assertFalse(ad.saveToCache(view));
		assertFalse(new File(new File(dir).getParentFile(), "evil.html").exists());
		assertFalse(new File(dir, "evil.html").exists());
	}

	@Test
	public void cacheSizeOutsideZeroTo2048IsIgnored() {
		// Zero and 4096 are both ignored, leaving 2048. The limit is strict: 2048*1024-1 bytes
		// fit, and exactly 2048*1024 do not; likewise 1023 and 1024 for a size of 1.
		view.setCacheSize(0);
		view.setCacheSize(4096);
		assertTrue(AdCache.hasRoomFor(2048 * 1024 - 1));
		assertFalse(AdCache.hasRoomFor(2048 * 1024));
		view.setCacheSize(1);
		assertTrue(AdCache.hasRoomFor(1023));
		assertFalse(AdCache.hasRoomFor(1024));
	}
}
