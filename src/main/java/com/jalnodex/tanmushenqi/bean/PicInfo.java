/*
 * Describes one local image or video file: its path, the file name derived from that path, its ID,
 * size, duration and whether it is selected.
 */
package com.jalnodex.tanmushenqi.bean;

public class PicInfo {
	/** 是否是视频 */
	private boolean IsVideo;
	/** 路径 */
	private String LocalPath;
	/** 文件名称 */
	private String FileName;
	/** 原始ID */
	private int ID;
	/** 大小 */
	private long Size;
	/** 时长 */
	private int Duration;
	/** 是否选中 */
	private boolean isSelect;

	public int getDuration() {
		return Duration;
	}

	public String getFileName() {
		return FileName;
	}

	public int getID() {
		return ID;
	}

	public String getLocalPath() {
		return LocalPath;
	}

	public long getSize() {
		return Size;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public boolean isVideo() {
		return IsVideo;
	}

	public void setDuration(int duration) {
		Duration = duration;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public void setLocalPath(String localPath) {
		LocalPath = localPath;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setSize(long size) {
		Size = size;
	}

	public void setVideo(boolean isVideo) {
		IsVideo = isVideo;
	}

	/**
	 * FileName is whatever follows the last '/'. For "/sdcard/DCIM/a.jpg" that is "a.jpg". With no
	 * '/', lastIndexOf gives -1, so the whole path is kept. A null localPath throws
	 * NullPointerException. isSelect is not set here, so it starts false.
	 */
	public PicInfo(boolean isVideo, int iD, String localPath, long size, int duration) {
		super();
		IsVideo = isVideo;
		LocalPath = localPath;
		FileName = localPath.substring(localPath.lastIndexOf("/") + 1);
		ID = iD;
		Size = size;
		Duration = duration;
	}

	/**
	 * Leaves every field at its default (false, 0 or null) until the setters run.
	 */
	public PicInfo() {
		super();
	}

}
