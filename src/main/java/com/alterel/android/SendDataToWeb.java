package com.alterel.android;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SendDataToWeb extends AsyncTask<String, String, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... urls) {
		// Only the first argument is used; running the task with none throws.
		String url = urls[0];
		// credentials in the url are left out of the log
		System.out.println("SENDDATA: " + (url.contains("@") ? url.substring(url.indexOf("@") + 1) : url));
		String credentials = "";
		String base64EncodedCredentials = "";
		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				DefaultHttpClient httpClient;
				HttpGet httpGet;
				if(url.contains("@")) {
					// Takes the text between "://" and the first '@', e.g. "user:pw", which is
					// Base64-encoded after the "Basic " scheme word.
					credentials = url.substring(url.indexOf("://")+3, url.indexOf("@"));
					System.out.println("SENDDATA Authentication");
					base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT);
					httpClient = new DefaultHttpClient();
					httpGet = new HttpGet(url);
					httpGet.setHeader("Authorization", base64EncodedCredentials);                           
				} else {
					httpClient = new DefaultHttpClient();
					httpGet = new HttpGet(url);
				}                      
				HttpResponse response = httpClient.execute(httpGet);
				
				// The body is read to its end and its text dropped.
				EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException cpe) {
				System.out.println("SENDDATA error");
				cpe.printStackTrace();
			} catch (IOException ioe) {
				System.out.println("SENDDATA error2 " + ioe.toString());
				ioe.printStackTrace();
			} catch (Exception e) {
				System.out.println("SENDDATA error3");
				e.printStackTrace();
			}  
		}
		return null; 
	}

	@Override
	protected void onPostExecute(String result){
		
	}   
}
