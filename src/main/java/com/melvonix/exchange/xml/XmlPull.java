/*
 * Reads a response stream either as XML, passing each pull-parser event to a hook that subclasses
 * override, or as JSON, buffered into jsonObject. Read picks the mode from jsonType, so
 * setJSONType must be called before Read. isName, getText and the attribute helpers all act on the
 * parser's current position. In JSON mode, StartDocument is the only hook called, and it runs
 * after jsonObject is set.
 */
package com.melvonix.exchange.xml;

import android.util.Xml;

import com.melvonix.exchange.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class XmlPull {
	public XmlPullParser mXmlPullParser;
	public int mEventCode;
	public JSONObject jsonObject;
	public boolean jsonType; // 是否接收JSON对象

	public XmlPull() {
		mXmlPullParser = null;
		mEventCode = 0;
		jsonType = false;
	}

	public void setJSONType(boolean json) {
		jsonType = json;
	}

	// 标签名称
	public boolean isName(String name) {
		String nameGet = getName();
		// The parser returns a null name for events such as text, so this check avoids comparing
		// against null.
		return nameGet != null && name.equals(nameGet);
	}

	public String getName() {
		return mXmlPullParser.getName();
	}

	public void StartDocument() throws Exception {
	}

	public void EndDocument() throws Exception {
	}

	public void StartTag() throws Exception {
	}

	public void EndTag() throws Exception {
	}

	public void Text() throws Exception {
	}

	// 获取标签中的文本
	public String getText() throws Exception {
		// nextText moves the parser to the matching end tag. The loop's next call then steps past
		// that tag, so EndTag is not called for that element.
		return mXmlPullParser.nextText();
	}

	public int getTextInt() throws Exception {
		return Utils.ToInt(mXmlPullParser.nextText(), 0);
	}

	public JSONObject getJSON() {
		return jsonObject;
	}

	public void Read(InputStream InStream) throws Exception {
		if (jsonType)
			readJSON(InStream);
		else
			readXml(InStream);
	}

	/**
	 * A null stream is ignored; otherwise the stream is closed even when a hook throws.
	 */
	private void readXml(InputStream InStream) throws Exception {
		if (InStream != null) {
			try {
			mXmlPullParser = Xml.newPullParser();
			mXmlPullParser.setInput(InStream, "utf-8");
			mEventCode = mXmlPullParser.getEventType();
			// The loop stops on END_DOCUMENT, so that switch case never runs; EndDocument is
			// instead called once after the loop.
			while (mEventCode != XmlPullParser.END_DOCUMENT) {
				// {START_DOCUMENT, END_DOCUMENT, START_TAG, END_TAG, TEXT)
				switch (mEventCode) {
				case XmlPullParser.START_DOCUMENT:
					StartDocument();
					break;
				case XmlPullParser.END_DOCUMENT:
					EndDocument();
					break;
				case XmlPullParser.START_TAG:
					StartTag();
					break;
				case XmlPullParser.END_TAG:
					EndTag();
					break;
				case XmlPullParser.TEXT:
					Text();
					break;
				}
				try {
					mEventCode = mXmlPullParser.next();
				} catch (Exception e) {
					// If advancing fails, it is tried once more; a second failure leaves Read with
					// that exception.
					mEventCode = mXmlPullParser.next();
				}
			}
			EndDocument();
			} finally {
				InStream.close();
			}
		}
	}

	private void readJSON(InputStream InStream) throws Exception {
		if (InStream != null) {
			// 读取流中的数据
			StringBuilder sb = new StringBuilder();
			// Lines are joined without their line breaks, which the JSON parser does not need.
			BufferedReader reader = new BufferedReader(new InputStreamReader(InStream));
			try {
				String str = reader.readLine();
				while (str != null) {
					sb.append(str);
					str = reader.readLine();
				}
			} finally {
				reader.close();
			}
			// 封装到JSON格式对象中
			jsonObject = new JSONObject(sb.toString());
			StartDocument();
		}
	}

	public int getAttributeCount() {
		return mXmlPullParser == null ? 0 : mXmlPullParser.getAttributeCount();
	}

	public String getAttributeName(int index) {
		return mXmlPullParser == null ? null : mXmlPullParser.getAttributeName(index);
	}

	public boolean isAttributeName(String name, int index) {
		return mXmlPullParser == null ? false : mXmlPullParser.getAttributeName(index).equals(name);
	}

	public String getAttributeValue(int index) {
		return mXmlPullParser == null ? null : mXmlPullParser.getAttributeValue(index);
	}

	public Integer getAttributeValueInt(int index) {
		// A negative index throws. An index at or past the count returns 0, and so does a
		// non-numeric value or a missing parser, because getAttributeCount then gives 0. For
		// example, with 2 attributes, index 2 returns 0.
		if (index < 0)
			throw new IllegalArgumentException();
		return index >= getAttributeCount() ? 0 : Utils.ToInt(mXmlPullParser.getAttributeValue(index), 0);
	}
}
