/*
 * Holds the process-wide network state: one HTTP client, the login pair (drno and session id), and
 * the app version sent with each command. Tasks reach it through getInstance. httpGet and httpPost
 * build URLs under the server's php path and add CLIENT_VERSION, while httpGetWithUrl takes a full
 * URL. All three keep the handler until release. updateLoginInfo and LoginInfoHelper.logout change
 * the login pair, which tasks read when they sign requests.
 */
package com.melvavan.client.models.protocols;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class ProtocolCommon {
	private static final String BASE_URL = "https://"
			+ MelvaVanApplication.SERVER_NAME + "/oasis/php/";

	static final String KEY_DRNO = "DRNO";
	static final String KEY_SSONID = "SSONID";
	
	private static ProtocolCommon instance = null;
	/**
	 * "-1" while logged out, which is the value LoginInfoHelper.isLogined tests for.
	 */
	String drno;
	String ssonID;

	private AsyncHttpClient client;
	private String versionName;

	/**
	 * Handlers of requests under way. The library holds a response handler only weakly while its
	 * answer waits for the main thread, so a handler that no caller keeps would lose its callbacks
	 * to the garbage collector. Each handler is released when it finishes or its task is cancelled.
	 */
	private final Set<ResponseHandlerInterface> pendingHandlers = new HashSet<ResponseHandlerInterface>();

	/**
	 * Starts logged out and loads the saved pair only when a session id is stored. An exception
	 * skips the remaining steps of the try block. For example, a key store failure leaves the
	 * default socket factory and a null versionName, so commands send "android_null".
	 */
	ProtocolCommon() {
		drno = "-1";
		ssonID = "";
		
		try {
			SharedPreferences sharedPreferences = MelvaVanApplication
					.getSharePreferences(Context.MODE_PRIVATE);
			if (sharedPreferences.contains(KEY_SSONID)) {
				drno = sharedPreferences.getString(KEY_DRNO, "-1");
				ssonID = sharedPreferences.getString(KEY_SSONID, "");
			}

			client = new AsyncHttpClient() {
				// Each request gets a context of its own over the shared one: with one context for all,
				// a request read another's connection from it after that one was released, and failed
				// with "No wrapped connection" before reaching the server.
				@Override
				protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
						HttpUriRequest uriRequest, String contentType,
						ResponseHandlerInterface responseHandler, Context context) {
					return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest,
							contentType, responseHandler, context);
				}
			};
			// 5 * 60 * 1000 = 300000 milliseconds, which is five minutes.
			client.setTimeout(5 * 60 * 1000);
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream creates an empty store, and a KeyStore must be loaded
			// before the factory can use it.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			client.setSSLSocketFactory(sf);

			PackageInfo packageInfo = MelvaVanApplication
					.getAppContext()
					.getPackageManager()
					.getPackageInfo(
							MelvaVanApplication.getAppContext().getPackageName(),
							0);
			versionName = packageInfo.versionName;
		} catch (KeyStoreException | NoSuchAlgorithmException | IOException
				| CertificateException | KeyManagementException
				| UnrecoverableKeyException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the first call, and later calls return the same instance, so every task signs
	 * with the same login pair.
	 */
	static ProtocolCommon getInstance() {
		if (instance == null) {
			instance = new ProtocolCommon();
		}

		return instance;
	}

	/**
	 * Unlike httpGet, this adds no CLIENT_VERSION and uses the url as given; params may be null,
	 * as GetUpdateVersionInfoTask passes it.
	 */
	RequestHandle httpGetWithUrl(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		pendingHandlers.add(responseHandler);
		return client.get(url, params, responseHandler);
	}

	RequestHandle httpGet(String command, RequestParams params,
			ResponseHandlerInterface responseHandler) {

		// client_version 会随着 URL 以 GET 的参数形式出现，供服务器端识别客户端版本之用
		params.put("CLIENT_VERSION", "android_" + versionName);

		pendingHandlers.add(responseHandler);
		return client.get(BASE_URL + command, params, responseHandler);
	}

	RequestHandle httpPost(String command, RequestParams params,
			RequestParams content, ResponseHandlerInterface responseHandler) {
		// params goes into the query string, while content becomes the POST body. For example,
		// command "x.php" becomes BASE_URL + "x.php?" followed by DRNO, SSON_ID and
		// CLIENT_VERSION.
		params.put("CLIENT_VERSION", "android_" + versionName);

		pendingHandlers.add(responseHandler);
		return client.post(
				AsyncHttpClient.getUrlWithQueryString(true, BASE_URL + command,
						params), content, responseHandler);
	}

	/**
	 * Removing a handler that is no longer held does nothing. This happens when cancel and
	 * onFinish both release the same handler.
	 */
	void release(ResponseHandlerInterface responseHandler) {
		pendingHandlers.remove(responseHandler);
	}

	/**
	 * The fields are set before commit writes the preferences synchronously, and the web socket
	 * connects only after both steps.
	 */
	void updateLoginInfo(String drno, String ssonID) {
		this.drno = drno;
		this.ssonID = ssonID;

		SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ProtocolCommon.KEY_DRNO, drno);
		editor.putString(ProtocolCommon.KEY_SSONID, ssonID);
		editor.commit();
		
		WebSocketService.getInstance().connect();
	}

	String getShowedName(String userName, String drno) {
		return getShowedName(userName, drno, true);
	}

	String getShowedName(String userName, String drno,
			boolean isReplaceMyselfName) {
		// drno "1000" always maps to the dr_assistence string, even when it is the user's own
		// number.
		if (drno.equalsIgnoreCase("1000")) {
			return MelvaVanApplication.getAppContext().getResources()
					.getString(R.string.dr_assistence);
		}

		// The user's own drno shows the myself string only when replacement is asked for. Other
		// names lose every "$$", so "ab$$cd" becomes "abcd".
		boolean replaceMyselfName = isReplaceMyselfName
				&& drno.equalsIgnoreCase(this.drno);
		return replaceMyselfName ? MelvaVanApplication.getAppContext()
				.getResources().getString(R.string.myself) : userName.replace("$$", "");
	}

	/**
	 * Both createSocket overloads take their sockets from a TLS context initialized with default
	 * managers, not from the key store passed to the parent.
	 */
	private class TrustSSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// platform default trust managers validate the server certificate chain
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Layers TLS over an existing socket for the given host and port.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
