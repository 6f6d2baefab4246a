/*
 * Holds one server-listed video: title, picture, VIP ID, sequence ID and URL. It also holds
 * download state kept alongside them: progress, a loading flag, a loaded flag and the local path.
 */
package com.jalnodex.tanmushenqi.bean;

public class VideoServerInfo {
	/** 图片地址 */
	private String Pic;
	/** 标题 */
	private String Title;
	/** VipID */
	private int VIP;
	/** 视频序号ID */
	private int VID;
	/** 视频URL */
	private String Vedio;
	/** 加载进度 */
	private int Progress;
	/** 是否正在下载 */
	private boolean IsLoading;
	/** 是否已经下载 */
	private boolean IsHasLoad;
	/** 本地地址 */
	private String VideoPath;

	public String getPic() {
		return Pic;
	}

	public int getProgress() {
		return Progress;
	}

	public String getTitle() {
		return Title;
	}

	public int getVID() {
		return VID;
	}

	public int getVIP() {
		return VIP;
	}

	public String getVedio() {
		return Vedio;
	}

	public String getVideoPath() {
		return VideoPath;
	}

	public boolean isHasLoad() {
		return IsHasLoad;
	}

	public boolean isLoading() {
		return IsLoading;
	}

	/**
	 * IsHasLoad, IsLoading and Progress are independent fields. Nothing here keeps them consistent
	 * with each other.
	 */
	public void setHasLoad(boolean isHasLoad) {
		IsHasLoad = isHasLoad;
	}

	public void setLoading(boolean isLoading) {
		IsLoading = isLoading;
	}

	public void setPic(String pic) {
		Pic = pic;
	}

	/**
	 * Stores the value as given. Nothing clamps it to a range such as 0 to 100.
	 */
	public void setProgress(int progress) {
		Progress = progress;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public void setVID(int vID) {
		VID = vID;
	}

	public void setVIP(int vIP) {
		VIP = vIP;
	}

	public void setVedio(String vedio) {
		Vedio = vedio;
	}

	public void setVideoPath(String videoPath) {
		VideoPath = videoPath;
	}
}
