/*
 * Opens an HTTP or HTTPS GET for an MJPEG stream and returns the body as an MjpegInputStream when
 * the status is 200. Credentials come from the URL's user info or from the setters, and are sent
 * as Basic authorization unless Digest state exists. On a 401 carrying a Digest challenge, it
 * computes a Digest header and retries once, keeping that state in digestAuth so later calls
 * derive their header from it. The last response is kept so close can release its stream. The
 * first instance creates a static TLS socket factory that later instances share.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.DigestAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * mjpeg http client
 *
 */
public class MjpegClient {
	
	/**
	 * Connect timeout of 10 seconds and read timeout of 30 seconds, both in milliseconds.
	 */
	private static final int CONN_TO = 10000;
	private static final int READ_TO = 30000;
	/**
	 * Shared by all instances; it stays null if the TLS context cannot be set up, and HTTPS
	 * connections then use their default factory.
	 */
	private static SSLSocketFactory sslSocketFactory;
	
	private URL url;
	private String username;
	private String password;
	private DigestAuth.DigestAuthParam digestAuth = null;

	private HttpResponse response = null;
	
	private static final X509TrustManager easyTrustManager = new X509TrustManager() {

	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	        return new X509Certificate[0];
	    }

	};
	
	private static final HostnameVerifier nullVerifier = new HostnameVerifier() {

	    @Override
	    public boolean verify(String hostname, SSLSession session) {
	        return true;
	    }

	};
	

	/**
	 * constructor with url string
	 * @param urlStr
	 * @throws MalformedURLException
	 */
	public MjpegClient(String urlStr) throws MalformedURLException {
			if(sslSocketFactory == null) {
				SSLContext sc;
				try {
					sc = SSLContext.getInstance("TLS");
					// Passing null for all three arguments makes the context use the platform's
					// default key managers, trust managers and random source.
					sc.init(null, null, null);
					sslSocketFactory = sc.getSocketFactory();
				} catch (NoSuchAlgorithmException | KeyManagementException e) {
					
				}
			}

			this.url = new URL(urlStr);
			
			String info = url.getUserInfo();
			// User info "cam:secret" gives username "cam" and password "secret". "cam:" splits to
			// one element because split drops trailing empty strings, so nothing is set. "a:b:c"
			// yields password "b".
			if(info != null && info.indexOf(":") != -1) {
				String[] arr = info.split(":");
				if(arr.length >= 2) {
					username = arr[0];
					password = arr[1];
				}
			}
	}

	/**
	 * set url
	 * @param url
	 * @throws MalformedURLException 
	 */
	public void setUrl(String url) throws MalformedURLException {
		// A null URL keeps the current one, and credentials from the earlier URL or the setters
		// stay unless the new URL carries its own.
		if(url != null) {
			this.url = new URL(url);
			String info = this.url.getUserInfo();
			if(info != null && info.indexOf(":") != -1) {
				String[] arr = info.split(":");
				if(arr.length >= 2) {
					username = arr[0];
					password = arr[1];
				}
			}
		}
	}
	
	/**
	 * get url
	 * @return
	 */
	public URL getUrl() {
		return url;
	}
	
	/**
	 * set user name
	 * @param user
	 */
	public void setUsername(String user) {
		// Null or empty names are ignored so that a username parsed from the URL is kept;
		// setPassword below accepts an empty password but not null.
		if(user != null && user.length() > 0)
			this.username = user;
	}
	
	
	/**
	 * get user name
	 * @return
	 */
	public String getUsername() {
		return username;
	}
	
	/**
	 * set password
	 * @param pass
	 */
	public void setPassword(String pass) {
		if(pass != null)
			this.password = pass;
	}
	
	
	/**
	 * get password
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * http get 
	 * @param headers headers, can be null
	 * @return mjpeg inputstream
	 * @throws IOException 
	 */
	public MjpegInputStream get(Map<String, String> headers) throws IOException {
		String str;
		
		if(headers == null)
			headers = new HashMap<String, String>(0);
		
		// An Authorization header supplied by the caller always wins. Otherwise existing Digest
		// state is used first, and Basic is used only when a non-empty username and a non-null
		// password exist.
		if(digestAuth != null && headers.get("Authorization") == null) {
			DigestAuth.DigestAuthParam param = DigestAuth.getNextDigestAuthHeader(digestAuth);
			if(param == null)
				throw new IOException("get next digest auth header error");

			headers.put("Authorization", param.getHeader());
		} else if(username != null && username.length() > 0 && password != null && headers.get("Authorization") == null) {
			byte[] info = (username+":"+password).getBytes("UTF-8");

			str = Base64.encodeToString(info, false);
			headers.put("Authorization", "Basic "+str);
		}
		
		HttpResponse response = get(url, headers);
		// Kept so close can shut the stream of the most recent response.
		this.response = response;
		int code = response.getStatusCode();
		switch (code) {
			case HttpURLConnection.HTTP_OK:
				return new MjpegInputStream(response.getInputStream());
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				// The 401 body is closed before any retry so its connection is released.
				response.close();

				str = response.getHeaders().get("WWW-Authenticate");
				if(str != null && str.startsWith("Digest ")) {
					// try digest auth
					str = headers.get("Authorization");
					// If the rejected request already used Digest, the credentials failed; the
					// state is cleared and the method throws instead of retrying, which limits the
					// recursion to one extra request.
					if(str != null && str.startsWith("Digest")) {
						digestAuth = null;
						throw new IOException("http response status "+code);
					}
					
					str = calcDigestHeader(url, "GET", response.getHeaders());
					headers.put("Authorization", str);
					// The recursive call finds Authorization already set, so neither branch above
					// replaces the computed Digest header.
					return this.get(headers);
				}
				// A 401 without a Digest challenge is not retried, even when Basic credentials
				// were sent.
				throw new IOException("http response status "+code);
				
			default:
				// Any other status clears the Digest state so the next call starts without it.
				digestAuth = null;
				response.close();
				throw new IOException("http response status "+code);
		}
	}
	
	/**
	 * close mjpegClient
	 * @throws IOException
	 */
	public void close() throws IOException {
		if(response != null) {
			response.close();
		}
	}
	
	
	
	private HttpResponse get(URL url, Map<String, String> headers) throws IOException {
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		if (conn instanceof HttpsURLConnection
				&& MjpegClient.sslSocketFactory != null) {
			HttpsURLConnection sslCon = (HttpsURLConnection)conn;
			sslCon.setSSLSocketFactory(sslSocketFactory);
			// HTTPS connections get the shared socket factory and the default hostname verifier.
			sslCon.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		conn.setUseCaches(false);
		conn.setConnectTimeout(CONN_TO);
		conn.setReadTimeout(READ_TO);
		conn.setRequestMethod("GET");

		conn.setInstanceFollowRedirects(true);
		
		if(headers != null) {
			for(Map.Entry<String, String> hd : headers.entrySet()) {
				// addRequestProperty appends values, so each header here is added to those the
				// connection already has.
				conn.addRequestProperty(hd.getKey(), hd.getValue());
			}
		}

		return this.handleResponse(conn);
	}
	
	/**
	 * get response info from http connection
	 * @param conn
	 * @return HttpResponse object
	 * @throws IOException
	 */
	private HttpResponse handleResponse(HttpURLConnection conn) throws IOException {
		InputStream in = null;
		boolean err = false;
		int code;
		
		try {
			code = conn.getResponseCode();
			// Statuses below 400 read the normal body; error statuses read the error stream, which
			// can be null.
			if(code < HttpURLConnection.HTTP_BAD_REQUEST) {
				in = conn.getInputStream();
			} else {
				in = conn.getErrorStream();
			}
	
			Map<String, String> headers = getResponseHeaders(conn);
			
			HttpResponse response = new HttpResponse();
			response.setStatusCode(code);
			response.setHeaders(headers);
			response.setInputStream(in);

			return response;
	        
		} catch (IOException e) {
			err = true;
			throw e;
		} finally {
			// The stream is closed only when building the response failed; on success it belongs
			// to the returned HttpResponse.
			if(err && in != null) {
				in.close();
				in = null;
			}
		}
	}
	
	/**
	 * get response headers
	 * @param conn
	 * @return
	 */
	private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
		// The entry with a null key holds the status line and is skipped. Repeated headers are
		// joined with commas, so two challenges "Digest ..." and "Basic ..." become one value
		// starting with "Digest ...".
		Map<String, String> headers = new HashMap<String, String>(0);
		Map<String, List<String>> headerMap = conn.getHeaderFields();
		StringBuilder sb;
		List<String> vs;
		for (String key : headerMap.keySet()) {
			if (key != null && key.length() != 0 && !key.equalsIgnoreCase("null")) {
				vs = headerMap.get(key);
				sb = new StringBuilder();
				for(int i=0; i<vs.size(); ++i) {
					sb.append(vs.get(i));
					if(i < vs.size()-1) {
						sb.append(",");
					}
				}
				
				headers.put(key, sb.toString());
			}
		}

		return headers;
	}
	
	/**
	 * HttpResponse define
	 *
	 */
	private static class HttpResponse {
		private int statusCode;
		private Map<String, String> headers;
		private InputStream in;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public Map<String, String> getHeaders() {
			return headers;
		}

		public void setHeaders(Map<String, String> headers) {
			this.headers = headers;
		}

		public InputStream getInputStream() {
			return in;
		}

		public void setInputStream(InputStream in) {
			this.in = in;
		}
		
		public void close() throws IOException {
			if(in != null)
				in.close();
		}
	}

	
	/**
	 * calculate digest auth header
	 * @param url
	 * @param method
	 * @param headers
	 * @return
	 */
	private String calcDigestHeader(URL url, String method, Map<String, String> headers) {
		// The result is stored in digestAuth so the next get derives its header through
		// getNextDigestAuthHeader instead of waiting for another 401.
		digestAuth = DigestAuth.getDigestAuthHeader(url, method, headers, username, password);
		
		return digestAuth.getHeader();
	}
}
