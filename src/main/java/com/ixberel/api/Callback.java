package com.ixberel.api;

import org.json.JSONObject;

/**
 * Serves only as a namespace for the callback interfaces and has no members of its own.
 */
public final class Callback  {
	/**
	 * 로그인 콜백 사용자 정의 인터페이스임.
	 */
	public interface Login {
		/**
		 * 
		 * @param uid
		 * @param timestamp
		 * @param authToken
		 * @param otherInfos 유저 정보가 담겨있음.
		 */
		public void onLoginSuccess(int uid, int timestamp, String authToken, JSONObject otherInfos);
		/**
		 * 로그인 실패시 메시지를 받을수 있음.
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onLoginFailure(int errorCode, String errorMsg);
	}
	
	/**
	 * 로그아웃 요청 후, 콜백에 사용하는 사용자 정의 인터페이스임
	 */
	public interface Logout {
		/**
		 * 로그아웃 후, 성공하면 호출되는 콜백
		 */
		public void onLogoutSuccess();
		/**
		 * 로그아웃 후, 실패시 호출되는 콜백
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onLogoutFailure(int errorCode, String errorMsg);
	}
	
	/**
	 * 패티 가입시 콜백함수 
	 */
	public interface SignupPatiInterface extends Login {
		/**
		 * 가입성공시 호출되는 콜백함수  
		 * @see Callback.Login#onLoginSuccess(int, int, String, JSONObject)
		 * @param uid
		 * @param timestamp
		 * @param authToken
		 * @param otherInfos
		 */
		public void onSignupSuccess(int uid, int timestamp, String authToken, JSONObject otherInfos);

		/**
		 * 가입실패시 호출되는 콜백함수 
		 * @see Callback.Login#onLoginFailure(int, String)
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onSignupFailure(int errorCode, String errorMsg);
	}
	

	/**
	 * 패티가입시 콜백함수 implements를 추상화 
	 * onLoginSuccess시 onSignupSuccess 호출 
	 * onLoginFailure시 onSignupFailure 호출
	 * 
	 */
	public static abstract class SignupPati implements SignupPatiInterface {
		/**
		 * Signup goes through the login flow, so the login result is routed to the signup
		 * callback. Subclasses implement only onSignupSuccess and onSignupFailure and should not
		 * override these two.
		 */
		public void onLoginSuccess(int uid, int timestamp, String authToken, JSONObject otherInfos) {
			onSignupSuccess(uid, timestamp, authToken, otherInfos);
		}

		/**
		 * Failures are routed the same way, with errorCode and errorMsg passed through unchanged.
		 */
		public void onLoginFailure(int errorCode, String errorMsg) {
			onSignupFailure(errorCode, errorMsg);
		}
	}
	

	/**
	 * 비밀번호 변경시 콜백함수  
	 */
	public interface ChangePassword {
		/**
		 * 비밀번호 변경 성공시 호출되는 콜백 함수   
		 */
		public void onChangePasswordSuccess();
		/**
		 * 비밀번호 변경 실패시 호출되는 콜백 함수   
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onChangePasswordFailure(int errorCode, String errorMsg);
	}

	/**
	 * 비밀번호 찾기 콜백함수 
	 */
	public interface ForgotPassword {
		/**
		 * 비밀번호 찾기한후 성공시 호출되는 콜백함수 
		 */
		public void onForgotPasswordSuccess();
		/**
		 * 비밀번호 찾기한후 실패시 호출되는 콜백함수 
		 * @param errorCode
		 * @param errorMsg errorMessage
		 */
		public void onForgotPasswordFailure(int errorCode, String errorMsg);
	}

	/**
	 * 유저등록해제시 콜백함수 
	 */
	public interface Unregister {
		/**
		 * 유저등록해제시 성공시 호출되는 콜백함수 
		 */
		public void onUnregisterSuccess();

		/**
		 * 유저등록해제시 실패시 호출되는 콜백함수 
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onUnregisterFailure(int errorCode, String errorMsg);
	}

	/**
	 * 이메일로 로그인후 SNS로 계정 서로연동시 콜백함수 
	 */
	public interface AddAuth {
		/**
		 * 이메일로 로그인후 SNS로 계정 서로연동시 성공시 호출되는 콜백함수  
		 */
		public void onAddAuthSuccess();
		/**
		 * 이메일로 로그인후 SNS로 계정 서로연동시 실패시 호출되는 콜백함수
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onAddAuthFailure(int errorCode, String errorMsg);
	}
}
