/*
 * Stand-in for the Naver store billing SDK: the kinds of request it answers.
 */
package com.nhn.android.appstore.iap.code;

public enum NIAPRequestType {
	PRODUCT_INFOS("PI", "상품정보 요청"),
	PRODUCT_LICENSES("PL", "면허 요청");

	private final String code;
	private final String desc;

	NIAPRequestType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public static NIAPRequestType getObjFromCode(String code) {
		for (NIAPRequestType type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}
}
