/*
 * Holds one ad as parsed from its XML description and links it to the on-disk cache. AdXmlHandler
 * feeds handleStartElement and handleEndElement with the enclosing section name as qName and the
 * actual element as localName. Those calls fill the attribute table, the image candidates and the
 * click, gateway, tracking and share parts. getBestImage then picks one candidate and sets type,
 * from which getUrl and getFileName derive the cache key. loadFromCache must run before
 * saveToCache, since only it creates the AdCache that saveToCache uses.
 */
package com.norvivia;

import android.content.Context;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;

final class AdData {
	private static String subjectKey = "subject";
	private static String contentKey = "content";

	private ArrayList<AdSpec> images = new ArrayList<AdSpec>();
	boolean enabled = true;
	Hashtable<String, String> adAttributes = new Hashtable<String, String>();
	byte[] data;
	protected int dataSize = 0;
	String description = "";
	AdAction clickTarget;
	AdGateway gateway;
	TrackingInfo tracks;
	AdType type = AdType.Image;

	DirectLink directLink;
	AdExtras adExtras;

	private AdSpec selectedImage = null;

	private String cachedFileName = null;

	private AdCache cache;

	protected final void handleStartElement(Context context,
			String localName, String qName, Attributes attributes) {
		if (qName.equals("ad")) {
			int count = attributes.getLength();
			for (int i = 0; i < count; i++) {
				String name = attributes.getLocalName(i);
				String value = attributes.getValue(name);
				adAttributes.put(name, value);
			}
			return;
		}

		else if (qName.equals("img")) {
			AdSpec spec = new AdSpec();
			if (localName.equals("img")) {
				// duration and downloadBase are static on AdSpec, shared by all ads; each url
				// child joins whatever base is current when it is parsed.
				AdSpec.duration = attributes.getValue("duration");
				AdSpec.downloadBase = attributes.getValue("dld_base");
			} else if (localName.equals("url")) {
				spec.width = attributes.getValue("width");
				spec.height = attributes.getValue("height");
				spec.value = attributes.getValue("value");
				spec.url = AdSpec.downloadBase + spec.value;
				// The smaller of the two screen-to-image ratios becomes scale, so the image fits
				// both ways: 640x100 on a 1080x1920 screen gives 1.6875 and 19.2, so scale is
				// 1.6875. A missing or non-numeric size makes parseInt throw
				// NumberFormatException.
				double width = Integer.parseInt(spec.width);
				double height = Integer.parseInt(spec.height);
				double screenWidth = AdFileManager.getInstance().getScreenWidth(
						context);
				double screenHeight = AdFileManager.getInstance().getScreenHeight(
						context);
				spec.widthRatio = (screenWidth / width);
				spec.heightRatio = (screenHeight / height);
				if (spec.widthRatio < spec.heightRatio)
					spec.scale = spec.widthRatio;
				else
					spec.scale = spec.heightRatio;
				this.images.add(spec);
			}
			this.type = AdType.Image;
			return;
		}

		else if (qName.equals("gateway")) {
			this.gateway = new AdGateway();
			this.gateway.url = attributes.getValue("url");
		}

		else if (qName.equals("clk")) {
			// The first clk element decides the action's kind through AdAction.create; later ones
			// in the section only feed that same object.
			if (this.clickTarget == null) {
				this.clickTarget = AdAction.create(localName, attributes);
			}
			this.clickTarget.startElement(localName, attributes);
		}

		else if (qName.equals("tracks")) {
			if (this.tracks == null) {
				this.tracks = new TrackingInfo();
			}
			TrackingInfo.startElement(localName, attributes);
		}

		else if (qName.equals("share")) {
			if (this.adExtras == null)
				this.adExtras = new AdExtras();
			if (localName.equals("share"))
				this.adExtras.style = attributes.getValue("style");
		}
	}

	public final void handleEndElement(String localName, String qName,
			String ch) {
		if (qName.equals("ad")) {
			return;
		} else if (qName.equals("img")) {
			return;
		} else if (qName.equals("gateway")) {
			return;
		} else if (qName.equals("clk")) {
			if (this.clickTarget == null)
				return;
			this.clickTarget.endElement(localName, ch);
		} else if (qName.equals("share")) {
			// adExtras was created when the share section started, so the content child's text
			// lands on it.
			if (localName.equals(contentKey))
				this.adExtras.content = ch;
		} else if (qName.equals("tracks")) {
			if (this.tracks == null)
				return;
			this.tracks.endElement(localName, qName, ch);
		}
	}

	// Banners pick the image whose width ratio is closest to 1, other ads the closest overall scale.
	protected final AdSpec getBestImage() {
		if (this.selectedImage == null) {
			if (this.images.size() > 0) {
				// Needs the ad element to carry a type attribute, since get returns null
				// otherwise. Only a strictly smaller distance replaces the pick, so ties keep the
				// earlier candidate; width ratios 1.2 and 0.9 give distances 0.2 and 0.1, picking
				// the second.
				if (this.adAttributes.get("type").equals("banner")) {
					double closest = 268435454.0D;
					for (int i = 0; i < this.images.size(); i++) {
						AdSpec spec = this.images.get(i);
						double distance = Math.abs(spec.widthRatio - 1.0D);
						if (closest > distance) {
							closest = distance;
							this.selectedImage = spec;
						}
					}
				} else {
					double closest = 268435454.0D;
					for (int j = 0; j < this.images.size(); j++) {
						AdSpec spec = this.images.get(j);
						double distance = Math.abs(spec.scale - 1.0D);
						if (closest > distance) {
							closest = distance;
							this.selectedImage = spec;
						}
					}
				}
			}
			if (this.selectedImage != null) {
				if (this.selectedImage.url == null) {
					this.selectedImage = null;
					return this.selectedImage;
				}
				// Adding one makes i zero when there is no dot and equal to the length when the
				// dot is last, so both skip typing; .../b.png yields png. An extension that is
				// neither web nor image leaves type unchanged.
				int i = this.selectedImage.url.lastIndexOf('.') + 1;
				if (i > 0 && i < this.selectedImage.url.length()) {
					String extension = this.selectedImage.url.substring(i);
					if (MediaTypes.isWeb(extension)) {
						if (this.selectedImage.url.endsWith("html.zip")) {
							this.type = AdType.Html;
							this.type.setFileName("html.zip");
							this.type
									.setEntryPage("hdtmobileindex.html");
						} else {
							this.type.setFileName(extension);
						}
					} else if (MediaTypes.isImage(extension)) {
						this.type = AdType.Image;
						this.type.setFileName(extension);
					}
				}
			}
		}
		return this.selectedImage;
	}

	final String getUrl() {
		if (this.directLink != null)
			return this.directLink.url;
		AdSpec spec = getBestImage();
		if (spec != null)
			return spec.url;
		return null;
	}

	/**
	 * Stores the name after the first non-null result: the hex MD5 digest of the chosen URL, plus
	 * the URL's last dotted suffix with its dot for Image ads only, so .../a.png gets digest plus
	 * .png while an html.zip ad gets the bare digest. getBestImage runs first, so type is settled
	 * before that choice, and a null result is recomputed on the next call.
	 */
	final String getFileName() {
		if (this.cachedFileName != null)
			return this.cachedFileName;
		String url = null;
		String extension = null;
		String fileName = null;
		if (this.directLink != null) {
			url = this.directLink.url;
		} else {
			AdSpec spec = getBestImage();
			if (spec != null)
				url = spec.url;
		}
		if (url != null) {
			int i = url.lastIndexOf('.');
			if (i >= 0)
				extension = url.substring(i);
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				fileName = AdFileManager.toHex(digest.digest(url
						.getBytes()));
				if ((extension != null) && (this.type == AdType.Image))
					fileName += extension;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.cachedFileName = fileName;
		return fileName;
	}

	final boolean loadFromCache(NorviViaAdView adView) {
		this.cache = new AdCache();
		return this.cache.isAdCached(adView, this);
	}

	final boolean saveToCache(NorviViaAdView adView) {
		return this.cache.cacheAd(adView, this);
	}

	/**
	 * The recorded length is the required size for Image ads; a null array throws here.
	 */
	public final void setData(byte[] data) {
		this.data = data;
		this.dataSize = data.length;
	}

	public final byte[] getData() {
		return this.data;
	}
}
