package com.ixberel.api;

/**
 * This class is for managing auth data for Pati Games.
 */
public class AuthInfo {
	/**
	 * Create an instance of AuthInfo.
	 */
	public AuthInfo() {
	}
	
	/**
	 * Used inside the package to build an instance with the type preset. The public constructor
	 * leaves the type null until one of the set methods runs.
	 */
	protected AuthInfo(Pati.AUTHTYPE authType) {
		_authType = authType;
	}

	/**
	 * Get the auth type.
	 *
	 * @return Auth type that is currently set
	 */
	public Pati.AUTHTYPE getAuthType() {
		return _authType;
	}

	/**
	 * Set uid for AuthInfo.
	 * 
	 * @param uid uid
	 */
	protected void setUid(int uid) {
		_uid = uid;
	}

	/**
	 * Get uid for AuthInfo.
	 * For Kakao auth without a set uid, the Kakao uid is returned.
	 * 
	 * @return Return uid for auth
	 */
	protected long getUid() {
		// Integer.MIN_VALUE marks "no uid", which a new instance holds. For Kakao auth the Kakao
		// uid stands in for it. Any other uid, including 0, is returned widened to long.
		return _authType == Pati.AUTHTYPE.KAKAO && _uid == Integer.MIN_VALUE ?
			_kakaoUid : _uid;
	}

	/**
	 * Set auth to guest.
	 *
	 * @return Returns AuthInfo instance.
	 */
	public AuthInfo setGuest() {
		// Only the type changes. Credentials from an earlier setPati or setKakao stay in place.
		// Returns this so calls can be chained.
		_authType = Pati.AUTHTYPE.GUEST;

		return this;
	}

	/**
	 * Set Pati auth with the given credentials
	 * 
	 * @param email User email
	 * @param password User password
	 * @return Returns AuthInfo instance.
	 */
	public AuthInfo setPati(String email, String password) {
		_authType = Pati.AUTHTYPE.PATIFRIENDS;
		_email = email;
		_password = password;

		return this;
	}

	/**
	 * Set Pati auth with the given credentials
	 * 
	 * @param email User email
	 * @param password User password
	 * @param nick User nick
	 * @return Returns AuthInfo instance.
	 */
	public AuthInfo setPati(String email, String password, String nick) {
		// The nick is stored before delegating, and the two-argument form never touches it, so a
		// later setPati(email, password) keeps the previous nick.
		_nick = nick;

		return setPati(email, password);
	}

	/**
	 * Return the email that's set by setPati method.
	 * 
	 * @return Return email that was set
	 * 
	 * @see AuthInfo#setPati(String, String)
	 */
	protected String getPatiEmail() {
		return _email;
	}

	/**
	 * Return the password that's set by setPati method.
	 * 
	 * @return Return password that was set
	 * 
	 * @see AuthInfo#setPati(String, String)
	 */
	protected String getPatiPassword() {
		return _password;
	}
	
	/**
	 * Return the nick that's set by setPati method.
	 * 
	 * @return Return nick that was set
	 * 
	 * @see AuthInfo#setPati(String, String, String)
	 */
	public String getPatiNick() {
		return _nick;
	}

	/**
	 * Set Kakao auth with uid and tokens.
	 * 
	 * @param kakaoUid kakao uid
	 * @param accessToken access token
	 * @param refreshToken refresh token
	 * @return Returns AuthInfo instance.
	 */
	public AuthInfo setKakao(long kakaoUid, String accessToken, String refreshToken) {
		// Switching to Kakao leaves any email, password and nick set earlier in place.
		_authType = Pati.AUTHTYPE.KAKAO;
		_kakaoUid = kakaoUid;
		_accessToken = accessToken;
		_refreshToken = refreshToken;

		return this;
	}

	/**
	 * Return the kakao uid that's set via setKakao method
	 * 
	 * @return Return kakao uid
	 * 
	 * @see AuthInfo#setKakao(long, String, String)
	 */
	public long getKakaoUid() {
		return _kakaoUid;
	}

	/**
	 * Return the access token that's set via setKakao method
	 * 
	 * @return Return access token
	 * 
	 * @see AuthInfo#setKakao(long, String, String)
	 */
	public String getKaKaoAccessToken() {
		return _accessToken;
	}

	/**
	 * Return the refresh token that's set via setKakao method
	 * 
	 * @return Return refresh token
	 * 
	 * @see AuthInfo#setKakao(long, String, String)
	 */
	public String getRefreshToken() {
		return _refreshToken;
	}

	private Pati.AUTHTYPE _authType;
	private int _uid = Integer.MIN_VALUE;
	private String _email;
	private String _password;
	private String _nick;
	private long _kakaoUid;
	private String _accessToken;
	private String _refreshToken;
}
