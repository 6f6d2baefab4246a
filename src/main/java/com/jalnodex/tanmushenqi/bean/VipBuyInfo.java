/*
 * Describes one purchasable VIP plan: its key, title, price, discount, privileges text and
 * summary.
 */
package com.jalnodex.tanmushenqi.bean;

public class VipBuyInfo {
	/** VipID,主键 */
	private String VipID;
	/** VIP标题 */
	private String VipTitle;
	/** VIP价格 */
	private String VipPrice;
	/** VIP优惠 */
	private String VipSale;
	/** VIP特权 */
	private String VipVision;
	/** VIP描述 */
	private String VipSummary;

	/**
	 * Every field, including the ID and the price, is a String. Comparing IDs needs equals(), and
	 * using the price in arithmetic needs parsing first.
	 */
	public String getVipID() {
		return VipID;
	}

	public String getVipPrice() {
		return VipPrice;
	}

	public String getVipSale() {
		return VipSale;
	}

	public String getVipSummary() {
		return VipSummary;
	}

	public String getVipTitle() {
		return VipTitle;
	}

	public String getVipVision() {
		return VipVision;
	}

	public void setVipID(String vipID) {
		VipID = vipID;
	}

	public void setVipPrice(String vipPrice) {
		VipPrice = vipPrice;
	}

	public void setVipSale(String vipSale) {
		VipSale = vipSale;
	}

	public void setVipSummary(String vipSummary) {
		VipSummary = vipSummary;
	}

	public void setVipTitle(String vipTitle) {
		VipTitle = vipTitle;
	}

	public void setVipVision(String vipVision) {
		VipVision = vipVision;
	}

}
