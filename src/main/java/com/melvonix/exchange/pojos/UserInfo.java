/*
 * Holds a user's profile as public fields and derives four more values (stature, physique, face,
 * like) by parsing the comma-separated home string on demand. Each of those four getters calls
 * analyze while its cached value still has its unset marker (-1, or empty for like), so parsing
 * runs again on every call until that field is filled. The portrait helpers use only the first
 * avatar's path and pass it to Utils to get a head id or a thumbnail.
 */
package com.melvonix.exchange.pojos;

import com.melvonix.exchange.pojos_v2.result.AbstractResult;
import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfo extends AbstractResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uid = "";

	public String nick;

	public int type;

	public int age;

	public int sex;

	public int praise;

	public int trample;

	public String sign;

	public double lon;

	public double lat;

	public ArrayList<MediaInfo> avatars = new ArrayList<MediaInfo>();
	public ArrayList<MediaInfo> albums = new ArrayList<MediaInfo>();

	public String star;

	public String intro;

	public String address;

	public String home;

	public String job;

	/**
	 * -1 means not parsed yet; if home has no parsable stature, getStature reparses on every call.
	 */
	private int stature = -1;

	private int physique = -1;

	private int face = -1;

	private String like;

	public int getStature() {
		if (stature == -1) {
			analyze();
		}
		return stature;
	}

	public int getPhysique() {
		if (physique == -1) {
			analyze();
		}
		return physique;
	}

	public int getFace() {
		if (face == -1) {
			analyze();
		}
		return face;
	}

	public String getLike() {
		// like has no -1 marker, so emptiness is what triggers a reparse here.
		if (Utils.isEmpty(like)) {
			analyze();
		}
		return like;
	}

	public String getPortraitDefault() {
		// Null when there are no avatars; any avatar after the first is ignored.
		return !Utils.isEmpty(avatars) ? avatars.get(0).path : null;
	}

	public String getHeadId() {
		String headPath = getPortraitDefault();
		// Returns an empty string rather than null when there is no portrait path.
		return !Utils.isEmpty(headPath) ? Utils.getNameByUrl(headPath) : "";
	}

	public String getPortraitThumbnail() {
		String defaultPortrait = getPortraitDefault();
		return Utils.getThumbnailByUrl(defaultPortrait);
	}

	/**
	 * Parses "home" as "stature,physique,face,like".
	 */
	private void analyze() {
		if (!Utils.isEmpty(home)) {
			try {
				// Trace for "170,2,3,music": start=3 gives stature 170; end=5 gives physique "2";
				// start=5 and end=7 give face "3"; like becomes the text after index 7, "music".
				int start = home.indexOf(","), end = 0;
				try {
					stature = Integer.parseInt(home.substring(0, start));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					end = home.indexOf(",", ++start);
					physique = Integer.parseInt(home.substring(start, end));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					start = end;
					end = home.indexOf(",", ++start);
					// start is 0 only when end was -1, meaning no comma was found after physique;
					// start and end are then set to the length, so the parse of "" fails and face
					// stays -1.
					if (start == 0) {
						start = home.length();
						end = start;
					} else if (end == -1) {
						end = home.length();
					}
					face = Integer.parseInt(home.substring(start, end));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// ++end steps past the comma after face; like is set only when text follows
					// it, so "170,2,3" leaves like unset.
					if (end >= 0 && home.length() > ++end) {
						like = home.substring(end);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
