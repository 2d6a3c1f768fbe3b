/*
 * Sends blocking HTTP requests and returns the response body as a String. GET builds a query
 * string from a map and uses an Apache HttpClient; POST writes a multipart/form-data body over
 * HttpURLConnection, with text parameters first and then file parts. Both methods unwrap
 * gzip-encoded replies. Failures are reported through the return value, not by throwing: GET
 * returns null on a non-200 status and "TIME_OUT" on any exception, while POST returns null on any
 * exception.
 */
package com.allenex.memoplus.http;

import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.http.Uploader.Form;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Handles all http requests to the server. Supports GET requests with query
 * parameters and multipart POST requests with parameters and files.
 */
public class HttpService {

	/**
	   * HTTP GET request
	   * @param actionUrl the url to send the request
	   * @param params the query parameters
	   * @return the response body, null on a non-200 status, or "TIME_OUT" on failure
	   */
	  public static String get(String actionUrl, Map<String, String> params) {
		  // Declared outside the try so that the finally block can shut down its connection
		  // manager on every exit path.
		  HttpClient httpClient = null;
		  try {
	    	// The string always starts with "?" and each pair ends with "&", so {a=1, b=2} gives
	    	// "?a=1&b=2&" (in map order), and a null map gives just "?".
	    	String paramStr = "?";
	    	if (params != null) {
				for (Map.Entry<String, String> entry:params.entrySet()) {
					paramStr += new StringBuilder().append(entry.getKey())
														.append("=")
														.append(entry.getValue())
														.append("&")
														.toString();
				}
	    	}

	    	// Connection timeout is 15 s and socket read timeout is 20 s; exceeding either throws,
	    	// which the catch below turns into "TIME_OUT".
	    	HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
	    	httpClient = new DefaultHttpClient(httpParameters); 
	        HttpGet httpGet = new HttpGet(actionUrl + paramStr); 
	        
	        AppUtils.log(Log.VERBOSE, "HTTP", "Get: " + actionUrl + paramStr);
	        HttpResponse response = httpClient.execute(httpGet); 
	        // Any status other than 200 yields null, which callers must tell apart from the
	        // "TIME_OUT" marker returned for exceptions.
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        	AppUtils.log(Log.VERBOSE, "HTTP", "Get failed: " + response.getStatusLine());
	        	return null;
	
			} else {
				StringBuffer sb = null;
				HttpEntity entity = response.getEntity();
				if(entity != null) {
					InputStream instream = entity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// The stream is wrapped only when the server declares gzip, matched
					// case-insensitively.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}
					BufferedReader br = new BufferedReader(new InputStreamReader(instream));
					 
					sb = new StringBuffer();
					
					// readLine drops line terminators, so a multi-line body comes back as its
					// lines joined with no separators.
					String line = br.readLine();
					while(line != null){
						sb.append(line);
						line = br.readLine();
					}
					br.close();
					AppUtils.log(Log.VERBOSE, "HTTP", "Get response succeed:" + sb.toString());
				}
				return sb.toString();
			}
		  }
		  catch (Exception e)
		  {
			  // Every exception, not just timeouts, maps to the "TIME_OUT" string; LoginUploader
			  // checks for this same literal.
			  e.printStackTrace();
			  try {
				  return "TIME_OUT";
			  } catch (Exception e1) {
				  return null;
			  }
		  } finally {
			  // Shutting down the manager releases the connection on success, on the null return
			  // and after an exception.
			  if (httpClient != null) {
				  httpClient.getConnectionManager().shutdown();
			  }
		  }
	  }

	  /** make a request to the servlet with the form parameters and files 
	   * @param actionUrl the url to send the request
	   * @param params the parameters to POST
	   * @param files the files to POST
	   */
	  public static String post(String actionUrl, Map<String, String> params,
	            Form[] files) {
		// Kept outside the try so that the finally block can close the streams and disconnect on
		// any failure.
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		InputStream instream = null;
		try{
			URL url = new URL(actionUrl);
			AppUtils.log(Log.VERBOSE, "HTTP", " Post url: " + actionUrl);
			AppUtils.log(Log.VERBOSE, "HTTP", " params: " + (params != null ? params.keySet() : null));
		    
			conn = (HttpURLConnection) url.openConnection();
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			
			//token used to divide different data
			final String BOUNDARY = "---------7d4a6d158c9"; 
			//The type of content
			final String MULTIPART_FORM_DATA = "multipart/form-data";
			// Multipart headers and delimiters must end in CRLF.
			final String END = "\r\n";
			final String HYPHEN = "--";
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8"); //设置服务器返回值的字符集
			// The boundary declared here must match the "--" + BOUNDARY delimiter lines written
			// into the body.
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
			// Only this 10 s connect timeout is applied to the connection.
			conn.setConnectTimeout(10000);
			AppUtils.log(Log.VERBOSE, "HTTP", " Open connection! ");
			AppUtils.log(Log.VERBOSE, "HTTP", HYPHEN + BOUNDARY + HYPHEN + END);
			
			// The body begins with a single CRLF, which is written before the first delimiter.
			outStream = new DataOutputStream(conn.getOutputStream());
			//Write an empty preamble line before the form parts
			outStream.writeBytes(END);
			AppUtils.log(Log.VERBOSE, "HTTP", "Upload length: " + outStream.size());
			outStream.flush();
			
			//Upload the key - value data
			for (Map.Entry<String, String> entry:params.entrySet()) {
				// Each text part is a delimiter line, a Content-Disposition header naming the
				// field, a text/plain type, a blank line, the value and a trailing CRLF.
				StringBuilder sb1 = new StringBuilder();
				sb1.append(HYPHEN + BOUNDARY + END);
				sb1.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + END);
				sb1.append("Content-Type: text/plain" + END);
				sb1.append(END);
				// Headers and values are written as UTF-8 bytes.
				outStream.write(sb1.toString().getBytes("UTF-8"));
				// The value of the "pw" key is masked in the log; all other values are logged as
				// they are.
				AppUtils.log(Log.VERBOSE, "HTTP", entry.getKey() + " : "
						+ ("pw".equals(entry.getKey()) ? "******" : entry.getValue()));
				// In this branch writeUTF puts a two-byte length before the modified-UTF-8 bytes,
				// so the server receives that prefix as part of the field value.
				if ("p_nk" == entry.getKey()) {
					outStream.writeUTF(entry.getValue());
				} else {
					outStream.write(entry.getValue().getBytes("UTF-8"));
				}
				outStream.writeBytes(END);
			}
	    
			// Upload files
			if(files != null && files[0] != null)
			for (Form file : files) {
				// File parts are written only when files is non-null and its first slot is set;
				// LogDataUploader passes a one-slot array that stays null, so it sends text fields
				// only.
				StringBuilder split = new StringBuilder();
				split.append(HYPHEN + BOUNDARY + END);
				split.append("Content-Disposition: form-data; name=\"" + file.getFormname() 
				     + "\"; filename=\"" + file.getFilename() +  "\"" +END);
				split.append("Content-Type:" + file.getContentType() + END);
				split.append(END);
				AppUtils.log(Log.VERBOSE, "HTTP", split.toString());
				outStream.writeBytes(split.toString());
				
				// The file is streamed in 1024-byte chunks, and the stream is closed in the
				// finally block even if a read or write fails.
				InputStream is = new FileInputStream(file.getData());
				try {
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
				} finally {
					is.close();
				}
				AppUtils.log(Log.VERBOSE, "HTTP", "\r\n");
				outStream.writeBytes(END);
			}
			AppUtils.log(Log.VERBOSE, "HTTP", "-¨C" + BOUNDARY + "¨C-\r\n");
			// The closing delimiter "--BOUNDARY--" ends the multipart body; the server needs it to
			// know that no more parts follow.
			outStream.writeBytes(HYPHEN + BOUNDARY + HYPHEN + END);
			AppUtils.log(Log.VERBOSE, "HTTP", "Upload length: " + outStream.size());
			outStream.flush(); 
			int responseCode;
			try {
				// An IOException here is rethrown as a RuntimeException, which the outer catch
				// turns into a null return.
				responseCode = conn.getResponseCode();
			} catch (IOException e) {
				AppUtils.log(Log.VERBOSE, "HTTP", " Get response failed: " + e.getMessage());
				throw new RuntimeException(e);
			}
			
			AppUtils.log(Log.VERBOSE, "HTTP", " Get response succeed: " + responseCode);
			instream = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			// Same gzip handling as in get, based on the connection's reported content encoding.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			StringBuilder sb2 = new StringBuilder();
			int ch;
			// The body is decoded as UTF-8.
			InputStreamReader reader = new InputStreamReader(instream, "UTF-8");
			// The body is read one char at a time from the UTF-8 reader, so line breaks are kept,
			// unlike in get.
			while ((ch = reader.read()) != -1) {
				sb2.append((char) ch);
			}
			AppUtils.log(Log.VERBOSE, "HTTP", " Get post result: " + sb2.toString());
			outStream.close();
			conn.disconnect();
			return sb2.toString();
			
		} catch (Exception e) {
			// Every failure in post returns null, including a bad URL, a missing file or a failure
			// to connect.
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				return null;
			}
		} finally {
			// Each resource is closed separately, so a failing close does not stop the ones after
			// it.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
