/*
 * Carries payment settings together with one order. It holds partner and seller identifiers, a
 * private key and a public key, two URLs, WeChat partner and key values, a price and a unique
 * order ID. Every field is a String, and the accessors copy values in and out without checks.
 */
package com.jalnodex.tanmushenqi.bean;

public class PayInfo {
	/** 合作身份者id */
	private String Partner;
	/** 收款支付宝账号 */
	private String Seller;
	/** 商户的私钥 */
	private String PrivateKey;
	/** 商户支付宝公钥 */
	private String MoneyToken;
	/** 异步通知页面路径 */
	private String PayUrl;
	private String WXPartner;
	/** 价格 */
	private String Price;
	private String WXKey;
	private String PayUrl2;
	/** 唯一订单ID */
	private String OrderID;

	public String getMoneyToken() {
		return MoneyToken;
	}

	public String getOrderID() {
		return OrderID;
	}

	public String getPartner() {
		return Partner;
	}

	public String getPayUrl() {
		return PayUrl;
	}

	public String getPayUrl2() {
		return PayUrl2;
	}

	/**
	 * The price stays text, so "0.01" comes back as "0.01". Any arithmetic or comparison needs the
	 * caller to parse it first.
	 */
	public String getPrice() {
		return Price;
	}

	public String getPrivateKey() {
		return PrivateKey;
	}

	public String getSeller() {
		return Seller;
	}

	public String getWXKey() {
		return WXKey;
	}

	public String getWXPartner() {
		return WXPartner;
	}

	public void setMoneyToken(String moneyToken) {
		MoneyToken = moneyToken;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public void setPartner(String partner) {
		Partner = partner;
	}

	public void setPayUrl(String payUrl) {
		PayUrl = payUrl;
	}

	public void setPayUrl2(String payUrl2) {
		PayUrl2 = payUrl2;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public void setPrivateKey(String privateKey) {
		PrivateKey = privateKey;
	}

	public void setSeller(String seller) {
		Seller = seller;
	}

	public void setWXKey(String wXKey) {
		WXKey = wXKey;
	}

	public void setWXPartner(String wXPartner) {
		WXPartner = wXPartner;
	}
}
