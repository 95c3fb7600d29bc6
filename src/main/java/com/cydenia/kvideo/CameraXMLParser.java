package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParserException;
public class CameraXMLParser {
	public int currentPreset = 0;
	public static class Section { public String name; public ArrayList<Object> items = new ArrayList<Object>(); }
	public static class MyEnum {
		public String name; public boolean selected; public String description;
		public MyEnum(String name, boolean selected, String description) { this.name = name; this.selected = selected; this.description = description; }
	}
	public ArrayList<CameraRequestHelper.Video> parseVideoList(InputStream is) throws XmlPullParserException, IOException { throw new UnsupportedOperationException(); }
	public CameraRequestHelper.VideoDetails parseVideoDetails(InputStream is) throws XmlPullParserException, IOException { throw new UnsupportedOperationException(); }
	public static CameraRequestHelper.CameraStatus parseCameraStatus(InputStream is) throws XmlPullParserException, IOException { throw new UnsupportedOperationException(); }
	public ArrayList<Object> parse(InputStream is) throws XmlPullParserException, IOException { throw new UnsupportedOperationException(); }
}
