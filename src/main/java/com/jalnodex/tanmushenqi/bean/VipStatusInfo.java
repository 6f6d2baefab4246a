/*
 * Holds a user's VIP state: a phone number, an int VIP flag and the VIP end time kept as text, all
 * stored without checks.
 */
package com.jalnodex.tanmushenqi.bean;

public class VipStatusInfo {
	/** 用户手机号码 */
	private String Phone;
	/** 用户是否是VIP */
	private int UserVip;
	/** 用户VIP结束时间 */
	private String UserVipEnd;

	public String getPhone() {
		return Phone;
	}

	public int getUserVip() {
		return UserVip;
	}

	public String getUserVipEnd() {
		return UserVipEnd;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public void setUserVip(int userVip) {
		UserVip = userVip;
	}

	public void setUserVipEnd(String userVipEnd) {
		UserVipEnd = userVipEnd;
	}

}
