/*
 * Pairs a position with a video path. Both are set by the constructor and can be changed through
 * the setters.
 */
package com.jalnodex.tanmushenqi.bean;

public class VideoLoadTagInfo {
	/** 位置 */
	private int Position;
	/** 视频路径 */
	private String VideoPath;

	/**
	 * No checks: the position may be any int and the path may be null.
	 */
	public VideoLoadTagInfo(int position, String videoPath) {
		super();
		Position = position;
		VideoPath = videoPath;
	}

	public int getPosition() {
		return Position;
	}

	public String getVideoPath() {
		return VideoPath;
	}

	public void setPosition(int position) {
		Position = position;
	}

	public void setVideoPath(String videoPath) {
		VideoPath = videoPath;
	}

}
