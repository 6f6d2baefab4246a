/*
 * Describes one local video entry: its sequence ID, its path, whether it is a user-chosen picture
 * and whether it was added by hand.
 */
package com.jalnodex.tanmushenqi.bean;

public class VideoLocalInfo {
	/** 是否是用户选择图片 */
	private boolean IsPic;
	/** 视频序号ID */
	private int VID;
	/** 是否是手动添加 */
	private boolean IsAdd;
	/** 视频URL */
	private String VideoPath;

	public int getVID() {
		return VID;
	}

	public String getVideoPath() {
		return VideoPath;
	}

	public boolean isAdd() {
		return IsAdd;
	}

	public boolean isPic() {
		return IsPic;
	}

	public void setAdd(boolean isAdd) {
		IsAdd = isAdd;
	}

	public void setPic(boolean isPic) {
		IsPic = isPic;
	}

	public void setVID(int vID) {
		VID = vID;
	}

	public void setVideoPath(String videoPath) {
		VideoPath = videoPath;
	}

	public VideoLocalInfo(boolean isPic, int vID, boolean isAdd, String videoPath) {
		super();
		IsPic = isPic;
		VID = vID;
		IsAdd = isAdd;
		VideoPath = videoPath;
	}

	/**
	 * Leaves both flags false, VID at 0 and VideoPath null until the setters run.
	 */
	public VideoLocalInfo() {
		super();
	}

}
