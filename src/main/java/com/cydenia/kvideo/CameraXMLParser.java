/*
 * Reads the camera's XML answers with a pull parser, one method per document kind. Each method
 * opens the stream through newParser, which requires the expected root element, and then reads
 * attributes from the root or walks the events to the end of the document. parse builds the
 * settings structure that CameraSettingsAdapter shows: Section objects holding attribute maps. It
 * also records the preset in an instance field, so that field reflects the last settings document
 * read with this parser object.
 */
package com.cydenia.kvideo;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the camera's XML answers: the video list, a video's details, the camera status and
 * the settings documents.
 */
public class CameraXMLParser {
	/**
	 * Namespace processing is off, so attributes are looked up with a null namespace.
	 */
	private static final String ns = null;

	// preset attribute of the last settings document parsed
	public int currentPreset = 0;

	/** A named group of settings items (HashMap of the item's attributes) */
	public static class Section {
		public String name;
		public ArrayList<Object> items = new ArrayList<Object>();
	}

	/** One choice of an enum setting */
	public static class MyEnum {
		public String name;
		public boolean selected;
		public String description;

		public MyEnum(String name, boolean selected, String description) {
			this.name = name;
			this.selected = selected;
			this.description = description;
		}
	}

	/**
	 * Leaves the parser on the root's start tag. require throws XmlPullParserException when the
	 * first element is not root, so every caller rejects a document of the wrong kind.
	 */
	private static XmlPullParser newParser(InputStream is, String root) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(is, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ns, root);
		return parser;
	}

	/**
	 * Parses &lt;videos&gt;&lt;video name="N"/&gt;...&lt;/videos&gt;
	 */
	public ArrayList<CameraRequestHelper.Video> parseVideoList(InputStream is) throws XmlPullParserException, IOException {
		ArrayList<CameraRequestHelper.Video> videos = new ArrayList<CameraRequestHelper.Video>();
		XmlPullParser parser = newParser(is, "videos");
		int event;
		// Every "video" start tag is collected, at any depth, in document order.
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("video"))
				videos.add(new CameraRequestHelper.Video(parser.getAttributeValue(ns, "name")));
		}
		return videos;
	}

	/**
	 * Parses &lt;video name url duration timestamp emergency/&gt;
	 */
	public CameraRequestHelper.VideoDetails parseVideoDetails(InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = newParser(is, "video");
		// All fields come from the root tag's attributes. A missing duration or timestamp becomes
		// "", and emergency is true only for the exact value "1".
		CameraRequestHelper.VideoDetails details = new CameraRequestHelper.VideoDetails(
				parser.getAttributeValue(ns, "name"),
				parser.getAttributeValue(ns, "url"),
				valueOrEmpty(parser.getAttributeValue(ns, "duration")),
				valueOrEmpty(parser.getAttributeValue(ns, "timestamp")),
				"1".equals(parser.getAttributeValue(ns, "emergency")));
		while (parser.next() != XmlPullParser.END_DOCUMENT)
			; // read to the end so a broken document is reported
		return details;
	}

	private static String valueOrEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Parses &lt;status gpsassist fix sdcap sdfree temp fw model calibrated battery recording/&gt;.
	 * Missing attributes are passed as null.
	 */
	public static CameraRequestHelper.CameraStatus parseCameraStatus(InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = newParser(is, "status");
		CameraRequestHelper.CameraStatus status = new CameraRequestHelper.CameraStatus(
				parser.getAttributeValue(ns, "gpsassist"),
				parser.getAttributeValue(ns, "fix"),
				parser.getAttributeValue(ns, "sdcap"),
				parser.getAttributeValue(ns, "sdfree"),
				parser.getAttributeValue(ns, "temp"),
				parser.getAttributeValue(ns, "fw"),
				parser.getAttributeValue(ns, "model"),
				parser.getAttributeValue(ns, "calibrated"),
				parser.getAttributeValue(ns, "battery"),
				Boolean.TRUE,
				parser.getAttributeValue(ns, "recording"));
		// As in parseVideoDetails, the rest of the document is read so a malformed tail throws
		// instead of passing silently.
		while (parser.next() != XmlPullParser.END_DOCUMENT)
			;
		return status;
	}

	/**
	 * Parses a settings document:
	 * &lt;settings preset="N"&gt;&lt;section name="S"&gt;&lt;item .../&gt;...&lt;/section&gt;...&lt;/settings&gt;
	 * @return the sections in document order, each holding its items as maps of their attributes
	 */
	public ArrayList<Object> parse(InputStream is) throws XmlPullParserException, IOException {
		ArrayList<Object> sections = new ArrayList<Object>();
		XmlPullParser parser = newParser(is, "settings");
		// A missing preset leaves currentPreset at its earlier value. A preset that is not an
		// integer throws NumberFormatException.
		String preset = parser.getAttributeValue(ns, "preset");
		if (preset != null)
			currentPreset = Integer.parseInt(preset);
		// The section that is open, or null between sections. Items are attached to it while it is
		// open.
		Section section = null;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("section")) {
					section = new Section();
					section.name = parser.getAttributeValue(ns, "name");
					sections.add(section);
				} else if (tag.equals("item")) {
					HashMap<String, String> item = new HashMap<String, String>();
					// Every attribute is copied under its own name, so the keys are whatever the
					// camera sends.
					for (int i = 0; i < parser.getAttributeCount(); i++)
						item.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					// Items outside any section are added as top-level maps. The adapter then
					// shows them as rows without a header.
					if (section != null)
						section.items.add(item);
					else
						sections.add(item);
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("section")) {
				// Closing a section sends any later stray items to the top level rather than into
				// the previous section.
				section = null;
			}
		}
		return sections;
	}
}
