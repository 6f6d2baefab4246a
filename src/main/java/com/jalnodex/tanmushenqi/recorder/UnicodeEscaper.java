package com.jalnodex.tanmushenqi.recorder;

public class UnicodeEscaper {

	/**
	 * 将符号区和代理区中的宽字节字符转义为unicode形式，其余字符原样保留
	 */
	public static String escapeUnicode(String str) {
		char car;
		StringBuffer ostr = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			car = str.charAt(i);
			// Only chars 8192–16383, 55356, 55357 and 56332–57343 are candidates; every other
			// char, including all ASCII, is copied unchanged.
			if(car >= 8192 && car <= 16383 || car == 55357
					|| car == 55356 || car >= 56332 && car <= 57343) {
				if (!isWideChar(car)) {
					ostr.append(car);
				} else {
					// Hex is not zero-padded, so a char below 0x1000 would give fewer than four
					// digits; the ranges tested above all yield four.
					ostr.append("\\u" + Integer.toHexString(car));
				}
			} else {
				 ostr.append(car);
			}
		}
		return ostr.toString();
	}


	/**
	 * 判断Unicode是否是宽字节
	 * 
	 * @param ucode 字符
	 * @return 高字节不为0时返回true
	 */
	public static boolean isWideChar(char ucode) {
		// True when any bit above the low eight is set, i.e. the char is above 255.
		return ((ucode & 0xFF) != ucode) ? true : false;
	}


}
