/*
 * Holds extra settings for buying VIP: the ID selected by default, four description strings, and
 * an int flag for enabling WeChat pay.
 */
package com.jalnodex.tanmushenqi.bean;

public class VipBuyExtInfo {
	/** 默认选中ID */
	private int DefaultID;
	/** 描述1 */
	private String Des1;
	/** 描述2 */
	private String Des2;
	/** 描述3 */
	private String Des3;
	/** 描述4 */
	private String Des4;
	/** 是否启用微信支付 */
	private int WXPay;

	public int getDefaultID() {
		return DefaultID;
	}

	public String getDes1() {
		return Des1;
	}

	public String getDes2() {
		return Des2;
	}

	public String getDes3() {
		return Des3;
	}

	public String getDes4() {
		return Des4;
	}

	/**
	 * An int rather than a boolean. This class assigns no meaning to particular values.
	 */
	public int getWXPay() {
		return WXPay;
	}

	public void setDefaultID(int defaultID) {
		DefaultID = defaultID;
	}

	public void setDes1(String des1) {
		Des1 = des1;
	}

	public void setDes2(String des2) {
		Des2 = des2;
	}

	public void setDes3(String des3) {
		Des3 = des3;
	}

	public void setDes4(String des4) {
		Des4 = des4;
	}

	public void setWXPay(int wXPay) {
		WXPay = wXPay;
	}

}
