/*
 * Runs one HTTP request on a new background thread and passes its results to native code through
 * the onResponseHeadersReceived, onDataFragmentReceived and onCompleted natives. NI_beginAsync
 * uses the Apache HttpClient and NI_beginAsync2 uses HttpURLConnection. Both decode %uXXXX escapes
 * in the URL and send the headers and any POST data. On a 200 response they store the response
 * headers in mResponseHeaders for NI_getResponseHeaderValue and stream the body in fragments of up
 * to 50000 bytes. NI_stopAsync sets a flag that the read loop and every notify method check under
 * the instance lock, so once it is set, no new callbacks are issued.
 */
package com.obvavia.nativepeers;

import android.util.Base64;

import com.obvavia.AppResourceManager;
import com.obvavia.Log;
import com.obvavia.NativePeer;
import com.obvavia.StringUtil;
import com.obvavia.longrange.NVBuiltinConfiguration;
import com.obvavia.longrange.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Assert;

@SuppressWarnings("deprecation")
class HttpWebRequest extends NativePeer
{
	/**
	 * Holds the worker thread of the latest begin call; each call overwrites it and leaves any
	 * earlier thread running.
	 */
	private Thread mCurrentThread;
	/**
	 * Set only by NI_stopAsync and never cleared; it is read and written only under the instance
	 * lock, which is how the worker thread sees the change.
	 */
	private boolean mNeedStopAsync = false;
	/**
	 * Written by the worker thread after a 200 response and read by NI_getResponseHeaderValue; a
	 * non-200 response leaves the previous value in place.
	 */
	private Map<String, List<String>> mResponseHeaders;
	/**
	 * Shared by all instances and installed only by trustAllHosts2.
	 */
	private static final HostnameVerifier mHostnameVerifier = new HostnameVerifier();
	private static class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
 
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
		
	}
	
	/**
	 * The Apache socket factory whose sockets come from its own TLS context instead of the
	 * superclass's, so the trust manager built in the constructor decides every handshake.
	 */
	public class TrustAllSSLSocketFactory extends SSLSocketFactory {
		private SSLContext sslContext = SSLContext.getInstance("TLS");
 
		public TrustAllSSLSocketFactory (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
	 
			TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
	 
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
	 
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
	 
			sslContext.init(null, new TrustManager[] { tm }, null);
		}
	 
		/**
		 * This layered form wraps an existing socket; it delegates to this factory's context so
		 * its trust manager still applies.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	 
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
	/**
	 * A socket factory that accepts a server only when some certificate in the chain has a public
	 * key whose SHA-256 hash, encoded in Base64, equals pubKey.
	 */
	public class SSLPinningFactory extends SSLSocketFactory {
		private SSLContext sslContext = SSLContext.getInstance("TLS");
 
		public SSLPinningFactory (KeyStore truststore, final String pubKey) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
	 
			TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					
				}
	 
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					boolean isReached = false;
					try {
						// A new digest is made for each check, and digest() resets it, so each
						// certificate's key is hashed on its own rather than folded into the
						// previous one.
						MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
						for (X509Certificate cert : chain) {
							byte[] keybytes = cert.getPublicKey().getEncoded();


							sha256.update(keybytes, 0, keybytes.length);
							byte[] pubKeyDigestSha256 = sha256.digest();
							// NO_WRAP keeps the text on one line, so a 32-byte SHA-256 hash
							// becomes exactly 44 Base64 characters, ending in one '=', to compare
							// with pubKey.
							String base64 = Base64.encodeToString(pubKeyDigestSha256, Base64.NO_WRAP);
							if (base64.equalsIgnoreCase(pubKey)){
								isReached = true;
								break;
							}
						}
						
						
						
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					// This is reached when no key matched, when the chain was empty or when
					// SHA-256 was unavailable; throwing here makes the TLS handshake fail.
					if(!isReached){
						throw new CertificateException(AppResourceManager.getString(R.string.main_webview_ssl_error_message_not_yet_valid));
					}
				}
	 
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
	 
			sslContext.init(null, new TrustManager[] { tm }, null);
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

	
	public HttpWebRequest()
	{
	}
	
	  /**
	   * Registers TrustAllSSLSocketFactory for the https scheme of this client. A URL without a
	   * port gives -1 from URL.getPort, which is mapped to 443 here. Any failure is only printed,
	   * and the client keeps its default https scheme.
	   */
	  private void trustAllHosts(HttpClient client, int port) {
	        // Install the all-trusting trust manager
	        TrustAllSSLSocketFactory sf;
			try {
				if(port <= 0){
					port = 443;
				}
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) initialises an empty keystore; a KeyStore that was never loaded
				// cannot be used by the superclass constructor.
				trustStore.load(null, null);
				sf = new TrustAllSSLSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				// Registering under the name https replaces any scheme of that name, so when
				// allowSSLPinning runs afterwards, its factory is the one used.
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, port));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	  }
	  
	  /**
	   * Does the same registration and port defaulting as trustAllHosts, but with
	   * SSLPinningFactory and no hostname verifier of its own.
	   */
	  private void allowSSLPinning(HttpClient client, int port, String pubKey){
		  if (port <= 0) port = 443;
		  try{
			  KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				SSLPinningFactory sf = new SSLPinningFactory(trustStore,pubKey);
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, port));
		  }catch (Exception e){
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * Affects only the given connection, and it must run before that connection connects, which
	   * is why NI_beginAsync2 calls it before writing POST data or calling connect.
	   */
	  private void trustAllHosts2(HttpsURLConnection conexion) {
		  X509TrustManager easyTrustManager = new X509TrustManager() {
	            @Override
				public void checkClientTrusted(
	                    X509Certificate[] chain,
	                    String authType) throws CertificateException {
	            }

	            @Override
				public void checkServerTrusted(
	                    X509Certificate[] chain,
	                    String authType) throws CertificateException {
	            }

	            @Override
				public X509Certificate[] getAcceptedIssuers() {
	                return new X509Certificate[0];
	            }
	        };
	 
	        // Create a trust manager that does not validate certificate chains
	        TrustManager[] trustAllCerts = new TrustManager[] {easyTrustManager};
	 
	        try {
				// Install the all-trusting trust manager
				SSLContext sc;
				sc = SSLContext.getInstance("TLS");
				sc.init(null, trustAllCerts, new SecureRandom());
				conexion.setSSLSocketFactory(sc.getSocketFactory());
				conexion.setHostnameVerifier(mHostnameVerifier);
			} catch (Exception e) {
				e.printStackTrace();
			}


	  }
	  
	/**
	 * Returns the first value stored for key, or an empty string when no 200 response has been
	 * recorded or the key is absent. The lookup uses whichever map the last begin call stored; the
	 * HashMap from NI_beginAsync matches names case-sensitively.
	 */
	@SuppressWarnings("unchecked")
	protected String NI_getResponseHeaderValue(String key) 
	{
		if(mResponseHeaders == null) 
		{
			return "";
		}
		return (mResponseHeaders.get(key)) == null ? "" : mResponseHeaders.get(key).get(0);
	}
    
	  /**
	   * Starts the request on a new thread and returns at once; its results arrive only through
	   * the notify methods. timeout is in seconds, and a URL scheme other than https makes
	   * allowAnySSLCert have no effect.
	   */
	  protected void NI_beginAsync2(final String urlString, final String method, final String[] headers, final byte[] postData, final int timeout, final boolean allowAnySSLCert) 
	  {
		    Runnable job = new Runnable()
		    { 
		      @Override
              public void run() 
		      {      

		        int status = 0;
		        boolean isCompleted = false;
		        boolean isTimeout = false;
		        boolean IsSSLError = false;
		        String statusDescription = null;
		        HttpURLConnection httpUrlConnection;
		        // One buffer per request, refilled for each fragment.
		        byte[] buffer = new byte[50000];
		        OutputStream wr = null;
		        String utf8Url = urlString;
		        try
		        {
		          // Before call UTF-8 conversion, need decode %uXXXX
		          if (utf8Url.contains("%u")){
		            int start;
		            byte[] utf16bytes = new byte[2];
		            // Works backward from the last %u and replaces every copy of that 6-character
		            // escape on each pass. Example: %u00E9 gives bytes 0x00 and 0xE9 (233, which
		            // is stored as -23 by the byte cast); UTF-16 without a byte-order mark reads
		            // them big-endian as é, and URLEncoder turns that into %C3%A9. The loop stops
		            // when the last %u has fewer than four characters after it or its hex does not
		            // parse.
		            while ((start = utf8Url.lastIndexOf("%u")) >= 0 && start + 6 <= utf8Url.length()){
		              String temp = utf8Url.substring(start, start + 6);
		              String temp2 = temp.substring(2, 2 + 4);
		              try {
		                utf16bytes[0] = (byte)Integer.parseInt(temp2.substring(0, 2), 16);
		                utf16bytes[1] = (byte)Integer.parseInt(temp2.substring(2, 2 + 2), 16);
		                utf8Url = utf8Url.replace(temp, URLEncoder.encode(new String(utf16bytes,"UTF-16"), "UTF-8"));
		              } catch (NumberFormatException e) {
		                break;
		              }
		            }
		          }
		          
		          URL url = new URL(utf8Url);
		          httpUrlConnection = (HttpURLConnection) url.openConnection();
		          
		          // Output is enabled only for POST, matched ignoring case and surrounding spaces;
		          // other methods never send postData.
		          boolean doOutput = method!=null && method.trim().equalsIgnoreCase("POST");
		          httpUrlConnection.setRequestMethod(method);
		          // The value is converted from seconds to milliseconds, so 30 becomes 30000 ms
		          // for the connect and for each read.
		          httpUrlConnection.setConnectTimeout(timeout * 1000);
		          httpUrlConnection.setReadTimeout (timeout * 1000);
		          httpUrlConnection.setDoInput(true);
		          httpUrlConnection.setDoOutput(doOutput);
		          httpUrlConnection.setUseCaches(false);
		          
		          
		          if (headers != null)
		          {
		            // Each pass takes two entries, so headers must hold names and values in
		            // alternating order; Content-Length entries are dropped.
		            for (int i = 0 ; i < headers.length; )
		            {
		              String name = headers[i++];
		              String value = headers[i++];
		              if (!name.equalsIgnoreCase("content-length"))
		                httpUrlConnection.setRequestProperty(name, value);
		            }
		          }        
		          
		          if(allowAnySSLCert && (httpUrlConnection instanceof HttpsURLConnection)){
		        	  trustAllHosts2((HttpsURLConnection) httpUrlConnection);
		          }
		          if (doOutput && postData!=null)
		          {
		            // getOutputStream connects and sends the request headers, so connect below has
		            // nothing left to do; the finally flushes and closes the stream even when
		            // write throws.
		            wr = httpUrlConnection.getOutputStream();
		            
		            try{
		            wr.write(postData);
		            }finally{
		              wr.flush();
		              wr.close();
		              wr = null;
		            }
	              
		          }
		          
		          httpUrlConnection.connect();

		          // getResponseCode waits for the status line. Only 200 counts as completed; any
		          // other code goes straight to notifyCompletedOnMainThread with isCompleted false
		          // and without storing headers.
		          status = httpUrlConnection.getResponseCode();
		          if (status == HttpURLConnection.HTTP_OK)
		          {
		            mResponseHeaders = httpUrlConnection.getHeaderFields();
		            // When a HEAD returns no header map, the request is retried as GET, but the
		            // GET body is never read because the head check below still uses the original
		            // method.
		            if (mResponseHeaders == null && method.equalsIgnoreCase("HEAD"))
		            {
		              // Use "GET" ensures the respond header includes "Content-Length" header.
		              httpUrlConnection.disconnect();
		              httpUrlConnection = (HttpURLConnection) url.openConnection();
		              httpUrlConnection.setRequestMethod("GET");
		              httpUrlConnection.setConnectTimeout(timeout * 1000);
		              httpUrlConnection.setReadTimeout (timeout * 1000);
		              httpUrlConnection.setUseCaches(false);
		              
		              if(allowAnySSLCert && (httpUrlConnection instanceof HttpsURLConnection)){
				        	  trustAllHosts2((HttpsURLConnection) httpUrlConnection);
				          }
		              
		              httpUrlConnection.connect();  
		              mResponseHeaders = httpUrlConnection.getHeaderFields();
		            }
		            
		            // This is called on the worker thread, not posted, so native code receives the
		            // headers before any body fragment is posted.
		            notifyResponseHeadersReceived(peer());
		            
		            InputStream input = null;
		            try
		            {
		              // Contents for HEAD method is empty, directly get "Content-Length" header from connection.
		              String strMethod = StringUtil.toLowerInvariant(method.trim());
		              if  (!strMethod.equals("head"))  
		              {
		                int byteLen = buffer.length;
		                int byteReceived = 0;
		                    
		                input = httpUrlConnection.getInputStream();
		                while (true) 
		                {
	                      // The flag is checked before every read, so a stop ends the loop once
	                      // the read in progress returns, and the partly filled buffer is dropped.
	                      synchronized(this)
	                      {
	                        if (mNeedStopAsync)
	                        {
	                          break;
	                        }
	                      }
		                  
		                  // Reads fill the buffer before a fragment is sent. Example: reads of
		                  // 30000 and 20000 bytes send one 50000-byte fragment, and end of stream
		                  // then sends whatever remains, provided it is not zero.
		                  int toRead = byteLen - byteReceived; 
		                  int numRead = input.read(buffer, byteReceived, toRead);
		                  if (numRead != -1)
		                    byteReceived += numRead;
		                  Assert.assertTrue(byteReceived <= byteLen);
		                              
		                  if (numRead == -1 || byteReceived == byteLen)
		                  {
		                    if (byteReceived > 0)
		                    {
		                      notifyDataFragmentReceivedOnMainThread(peer(), buffer, byteReceived);
		                      byteReceived = 0;
		                    }
		                  }
		                  
		                  if (numRead == -1)
		                  {
		                    break;                      
		                  }                  
		                }
		              } 
		            }
		            finally 
		            {
		              if (input != null)
		                input.close();
		            }
		            
		            // A stop also reaches this line with isCompleted true, but
		            // notifyCompletedOnMainThread then drops the result.
		            isCompleted = true;
		          }
		          
		          httpUrlConnection.disconnect();
		          httpUrlConnection = null;
		          
		        } catch (SocketTimeoutException e) 
		        {
		          // A timeout is reported as status 408 (HTTP_CLIENT_TIMEOUT) with isTimeout set,
		          // even though no response arrived.
		          statusDescription = e.getLocalizedMessage();
		          status = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		          isTimeout = true;
		        } catch (SSLException e) {
		          // TLS failures, including a rejected certificate, are reported as status 0 with
		          // IsSSLError set.
		          statusDescription = e.getLocalizedMessage();
		          status = 0;
		          IsSSLError = true;
		        } catch (Exception e) 
		        {
                  // Other exceptions, such as a malformed URL or an I/O failure, are reported as
                  // status 0 with only the message.
                  statusDescription = e.getLocalizedMessage();
                  Log.log("HttpWebRequest", e, "Error occurred when receiving incoming data");
                  status = 0;
		        }

		        // This is reached after success or after any caught exception, so each run sends
		        // at most one completion.
		        notifyCompletedOnMainThread(peer(), status, isCompleted, isTimeout, IsSSLError, statusDescription);
		      } 
		    }; 
		    // Each call creates a new thread; nothing joins or interrupts it, and NI_stopAsync
		    // only sets the flag.
		    mCurrentThread = new Thread(job); 
		    mCurrentThread.start(); 
	  }
	  
	/**
	 * Uses the Apache HttpClient, with the same URL decoding, header pairs, seconds-based timeout,
	 * buffering and notification rules as NI_beginAsync2. Only HEAD, GET, and POST with non-null
	 * postData build a request.
	 */
	protected void NI_beginAsync(final String urlString, final String method, final String[] headers, final byte[] postData, final int timeout, final boolean allowAnySSLCert) 
	{
	    Runnable job = new Runnable()
	    { 
	      @Override
              public void run() 
	      {      

	        int status = 0;
	        boolean isCompleted = false;
	        boolean isTimeout = false;
	        boolean IsSSLError = false;
	        String statusDescription = null;
	        byte[] buffer = new byte[50000];
	        String utf8Url = urlString;
	        try
	        {
	          // Before call UTF-8 conversion, need decode %uXXXX
	          if (utf8Url.contains("%u")){
	            int start;
	            byte[] utf16bytes = new byte[2];
	            while ((start = utf8Url.lastIndexOf("%u")) >= 0 && start + 6 <= utf8Url.length()){
	              String temp = utf8Url.substring(start, start + 6);
	              String temp2 = temp.substring(2, 2 + 4);
	              try {
	                utf16bytes[0] = (byte)Integer.parseInt(temp2.substring(0, 2), 16);
	                utf16bytes[1] = (byte)Integer.parseInt(temp2.substring(2, 2 + 2), 16);
	                utf8Url = utf8Url.replace(temp, URLEncoder.encode(new String(utf16bytes,"UTF-16"), "UTF-8"));
	              } catch (NumberFormatException e) {
	                break;
	              }
	            }
	          }
	          
        	HttpClient client = new DefaultHttpClient();        	
	    	if(allowAnySSLCert){
				// URL.getPort returns -1 when the URL names no port, and trustAllHosts maps that
				// to 443.
				trustAllHosts(client,new URL(utf8Url).getPort());
			}
	    	
	    	// When the configuration supplies a key, pinning is registered after any trust-all
	    	// factory and, having the same scheme name, replaces it.
	    	String publicKey= NVBuiltinConfiguration.sslPinningPubKeySHA256();
	    	if(!StringUtil.isNullOrEmpty(publicKey, true)){
	    		allowSSLPinning(client,new URL(utf8Url).getPort(),publicKey);
	    	}
	    		
			
	    	// The same seconds value sets the connection timeout and the socket read timeout in
	    	// milliseconds.
	    	HttpConnectionParams.setConnectionTimeout(client.getParams(), (timeout * 1000));
	    	HttpConnectionParams.setSoTimeout(client.getParams(), (timeout * 1000));
			HttpUriRequest request = null;
			
			// Method names match ignoring case but not surrounding spaces, unlike the head check
			// below, which trims.
			if (method.equalsIgnoreCase("HEAD")) 
			{
				request = new HttpHead(utf8Url);
			} 
			else if (method.equalsIgnoreCase("GET")) 
			{
				request = new HttpGet(utf8Url);
			} 
			else if (method.equalsIgnoreCase("POST") && postData != null) 
			{
				request = new HttpPost(utf8Url);
				((HttpPost) request).setEntity(new ByteArrayEntity(postData));
			}
			if (headers != null)
			{
        for (int i = 0 ; i < headers.length; )
        {
          String name = headers[i++];
          String value = headers[i++];
          // addHeader appends rather than replaces, so a repeated name is sent once for each pair.
          if (!name.equalsIgnoreCase("content-length"))
          	request.addHeader(name, value);
        }
			}
			
			// execute blocks until the status line and headers arrive; the body is read later from
			// the entity stream.
			HttpResponse response = client.execute(request);
			
			status = response.getStatusLine().getStatusCode();
			Log.log("HttpWebRequest", Integer.toString(status), "Status Code");
	          if (status == HttpStatus.SC_OK)
	          {
	          Header[] h = response.getAllHeaders();
	          // Each header becomes a one-element list; a name that repeats keeps only its last
	          // value, because put overwrites the earlier entry.
	          HashMap<String,List<String>> map = new HashMap<String, List<String>>();
	          
	          for(Header hh : h) {
	        	  String name = hh.getName();
	        	  String value = hh.getValue();
	        	  List<String> m = new ArrayList<String>();
	        	  m.add(value);
	        	  map.put(name, m);
	          }
	            
	            mResponseHeaders = map;
	            notifyResponseHeadersReceived(peer());
	            
	            InputStream input = null;
	            try
	            {
	              // Contents for HEAD method is empty, directly get "Content-Length" header from connection.
	              String strMethod = StringUtil.toLowerInvariant(method.trim());
	              if  (!strMethod.equals("head"))  
	              {
	                int byteLen = buffer.length;
	                int byteReceived = 0;

	                // The body stream is read with the same stop check and 50000-byte buffering as
	                // in NI_beginAsync2.
	                input = response.getEntity().getContent();
	                while (true) {
		              synchronized(this)
		              {
		                if (mNeedStopAsync)
		                {
		                  break;
		                }
		              }
	                  
	                  int toRead = byteLen - byteReceived; 
	                  
	                  int numRead = input.read(buffer, byteReceived, toRead);
	                  if (numRead != -1)
	                    byteReceived += numRead;
	                  Assert.assertTrue(byteReceived <= byteLen);
	                              
	                  if (numRead == -1 || byteReceived == byteLen)
	                  {
	                    if (byteReceived > 0)
	                    {
	                      notifyDataFragmentReceivedOnMainThread(peer(), buffer, byteReceived);
	                      byteReceived = 0;
	                    }
	                  }
	                  
	                  if (numRead == -1)
	                  {
	                    break;                      
	                  }                  
	                }
	              } 
	            }
	            finally 
	            {
	              if (input != null)
	                input.close();
	            }
	            
	            isCompleted = true;
	          }
	          else if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
	          {
	            isTimeout = true;
	          }
	          // Reached only when no exception was thrown.
	          client.getConnectionManager().shutdown();
	        } catch (SocketTimeoutException e) 
	        {
	          // Unlike NI_beginAsync2, this timeout path leaves statusDescription null.
	          status = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
	          isTimeout = true;
	        } catch (SSLException e) {
	          statusDescription = e.getLocalizedMessage();
	          status = 0;
	          IsSSLError = true;
	        } catch (Exception e) 
	        {
              statusDescription = e.getLocalizedMessage();
              Log.log("HttpWebRequest", e, "Error occurred when receiving incoming data");
              status = 0;
	        }
	        
	        notifyCompletedOnMainThread(peer(), status, isCompleted, isTimeout, IsSSLError, statusDescription);
	      } 
	    }; 
	    mCurrentThread = new Thread(job); 
	    mCurrentThread.start(); 
	}

	/**
	 * Sets the flag under the same lock that the worker and the notify methods take. Nothing
	 * clears the flag, so a later begin call on this instance ends its read loop at once and
	 * delivers no notifications.
	 */
	protected void NI_stopAsync() 
	{
	    synchronized(this)
	    {
          mNeedStopAsync = true;
	    }
	}
	
    /**
     * Each native method receives the peer() value captured on the worker thread.
     */
    native private void onCompleted(long peer, int httpStatusCode, boolean isCompleted, boolean isTimeout, boolean IsSSLError, String statusDescription);
    native private void onResponseHeadersReceived(long peer);
    native private void onDataFragmentReceived(long peer, byte[] buffer, long byteReceived);
    				
	/**
	 * The flag check and the post happen under the lock that NI_stopAsync takes, so a stop either
	 * comes first and the fragment is dropped, or comes after the fragment was already posted.
	 */
	private void notifyDataFragmentReceivedOnMainThread(final long peer, final byte[] buffer, final long byteReceived) 
	{
	    synchronized(this)
	    {
          if (!mNeedStopAsync)
          {
            runOnMainThread(new Runnable() 
            {
                public void run() 
                {
                    onDataFragmentReceived(peer, buffer, byteReceived);
                }
            }, true);
          } 
	      // otherwise, just discard this fragment
	    }
	}

	/**
	 * Uses the same lock-guarded check as the fragment path, so a stopped request sends no
	 * completion.
	 */
	private void notifyCompletedOnMainThread(final long peer, final int httpStatusCode, final boolean isCompleted, final boolean isTimeout, final boolean IsSSLError, final String statusDescription) 
	{
	    synchronized(this)
	    {
          if (!mNeedStopAsync)
          {
            runOnMainThread(new Runnable() 
            {
                public void run() 
                {
                    onCompleted(peer, httpStatusCode, isCompleted, isTimeout, IsSSLError, statusDescription);
                }
            }, true);
          } 
	      // otherwise, just discard the notification
	    }
	}
	
	/**
	 * Unlike the other notify methods, this calls the native method directly on the worker thread
	 * while holding the lock, so NI_stopAsync waits until that callback returns.
	 */
	private void notifyResponseHeadersReceived(final long peer) 
	{
	    synchronized(this)
	    {
          if (!mNeedStopAsync)
          {
            onResponseHeadersReceived(peer);
          } 
	      // otherwise, just discard it
	    }
	}
	
}
