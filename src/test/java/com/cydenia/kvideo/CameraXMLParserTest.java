/*
 * Feeds small XML strings to CameraXMLParser's four entry points and checks how each one handles
 * missing attributes and broken documents. Video details fall back to empty strings. Camera status
 * falls back to null or -1. Settings keep their sections in document order and keep each item's
 * attributes in a map. Every malformed input must raise XmlPullParserException.
 */
package com.cydenia.kvideo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class CameraXMLParserTest {
	/**
	 * Uses the platform default charset, which cannot change the bytes here because every document
	 * in this test is ASCII.
	 */
	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void missingAttributesAndMalformedDocuments() throws Exception {
		CameraXMLParser p = new CameraXMLParser();
		// details without duration/timestamp: empty, not an exception; only "1" is an emergency
		CameraRequestHelper.VideoDetails d = p.parseVideoDetails(in("<video name=\"a\" url=\"u\" emergency=\"0\"/>"));
		assertEquals("", d.duration);
		assertEquals("", d.epoch);
		assertFalse(d.emergency);
		// With emergency "1" the flag reads true, the opposite of the "0" case above, and a zero
		// timestamp still parses.
		assertTrue(p.parseVideoDetails(in("<video name=\"a\" duration=\"3725000\" timestamp=\"0\" emergency=\"1\"/>")).emergency);
		// status: missing attributes are null, so no GPS assist and no recording state
		CameraRequestHelper.CameraStatus s = CameraXMLParser.parseCameraStatus(in("<status model=\"CR56\" battery=\"60\"/>"));
		assertNull(s.lastGPSAssist);
		assertNull(s.temperature);
		assertEquals(-1, s.recording);
		assertTrue(s.items.contains(CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_BATTERY));
		// settings: sections in order, every attribute of an item kept, preset read
		List<Object> set = p.parse(in("<settings preset=\"2\"><section name=\"A\"><item type=\"int\" name=\"x\" min=\"1\" max=\"9\"/>"
				+ "</section><section name=\"B\"/></settings>"));
		// The preset attribute on the root element is read as a number, so "2" becomes the int 2.
		assertEquals(2, p.currentPreset);
		assertEquals("B", ((CameraXMLParser.Section) set.get(1)).name);
		// Each item comes back as a HashMap keyed by attribute name, so an attribute the element
		// lacks, such as value, reads as null.
		HashMap<?, ?> item = (HashMap<?, ?>) ((CameraXMLParser.Section) set.get(0)).items.get(0);
		assertEquals("9", item.get("max"));
		assertNull(item.get("value"));
		// malformed documents throw
		String[] bad = { "<videos><video name=\"a\"></videos>", "<video name=\"a", "not xml", "<settings><section></settings>" };
		// The index picks the parser for each bad string: an unclosed video inside a list, a
		// truncated tag, plain text as a status, and an unclosed section in settings.
		for (int i = 0; i < bad.length; i++) {
			try {
				if (i == 0)
					p.parseVideoList(in(bad[i]));
				else if (i == 1)
					p.parseVideoDetails(in(bad[i]));
				else if (i == 2)
					CameraXMLParser.parseCameraStatus(in(bad[i]));
				else
					p.parse(in(bad[i]));
				// Reached only if the parser returned normally; the offending string becomes the
				// assertion message.
				fail(bad[i]);
			} catch (XmlPullParserException e) {
			}
		}
	}
}
