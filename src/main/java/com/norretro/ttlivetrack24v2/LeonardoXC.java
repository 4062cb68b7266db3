package com.norretro.ttlivetrack24v2;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a flight's IGC file to a Leonardo server by form POST, and saves the returned flight
 * link to a .lxc file.
 */
public class LeonardoXC {

    private String XCserver;
    private String username;
    private String password;
    private String filename;
    private int gtype;
    private int    gliderCat;
    private String glider;      // Not currently sure how this is specified
    private String startType;
    private String note;        //Not currently sure how this is sent



    /**
     * The type string is mapped to both the activity code and gliderCat. The constructor arguments
     * take server, user, pass, type, file, glider, start type, in that order.
     */
    public LeonardoXC(String xc, String u, String p, String type, String f, String g, String t) {
	password = p;
	username = u;
	gtype = translateActivityID(type);
	gliderCat = translateCategoryID(type);
	filename = f;
	glider = g;
	XCserver = xc;
	startType = t;

    }
    /**
     * Makes up to 5 attempts. Each one blocks on AsyncTask.get() until the POST finishes. Returns
     * true only once an href was found and the link file was written.
     */
    boolean sendToLeonardoXC() {
	String result="";
	int count= 0;
	boolean done = false;
	boolean writeDebug = true;
	while (!done && count <5) {

	    try {
		result = new SubmitFlightTask().execute("").get();

		// Cleared only after the link file is written. Every other outcome, exceptions included,
		// leaves it true so that finally writes a .debug file.
		writeDebug = true;

		// use RegExp to retrieve flighturl link on flightpage

		Pattern p = Pattern.compile("href='(.*?)'", Pattern.DOTALL);
		Matcher m = p.matcher(result);

		if (m.find()) {
		    File directory = AppSettings.context.getExternalFilesDir(null);
		    String host = AppSettings.getLeonardoXC_Server();
		    host = host.replace(".", "_");
		    host = host.replace("/", "_");
		    File file = new File(directory.getPath(), filename + "_" + host + ".lxc");
		    String flighturl = m.group(1);
		    if (!flighturl.contains("https://")) {
			// The flighturl may only be a partial URL
			// We need to fix it up
			// Start by creating a chunk with the stuff up to the correct chunk
			String globalportion;
			// An href without "index.php" is kept whole, relative to the server
			globalportion = flighturl.substring(Math.max(flighturl.indexOf("index.php"), 0), flighturl.length());
			// Now add on the right prefix, it will be in https://
			flighturl = "https://" + AppSettings.getLeonardoXC_Server()  + "/" + globalportion;
		    }

		    // Write a file with a link to the flight
		    FileWriter writer = new FileWriter(file);
		    writer.write(flighturl);
		    writer.close();
		    writeDebug = false;
		    done = true;
		}
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    } catch (ExecutionException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    finally {
		if (writeDebug) {
		    // most likely unable to find the flight URL so write out the server response
		    File directory = AppSettings.context.getExternalFilesDir(null);
		    String host = AppSettings.getLeonardoXC_Server();
		    host = host.replace(".", "_");
		    host = host.replace("/", "_");
		    File file = new File(directory.getPath(), filename +"_"+ host + ".debug");
		    try
		    {
			FileWriter writer = new FileWriter(file);
			// Html.fromHtml drops the markup, so the debug file holds the response text. An empty
			// response gives an empty file.
			writer.write(Html.fromHtml(result).toString());
			writer.close();
		    }
		    catch(IOException e)
		    {
			e.printStackTrace();
		    }

		}

	    }
	    count++;
	}
	if (done) {
	// tell system it worked
	    return true;
	}
	else {
	    return false;
	}
    }

    private class SubmitFlightTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... strings) {
	    String result = "";
	    HttpClient httpClient = new DefaultHttpClient();
	    String firstURL = "https://"+ XCserver+"/flight_submit.php";

	    HttpPost httpPost = new HttpPost(firstURL);
	    try {


		// Post, you can also update this to pick up the contents of the IGC file without an intermediate write to disk
		String igcFile = getStringFromFile(AppSettings.context.getExternalFilesDir(null).getPath() + "/" + filename + ".igc");


		// An empty string means the file was missing or unreadable. Nothing is posted, so the
		// attempt finds no href and the loop retries.
		if (!igcFile.equals("")) {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("user", username));
		    nameValuePairs.add(new BasicNameValuePair("pass", password));
		    nameValuePairs.add(new BasicNameValuePair("igcfn", filename));
		    nameValuePairs.add(new BasicNameValuePair("comments", "Automatically submitted by TTLiveTrack24"));
		    nameValuePairs.add(new BasicNameValuePair("commentsEnabled", "1"));      // this should be a checkbox or flag
		    nameValuePairs.add(new BasicNameValuePair("IGCigcIGC", igcFile));          //the IGC-file itself
		    // Exact string match, so any other spelling of this server gets no klasse field.
		    if (XCserver.equals("www.dhv-xc.de/leonardo")) {
		        // klasse field is only sent to the DHV server
			nameValuePairs.add(new BasicNameValuePair("klasse", Integer.toString(gtype)));        // Need to work out gliderCat from glider
		    }
		    nameValuePairs.add(new BasicNameValuePair("gliderCat", Integer.toString(gliderCat)));
		    nameValuePairs.add(new BasicNameValuePair("startType", startType));        // Tow,winch etc

		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


		    // Execute HTTP Post Request
		    HttpResponse response = httpClient.execute(httpPost);
		    result = EntityUtils.toString(response.getEntity());

		}
	    } catch (ClientProtocolException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return result; //Returns the server response
	}

	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(String result) {
	}

    }
    public static String convertStreamToString(InputStream is) throws Exception
    {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	StringBuilder sb = new StringBuilder();
	String line;
	while ((line = reader.readLine()) != null) {
	    // readLine strips line terminators, so CRLF becomes LF and the result always ends with
	    // "\n".
	    sb.append(line).append("\n");
	}
	reader.close();
	return sb.toString();
    }

    public static String getStringFromFile (String filePath) {
	File fl = new File(filePath);

	FileInputStream fin = null;
	try {
	    fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();

	    return ret;

	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Any read failure gives "", which callers treat as no file.
	return "";
    }


    /**
     * Type codes 1, 2, 4, 8 and 16 map to activity codes; anything else maps to 0.
     */
    private int translateActivityID(String a) {
	int b;

	if (a.equals("1")) b = 3;       //PG
	else if (a.equals("2")) b = 1;  // Glider
	else if (a.equals("4")) b=2;    // Hang, see category below
	else if (a.equals("8")) b=1;    //gCaravan
	else if (a.equals("16")) b = 3; //microlight e.g Weightshift trike
	else b=0;

	return b;
    }
    /**
     * Same input codes as above, but 8 and 16 pass through unchanged.
     */
    private int translateCategoryID(String a) {
	// gliderCat
	int b;

	if (a.equals("1")) b = 1;       //PG
	else if (a.equals("2")) b = 2;  // Hanglider Rigid
	else if (a.equals("4")) b=3;    // Hangglider Flex
	else if (a.equals("8")) b=8;    // gCaravan
	else if (a.equals("16")) b = 16; //microlight e.g Weightshift trike
	else b=0;

	return b;
    }
}
