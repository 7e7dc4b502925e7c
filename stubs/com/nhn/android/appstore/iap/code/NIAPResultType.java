/*
 * Stand-in for the Naver store billing SDK: how a request ended.
 */
package com.nhn.android.appstore.iap.code;

public enum NIAPResultType {
	SUCCESS("0", "성공"),
	ERROR("1", "실패");

	private final String code;
	private final String desc;

	NIAPResultType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public static NIAPResultType getObjFromCode(String code) {
		for (NIAPResultType type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}
}
