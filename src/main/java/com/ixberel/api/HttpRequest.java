/*
 * Runs one signed HTTP call to the SDK backend and reports the parsed JSON reply through onSuccess
 * or onFailure, which each subclass supplies. All instances share static state: the base URL, the
 * client key, the session cookie string and one pooled HttpClient whose https scheme trusts only
 * the certificate decrypted at class load. run builds the request with getRequest, executes it,
 * parses the body with getResponseAsJsonObject and maps each kind of failure to a negative error
 * code. The client key must be set through setClientKey before run, because every request is
 * signed with it.
 */
package com.ixberel.api;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

abstract class HttpRequest implements Runnable {
	/**
	 * base url for requests
	 */
	private static String kBaseURL = "https://api.gamesdk.example";

	/**
	 * http client
	 */
	private static HttpClient _httpclient = createHttpClient();
	/**
	 * Builds a POST with the JSON params as a UTF-8 body, or a GET, against kBaseURL plus the
	 * relative _url. requestData stays empty for a GET and for a POST without params, so the
	 * signature then covers the url alone.
	 */
	private HttpUriRequest getRequest() throws UnsupportedEncodingException,
											   NoSuchAlgorithmException, InvalidKeyException {
		HttpUriRequest request;
		String requestData = "";
		if (_post) {
			HttpPost postReq = new HttpPost(kBaseURL + _url);

			if (_jsonParams != null) {
				postReq.setEntity(new StringEntity(_jsonParams.toString(),
						"UTF-8"));
				requestData = _jsonParams.toString();
			}

			request = postReq;
		} else {
			request = new HttpGet(kBaseURL + _url);
		}
		
		// sign url + body with the client key
		String hmacmd5 = "HmacMD5";
		SecretKeySpec spec = new SecretKeySpec(Utility.stringToByteArray(_clientKey), hmacmd5);
	    Mac mac = Mac.getInstance(hmacmd5);
	    mac.init(spec);
		// The signed text is _url + requestData without the base URL, so changing kBaseURL through
		// setTestMode leaves signatures unchanged.
		byte[] buf = mac.doFinal(Utility.stringToByteArray(_url + requestData));
		StringBuffer hash = new StringBuffer();
		// Hex-encodes the 16-byte MAC into 32 lowercase characters: masking with 0xFF turns byte
		// -1 into 255, "ff", and a byte 0x0A gives "a", which is padded to "0a".
		for (int i = 0; i < buf.length; i++) {
			String hex = Integer.toHexString(0xFF & buf[i]);
			if (hex.length() == 1) {
				hash.append('0');
			}
			hash.append(hex);
		}
		request.setHeader("HMAC-MD5", hash.toString());

		// Clearing empties the cookie store of the one shared client, so it affects every request
		// on it; otherwise the last stored session string is sent as the Cookie header.
		if (!_useCookie) {
			clearCookie();
		} else {
			request.setHeader("Cookie", _sessionString);
		}

		return request;
	}

	/**
	 * Stores the first Set-Cookie header whose elements join to a non-empty string, both in the
	 * static field and through Pati's singleton, then parses the whole body as one JSON object; a
	 * body that is not an object throws JSONException, which run reports as -800.
	 */
	private JSONObject getResponseAsJsonObject(HttpResponse response)
			throws IllegalStateException, IOException, JSONException {
		Header[] headers = response.getHeaders("Set-Cookie");
		for (Header header : headers) {
			String sessionString = "";
			for (HeaderElement e : header.getElements()) {
				sessionString += e.toString();
			}
			if (!sessionString.equals("")) {
				setSessionCookie(sessionString);
				Pati.getInstance().saveSessionCookie(sessionString);
				break;
			}
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line + "\n");
		}
		
		JSONObject res = new JSONObject(builder.toString());
		return res;
	}

	public HttpRequest(String url, boolean post, JSONObject params,
					   boolean useCookie) {
		_url = url;
		_post = post;
		_jsonParams = params;
		_useCookie = useCookie;
	}

	/**
	 * Same as the four-argument constructor with useCookie true.
	 */
	public HttpRequest(String url, boolean post, JSONObject params) {
		_url = url;
		_post = post;
		_jsonParams = params;
		_useCookie = true;
	}
	
	public static void setTestMode(String baseUrl) {
		kBaseURL = baseUrl;
	}
	
	public static void setClientKey(String clientKey) {
		_clientKey = clientKey;
	}

	public static void setSessionCookie(String sessionString) {
		_sessionString = sessionString;
	}

	/**
	 * Affects only the client's cookie store; _sessionString keeps its value.
	 */
	public static void clearCookie() {
		((DefaultHttpClient) _httpclient).getCookieStore().clear();
	}
	
	public static String getRequestBaseUrl() {
		return kBaseURL;
	}
	
	
	/**
	 * Base64-decodes the embedded text, decrypts it with the DESede algorithm from Constants and
	 * parses the result as one X.509 certificate; any failure propagates to createHttpClient.
	 */
	private static Certificate createCertificate(String base64EncodedCertificate)
			throws CertificateException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Decrypt the embedded certificate and load it as X.509
		String certificatePem =
				Utility.decryptData(Base64.decode(base64EncodedCertificate, Base64.DEFAULT),
				Constants.kCertificateCipherAlgorithm);
		InputStream caInput = new ByteArrayInputStream(certificatePem.getBytes());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate ca = cf.generateCertificate(caInput);
		return ca;
	}

	
	/**
	 * Runs once at class load to build the shared client with 5000 ms connect and read timeouts.
	 * The second https registration replaces the first, so https goes through MySSLSocketFactory.
	 * If certificate setup throws, null is returned and _httpclient stays null.
	 */
	private static HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		
		Certificate[] certificate;
		try {
			certificate = new Certificate[] {
					createCertificate("M5aiZMC31teiFziBtrvxdptZBrOhIAJKj2rQij55PRxDPr5cdZZk38oTOso6iFySQsQ2sJMJ5i3ZzP/Udv1Bkg8U/yH4cP9TStS/2+uWI00KU8U5GJpkCvrkWRuCmxp3CXEIuv/9KBnAW9flNBrUNCvRtQOTORSE56+xaXA89CiY2Cn92gvThcCs+JmP9n1YekrlijoGAdhV+BYzK5nuEXck+LDNOMFMAdsz8V0DstYoLmRMmhRN0N8EtXaV5Uk5w2syV3EN1bjohs6lSGammxRON1N/VmXiKV9WSDyviqu9koDjgliJf5iIYy26lCujSdKFtjfpIPT/RHspEmjot1ANtjuCvsfk3wz5SRsD5FFqNZP+97GufXCbrlik2mo/jlPc3aM56b8c2C0+HeoAl+hn5LTNxTJf9JdZZLquynG7kqFU9MtRPIAzc4sML4rNbP3bqwAZHz4rThdKZtzIyAQFJR94D9hwHVMIOHwWo3O709g67ligidbli1oPkMqDnqIOWZ6AzAVM6M5VvVXPPRdEUTmu/Tyh1eja9iV4GpG8OOp6/KoWIdxIl0A3egXCqItreF0dwUCnj7JNWfxrZ3yy8x5zkP0JrKokTsrPk3Y5gRc36kMcysTz5ovjxHQhU6mCNhZlmUt9oEYX2OzSQcDhW8EFaZJP8VOufDCmk/SvqMeKvnpH/2VR81kv4Asx3SNHRHpHLRDkfQzknssk9/CwGRpP2yARRsRcBoEFCuIFN9soyngmktQPnxCFO5dwsBoLPBCluzw9TQz8ek4V4ZmcsOH/VG0rOxsftXCmqoi2bZqxHJKmH0IHgKi+xzhSqSUPu42vAhrNtidz19zWC9PMldRqsbHurK/nC/iD6/891vGOB22DG+/ddiYYzD/jMx4dRCpP0VJ6BsWN2GR0P1rUY7LugYjAauCJJOeKL+2iwCLhLBtPF+rLqqew0FQivHCcYGKMzBONIeX5ZALz2FA3Yj/Jcay1bGeZRU1e7rO7kxAu5/C+UBptWuG8tbYhtcNnu3MWHuTnNEqjq3Dj7jwMvHd45AC8Liz5rr4D/IyCA25y/DrgPhJlPfcXoC4O1+I7P0Bo5BsV8pPW8JD/48o1cvH3ICuXf9at9mnDCzxOL+kTXgLtgc2I4Kfdq6BkAR54+CcOWg/jpBqIkoC4lKZauJNJys0qjViCVj79ZzzfWYmgjRJ6dVe+WAGwZx0OBf0B/4Oi9FBXxtHV02gsaiVTii5e5awT5w482doxmkyG+0DwC9Sqa4gLCV10Vo2fjoAQ1Zhl/bje+2uHHODz0HL6bHqWAXtIY3Ro5/UDJSCbW+1DohhTd801BpBCMpCeArj1WNb6jcoBB+QCM5Ayr17iVqfzDvtVDZ8D10X5HSCheETBEGPTF2/S+11Bzhog2k+/nMsMKv7lxs2ToXmYbkH+BPa43LSQHBGoyQiAnJE="),
		};
			
			schReg.register(new Scheme("https", new MySSLSocketFactory(certificate),
					443));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// The thread-safe manager pools connections so the single static client can serve requests
		// running on several threads.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
				schReg);

		return new DefaultHttpClient(cm, params);
	}

	public abstract void onSuccess(Object res);

	public abstract void onFailure(int errorCode, String errorMsg);
	
	
	/**
	 * Creates sockets from a TLS context whose only trust manager is MyTrustManager, so server
	 * chains are checked against the given certificates rather than the platform trust store.
	 */
	private static class MySSLSocketFactory extends SSLSocketFactory {
	    /**
	     * getInstance can throw NoSuchAlgorithmException in this field initializer, so the
	     * constructor must declare it.
	     */
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(Certificate... certs) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
	        super(null, null, null, null, null, null);

	        sslContext.init(null, new TrustManager[] { new MyTrustManager(certs) }, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
	
	private static class MyTrustManager implements X509TrustManager {
	    ArrayList<X509TrustManager> _trustManager = new ArrayList<X509TrustManager>();

	    public MyTrustManager(Certificate... certs) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
	        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

	        // Note: KeyStore requires it be loaded even if you don't load anything into it:
	        ks.load(null, null);

	        // Aliases differ by index, such as __gd_cert_0 for the first certificate, because
	        // setCertificateEntry replaces an entry with the same alias.
	        for(int i = 0; i < certs.length; i++)
	        	ks.setCertificateEntry("__gd_cert_"+ String.valueOf(i), certs[i]);

	        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        factory.init(ks);

	        for (TrustManager tm : factory.getTrustManagers()) {
	            if (tm instanceof X509TrustManager)
	            	_trustManager.add((X509TrustManager) tm);
	        }
	    }

	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    	_trustManager.get(0).checkClientTrusted(chain, authType);
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    	// A chain is accepted as soon as any manager accepts it; rejections are swallowed, and
	    	// only when all managers reject is an exception thrown.
	    	for(X509TrustManager tm : _trustManager) { 
	    		try {
	    			tm.checkServerTrusted(chain, authType);
	    			return;
	    		} catch(CertificateException e) {
		        }
	    	}

	        throw new CertificateException("TrustManager failed certificate.");
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
	        for (X509TrustManager tm : _trustManager) {
	            list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
	        }

	        return list.toArray(new X509Certificate[list.size()]);
	    }
	}

	/**
	 * Failure codes: -800 bad or codeless JSON, -807 an IOException whose message mentions
	 * certificate, -801 other IO errors, -802 illegal state, -804 a null response or non-200
	 * status, -805 an invalid client key, -806 a missing algorithm, -999 anything else.
	 */
	@Override
	public void run() {
		JSONObject res;
		int errCode;
		try {
			HttpResponse response = _httpclient.execute(getRequest());
			if (response == null) {
				throw new HttpRequestFailException("http response is null");
			}

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				// Reading the body to its end gives the connection back to the pool.
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				throw new HttpRequestFailException("http status code error : "
						+ String.valueOf(statusCode));
			}

			res = getResponseAsJsonObject(response);
			// A reply without an integer code field throws JSONException here and ends as -800.
			errCode = res.getInt("code");
		} catch (JSONException e) {
			onFailure(-800, e.getMessage());
			return;
		} catch (IOException e) {
			String msg = e.getMessage();
			if(msg != null && msg.contains("certificate")) {
				onFailure(-807, msg);
				return;
			}

			onFailure(-801, msg);
			return;
		} catch (IllegalStateException e) {
			onFailure(-802, e.getMessage());
			return;
		} catch (HttpRequestFailException e) {
			onFailure(-804, e.getMessage());
			return;
		} catch (InvalidKeyException e) {
			onFailure(-805, e.getMessage());
			return;
		} catch (NoSuchAlgorithmException e) {
			onFailure(-806, e.getMessage());
			return;
		} catch (Exception e) {
			onFailure(-999, e.getMessage());
			return;
		}
		
		// A negative server code passes straight through, so code -3 gives onFailure(-3, msg);
		// zero or above delivers only the result object, which is null when result is absent or
		// not an object.
		if (errCode < 0) {
			onFailure(errCode, res.optString("msg"));
			return;
		}
		onSuccess(res.optJSONObject("result"));
	}
	
	
	public static enum RESULT_TYPE {
		JSONObject, JSONArray, INT, BOOL, DOUBLE, STRING
	}
	
	/**
	 * request url
	 */
	private String _url;
	
	/**
	 * POST body, also part of the signed text; unused for GET.
	 */
	private JSONObject _jsonParams;
	/**
	 * request mode
	 * POST or GET
	 */
	private boolean _post;

	/**
	 * Static, so one key signs requests of every instance.
	 */
	private static String _clientKey;
	private boolean _useCookie;
	private static String _sessionString;
}
