/*
 * Holds one advertisement entry: an integer key, an image URL and a link URL, each stored and
 * returned by plain accessors without checks.
 */
package com.jalnodex.tanmushenqi.bean;

public class AdvInfo {
	/** 广告主键 */
	private int AdvID;
	/** 广告图片URL */
	private String Pic;
	/** 广告链接URL */
	private String Url;

	public int getAdvID() {
		return AdvID;
	}

	public String getPic() {
		return Pic;
	}

	public String getUrl() {
		return Url;
	}

	public void setAdvID(int advID) {
		AdvID = advID;
	}

	public void setPic(String pic) {
		Pic = pic;
	}

	public void setUrl(String url) {
		Url = url;
	}

}
