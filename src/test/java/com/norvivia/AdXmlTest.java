/*
 * Feeds ad XML through TestHost.parseAd and checks the resulting AdData: the chosen file URL, ad
 * type, cache file name, click action, tracking URLs, gateway and share extras. The cache file
 * name is the hex MD5 of the full URL, with the extension kept for images but not for html zips.
 * The img duration goes into the static AdSpec.duration.
 */
package com.norvivia;

import static com.norvivia.TestHost.parseAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad XML, through AdXmlHandler into AdData. The screen is 320x470.
 */
@RunWith(RobolectricTestRunner.class)
public class AdXmlTest {
	/**
	 * Hashes the same way the cache names files, using AdFileManager.toHex over the MD5 digest.
	 */
	private static String md5(String text) throws Exception {
		return AdFileManager.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}

	@Test
	public void bannerTakesTheImageWhoseWidthIsClosestToTheScreens() throws Exception {
		// The screen is 320 wide, so the 320 image (difference 0) wins over the 480 one
		// (difference 160). Its URL is dld_base plus value.
		AdData ad = parseAd("<ad type=\"banner\"><img duration=\"8\" dld_base=\"http://ads.test/f/\">"
				+ "<url width=\"480\" height=\"75\" value=\"b480.png\"/>"
				+ "<url width=\"320\" height=\"50\" value=\"b320.png\"/></img>"
				+ "<clk type=\"url\" url=\"http://ads.test/landing\"/>"
				+ "<share style=\"text\"><content>Hi\n\nthere</content></share>"
				+ "<tracks><impression>http://ads.test/imp</impression><click>http://ads.test/clk</click></tracks>"
				+ "<gateway url=\"http://ads.test/gw\"/></ad>");
		assertEquals("http://ads.test/f/b320.png", ad.getUrl());
		assertEquals(AdType.Image, ad.type);
		assertEquals(md5("http://ads.test/f/b320.png") + ".png", ad.getFileName());
		assertEquals("8", AdSpec.duration);
		assertEquals("http://ads.test/landing", ((UrlAction) ad.clickTarget).url);
		assertEquals(Arrays.asList("http://ads.test/imp"), ad.tracks.impressionUrls);
		assertEquals(Arrays.asList("http://ads.test/clk"), ad.tracks.clickUrls);
		assertEquals("http://ads.test/gw", ad.gateway.url);
		assertEquals("Hi\n\nthere", ad.adExtras.content);
		assertEquals("text", ad.adExtras.style);
	}

	@Test
	public void fullScreenTakesTheClosestScaleAndAnHtmlZipIsAnHtmlAd() throws Exception {
		// Against a 320x470 screen, 320x480 is closer than 480x800. A .html.zip file makes an
		// AdType.Html ad with the entry page hdtmobileindex.html.
		AdData ad = parseAd("<ad type=\"fullscreen\"><img dld_base=\"http://ads.test/f/\">"
				+ "<url width=\"480\" height=\"800\" value=\"f480.html.zip\"/>"
				+ "<url width=\"320\" height=\"480\" value=\"f320.html.zip\"/></img>"
				+ "<clk type=\"mail\"><recipient>shop@ads.test</recipient><subject>Offer</subject>"
				+ "<body>Half price</body></clk></ad>");
		assertEquals("http://ads.test/f/f320.html.zip", ad.getUrl());
		assertEquals(AdType.Html, ad.type);
		assertEquals("hdtmobileindex.html", ad.type.getEntryPage());
		assertEquals(md5("http://ads.test/f/f320.html.zip"), ad.getFileName());
		// A mail clk builds a MailInfo from its recipient, subject and body child elements.
		MailInfo mail = (MailInfo) ad.clickTarget;
		assertEquals("shop@ads.test", mail.recipient);
		assertEquals("Offer", mail.subject);
		assertEquals("Half price", mail.body);
	}

	@Test
	public void clickOfNoKnownKindDoesNothing() throws Exception {
		// A clk type of video matches no known kind, so the click becomes a NoOpAction.
		AdData ad = parseAd("<ad type=\"banner\"><clk type=\"video\" url=\"http://ads.test/v\"/></ad>");
		assertTrue(ad.clickTarget instanceof NoOpAction);
	}
}
