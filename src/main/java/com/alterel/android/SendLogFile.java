/*
 * Uploads log files from the app's files directory under Evroto/<projectName>/logs as form-encoded
 * POSTs to the posdbscript address held in GlobalVariables. An empty argument sends every file in
 * that folder along with the posdb fields, a file name sends just that file, and null sends
 * nothing. The server confirms a file by answering with exactly its name, which triggers deletion.
 * Any other answer starts a new task for that file, while exceptions are printed and leave the
 * file in place.
 */
package com.alterel.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SendLogFile extends AsyncTask<String, Void, String> {

	Context context;
	GlobalVariables appState; 
	
	public SendLogFile(Context context) {
		this.context = context;
		// The context's application context must be the GlobalVariables instance, or this cast
		// throws ClassCastException.
		appState = (GlobalVariables)context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		
	}
	 
	@Override
	protected String doInBackground(String... params) {
		// An empty string selects all logs; any other value is a single file name inside the logs
		// folder.
		String fileFilter = params[0];
		if(fileFilter != null) {
			/*
			 * If sending all logs
			 */
			if(fileFilter.equals("")) {
				 
				 //Get the text file
			     String logPath = context.getFilesDir() + "/Evroto/" + appState.projectName + "/logs";
			     Log.d("Files", "Path: " + logPath);
			     File directory = new File(logPath);
			     File[] files = directory.listFiles();
			     // the logs directory may not exist yet
			     if(files == null) {
			    	 return "Executed";
			     }
			     // Each file gets its own client and request, sent one after another on this
			     // background thread.
			     for(int i=0; i<files.length; i++) {
			         //Send the text file
						HttpClient httpclient = new DefaultHttpClient();
					    HttpPost httppost = new HttpPost(appState.posdbscript);
					    try {
					        // Add your data
					        InputStream contents = new FileInputStream(files[i]);
					        // convertStreamToString loads the whole file into memory with each
					        // line ended by "\n".
					        String data = convertStreamToString(contents);
							contents.close();
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("filename", files[i].getName()));
							nameValuePairs.add(new BasicNameValuePair("data", data));
							nameValuePairs.add(new BasicNameValuePair("posdb", appState.posdb));
							nameValuePairs.add(new BasicNameValuePair("posdbusername", appState.posdbusername));
							nameValuePairs.add(new BasicNameValuePair("posdbpassword", appState.posdbpassword));
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							
					        // Execute HTTP Post Request
					        HttpResponse response = httpclient.execute(httppost);
					        String responseBody = EntityUtils.toString(response.getEntity());
					        // Confirmation is an exact string match, so a reply with an added
					        // newline or space counts as failure.
					        if(responseBody.equals(files[i].getName())) {
					        	/*
					        	 * Delete file from unit after it has been sent
					        	 */
					        	files[i].delete();
					        } else {
					        	/*
					        	 * If the server did not confirm the file, just try again.
					        	 */
					        	SendLogFile file = new SendLogFile(context);
					        	// The retry is a separate task that takes the single-file branch
					        	// below.
					        	file.execute(files[i].getName());
					        }
					    } catch (ClientProtocolException e) {
					        e.printStackTrace();
					    } catch (IOException e) {
					        e.printStackTrace();
					    } catch (Exception e) {
							e.printStackTrace();
						}
		         }
				
			} else {
				 
				 //Get the text file
			     String logPath = context.getFilesDir() + "/Evroto/" + appState.projectName + "/logs/";
			     Log.d("Files", "Path: " + logPath);
			     File file = new File(logPath + fileFilter);
			     //Send the text file
					HttpClient httpclient = new DefaultHttpClient();
				    HttpPost httppost = new HttpPost(appState.posdbscript);
				    try {
				        // Add your data
				        InputStream contents = new FileInputStream(file);
				        String data = convertStreamToString(contents);
						contents.close();
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("filename", fileFilter));
						nameValuePairs.add(new BasicNameValuePair("data", data));
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						
				        // Execute HTTP Post Request
				        HttpResponse response = httpclient.execute(httppost);
				        String responseBody = EntityUtils.toString(response.getEntity());
				        // Each unconfirmed upload starts another task for the same file, so the
				        // cycle repeats until the server answers with the name or an exception
				        // ends it.
				        if(responseBody.equals(fileFilter)) {
				        	/*
				        	 * Delete file from unit after it has been sent
				        	 */
				        	file.delete();
				        } else {
				        	/*
				        	 * If the server did not confirm the file, just try again.
				        	 */
				        	SendLogFile sendLogFile = new SendLogFile(context);
				        	sendLogFile.execute(fileFilter);
				        }
				    } catch (ClientProtocolException e) {
				        e.printStackTrace();
				    } catch (IOException e) {
				        e.printStackTrace();
				    } catch (Exception e) {
						e.printStackTrace();
					}				
			}
		}
	     return "Executed";
	}

	@Override
	protected void onPostExecute(String result) {
		
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		
	}
	
	/**
	 * Reads the stream line by line and appends "\n" after every line, so "\r\n" endings become
	 * "\n", a missing final newline is added and an empty stream gives "". The caller owns the
	 * stream and closes it, and the reader uses the platform default charset.
	 */
	public static String convertStreamToString(InputStream contents) throws Exception{
        BufferedReader reader = new BufferedReader(new InputStreamReader(contents));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }
	
}
