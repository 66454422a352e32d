/*
 * Performs HTTP GET requests for one URL and returns the whole response body as bytes, handling
 * Basic and Digest authentication. Credentials come from the URL's user info or from the setters.
 * The public get sends Basic when it has a username and password. On a 401 carrying a Digest
 * challenge, it computes a digest header, keeps its parameters as pending state and retries once.
 * A 200 on that retry promotes the pending parameters, so later calls build their headers from
 * them. The private get opens the connection, and handleResponse drains it into an HttpResponse.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.DigestAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient
{
	/**
	 * Timeouts in milliseconds: 10 s to connect, 30 s to read.
	 */
	private static final int CONN_TO = 10000;
	private static final int READ_TO = 30000;


	private URL url;
	private String username;
	private String password;
	/**
	 * Digest parameters confirmed by a successful request; while set, each call builds its header
	 * from them instead of using Basic.
	 */
	private DigestAuth.DigestAuthParam digestAuth = null;
	/**
	 * Parameters from the latest challenge that are not yet confirmed; they become digestAuth only
	 * after a 200.
	 */
	private DigestAuth.DigestAuthParam tmpDigestAuth = null;

	private static final X509TrustManager easyTrustManager = new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// do nothing
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// do nothing
		}
	};

	private static final HostnameVerifier nullVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Static, so it is shared by all instances and built by the first constructor that finds it
	 * null. It stays null if the TLS context cannot be created, and HTTPS connections then keep
	 * their default factory.
	 */
	private static SSLSocketFactory sslSocketFactory;

	public HttpClient(String url) throws MalformedURLException
	{
		if (sslSocketFactory == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
            }
		}
		this.url = new URL(url);
		// User info is split on every colon and only the first two parts are kept, so "cam:pa:ss"
		// gives username "cam" and password "pa". "cam:" splits to one part because split drops
		// trailing empty strings, so nothing is set.
		String authorization = this.url.getUserInfo();
		if (authorization != null && authorization.indexOf(":") != -1)
		{
			String[] arr = authorization.split(":");
			if (arr.length >= 2)
			{
				this.username = arr[0];
				this.password = arr[1];
			}
		}
	}


	/**
	 * Uses the same parsing as the constructor, and a null URL is ignored. Credentials from an
	 * earlier URL stay when the new one has none, and digest state is left as it was.
	 */
	public void setUrl(String url) throws MalformedURLException
	{
		if (url == null)
		{
			return;
		}

		this.url = new URL(url);
		String authorization = this.url.getUserInfo();
		if (authorization != null && authorization.indexOf(":") != -1)
		{
			String[] arr = authorization.split(":");
			if (arr.length >= 2)
			{
				this.username = arr[0];
				this.password = arr[1];
			}
		}
	}

	public URL getUrl()
	{
		return this.url;
	}

	public void setUsername(String username)
	{
		// Null or empty names are ignored, so a name taken from the URL is not blanked.
		if (username != null && username.length() > 0)
		{
			this.username = username;
		}
	}

	public String getUsername()
	{
		return this.username;
	}

	public void setPassword(String password)
	{
		// Only null is ignored; an empty password is accepted.
		if (password != null)
		{
			this.password = password;
		}
	}

	public String getPassword()
	{
		return this.password;
	}

	public byte[] get(Map<String, String> headers) throws IOException
	{
	    // A fresh map is made when none is given; a map passed by the caller gets the
	    // Authorization header put into it.
	    if (headers == null)
        {
            headers = new HashMap<>(0);
        }

		if (this.digestAuth != null)
		{
			// A stored digest takes priority; if no next header can be derived, the call fails
			// without sending a request.
			DigestAuth.DigestAuthParam digestAuthParam = DigestAuth.getNextDigestAuthHeader(this.digestAuth);
			if (digestAuthParam == null)
			{
				throw new IOException("get next digest auth header error");
			}
			headers.put("Authorization", digestAuthParam.getHeader());
		}
		else if (this.username != null && this.username.length() > 0 && this.password != null &&
				headers.get("Authorization") == null)
		{
			// Basic is added only when the caller supplied no Authorization header. This also
			// keeps the digest header in place on the retry, since digestAuth is still null at
			// that point.
			headers.put("Authorization", "Basic " + Base64.encodeToString((this.username + ":" + this.password).getBytes("UTF-8"), false));
		}

		HttpResponse response = get(this.url, headers);
		int statusCode = response.getStatusCode();
		if (statusCode == HttpURLConnection.HTTP_OK)
		{
			String authorization = headers.get("Authorization");
			// Only a Digest request can confirm the pending parameters; a success with Basic
			// leaves digest state untouched.
			if (authorization != null && authorization.startsWith("Digest"))
			{
				if (this.tmpDigestAuth != null)
				{
					this.digestAuth = this.tmpDigestAuth;
					this.tmpDigestAuth = null;
				}
			}
			return response.getData();
		}
		else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
		{
		    String authHeader = response.getHeaders().get("WWW-Authenticate");
			if (authHeader != null && authHeader.startsWith("Digest "))
			{
				String authorization = headers.get("Authorization");
				// A Digest request that is rejected again is not retried. The stored digest is
				// dropped so the next call starts over, which caps the recursion at one retry:
				// Basic gets a 401, the digest retry gets a 401, and the call throws.
				if (authorization != null && authorization.startsWith("Digest"))
				{
					this.digestAuth = null;
					throw new IOException("http response status " + statusCode);
				}
				// retry once with a digest answer to the server's challenge
				authHeader = calcDigestHeader(this.url, "GET", response.getHeaders());
				
				headers.put("Authorization", authHeader);
				return get(headers);
			}
			throw new IOException("http response status " + statusCode);
		}
		// Any other status also drops the stored digest, so the next call starts without it.
		this.digestAuth = null;
		throw new IOException("http response status " + statusCode);
	}

	private HttpResponse get(URL url, Map<String, String> headers) throws IOException
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)url.openConnection();
			// The shared TLS factory is applied together with the platform default hostname
			// verifier.
			if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
				((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			}
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONN_TO);
			conn.setReadTimeout(READ_TO);
			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(true);
			if (headers != null)
			{
				for (Map.Entry<String, String> entry : headers.entrySet())
				{
					conn.addRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// The body is read completely inside handleResponse, so disconnecting in finally does
			// not cut off returned data.
			return handleResponse(conn);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}


	private HttpResponse handleResponse(HttpURLConnection conn) throws IOException
	{
		InputStream is = null;

		try
		{
			int status = conn.getResponseCode();
			// Statuses below 400 read the normal stream and the rest read the error stream, so a
			// 401 still yields its headers and body.
			if (status < HttpURLConnection.HTTP_BAD_REQUEST)
			{
				is = conn.getInputStream();
			}
			else
			{
				is = conn.getErrorStream();
			}

			Map<String, String> headers = getResponseHeaders(conn);

			// -1 means there is no Content-Length, and the body is then read until the stream
			// ends. Only a declared length of 0 skips reading, and a non-numeric value throws
			// NumberFormatException.
			int length = -1;
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet())
			{
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-length"))
				{
					List<String> value = entry.getValue();
					if (value != null && value.size() > 0)
					{
						length = Integer.parseInt(value.get(0));
					}
				}
			}

			byte[] data = null;
			if (length != 0)
			{
			    List<ByteBuffer> bufferList = new ArrayList<>();

			    int total = 0;
			    byte[] buffer = new byte[1024];
			    int newBytes;
			    // Each read is copied into its own exactly sized buffer. For example, a 2500-byte
			    // body read as 1024, 1024 and 452 bytes gives three buffers and a total of 2500,
			    // and they are then joined into one array of that size.
			    while ((newBytes = is.read(buffer)) != -1)
			    {
			        ByteBuffer bb = ByteBuffer.allocate(newBytes);
			        bb.put(buffer, 0, newBytes);
			        bufferList.add(bb);
			        total += newBytes;
			    }

			    ByteBuffer allBb = ByteBuffer.allocate(total);
			    for (ByteBuffer bb : bufferList)
			    {
			        ((Buffer) bb).flip();
			        allBb.put(bb);
			    }

			    data = allBb.array();
			}
			else
			{
			    data = new byte[0];
			}

			HttpResponse response = new HttpResponse();
			response.setStatusCode(status);
			response.setHeaders(headers);
			response.setData(data);

			return response;
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
	}


	private Map<String, String> getResponseHeaders(HttpURLConnection conn)
	{
		Map<String, String> headers = new HashMap<>(0);

		Map<String, List<String>> map = conn.getHeaderFields();
		for (String key : map.keySet())
		{
			// HttpURLConnection lists the status line under a null key, and it is skipped here.
			// Repeated headers are joined with commas, so two values "a" and "b" become "a,b".
			if (key == null || key.length() == 0 || key.equalsIgnoreCase("null"))
			{
			    continue;
			}
			List<String> valueList = map.get(key);

			StringBuilder value = new StringBuilder();
			for (int i = 0; i < valueList.size(); ++i)
			{
				value.append(valueList.get(i));
				if (i < valueList.size() - 1)
				{
					value.append(",");
				}
			}

			headers.put(key, value.toString());
		}

		return headers;
	}


	private String calcDigestHeader(URL url, String method, Map<String, String> headers)
	{
		// Uses the current username and password with the challenge headers. The result is kept
		// only as pending state until get sees a 200.
		this.tmpDigestAuth = DigestAuth.getDigestAuthHeader(url, method, 
				headers, this.username, this.password);
		
		return this.tmpDigestAuth.getHeader();
	}


	/**
	 * Holder for one response's status, flattened headers and body.
	 */
	private static class HttpResponse
	{
		private int statusCode;
		private Map<String, String> headers;
		private byte[] data;

		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public Map<String, String> getHeaders()
		{
			return headers;
		}

		public void setHeaders(Map<String, String> headers)
		{
			this.headers = headers;
		}

		public byte[] getData()
		{
			return data;
		}

		public void setData(byte[] data)
		{
			this.data = data;
		}
	}

}
