/*
 * Posts an XML message to a web service endpoint off the UI thread and hands the reply text back
 * to the calling Activity. setListener must run before execute: it stores the Context as both the
 * AsyncActivity listener and the Activity that owns the progress dialog. The dialog shows while
 * the request runs, and cancelling it cancels the task.
 */
package com.welvazo.thaiilertu.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This AsyncTask do sending HTTP Post Request to Web Service's Endpoint.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

  private final String TAG = "ASYNCTASK";
  private AsyncActivity listener;
  private Context context;
  private ProgressDialog progressDialog;

  /**
   * Default contructor.
   */
  public RequestTask() {
  }

  /**
   * Set the current Context as listener.
   * 
   * @param context
   *          the current Context
   * @see #setListener
   */
  public void setListener(Context context) {
    // The cast throws ClassCastException unless the Context implements AsyncActivity; onPreExecute
    // also casts it to Activity.
    this.listener = (AsyncActivity) context;
    this.context = context;
    this.progressDialog = new ProgressDialog(context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the listener is not
        // told of the cancel.
        RequestTask.this.cancel(true);
        Log.i(TAG, "Cancelled");
      }
    });

    // The dialog is not shown while the Activity is finishing.
    if (!((Activity) context).isFinishing()) {
      progressDialog.show();
    }
  }

  @Override
  protected String doInBackground(String... params) {
    // params[0] is the endpoint URL and params[1] the message body, so execute needs at least two
    // arguments.
    return SendRequest(params[0], params[1]);
  }

  /**
   * Send HTTP Post Request to Web Service's Endpoint.
   * 
   * @param URL
   *          "a URL of Web Service"
   * @param msg
   *          "a message will be sent to web service"
   * @return result from web service
   */
  public String SendRequest(String URL, String msg) {
    String responseXML = null;

    try {
      URL url = new URL(URL);
      HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

      byte[] requestXML = msg.getBytes();
      // Content-Length is the byte length of the encoded message, not its character count.
      httpConn.setRequestProperty("Content-Length", String.valueOf(requestXML.length));
      httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      httpConn.setRequestMethod("POST");
      httpConn.setDoOutput(true);
      httpConn.setDoInput(true);
      OutputStream outputStream = httpConn.getOutputStream();

      outputStream.write(requestXML);
      outputStream.close();

      InputStreamReader isr = new InputStreamReader(httpConn.getInputStream());
      BufferedReader br = new BufferedReader(isr);

      String tempResponse = "";
      // Lines are joined without their line breaks, so a reply of "<a>" then "</a>" becomes
      // "<a></a>".
      while (true) {
        String temp = br.readLine();

        if (temp == null) {
          responseXML = tempResponse;
          break;
        }

        tempResponse += temp;
      }

      br.close();
      isr.close();

    } catch (MalformedURLException ex) {
      Log.w(TAG, "Error in postRequest(): Secure Service Required");
    } catch (Exception e) {
      Log.w(TAG, "Error in postRequest(): " + e.getMessage());
    }

    // Any exception leaves responseXML null, so on failure the listener receives null.
    return responseXML;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);

    progressDialog.cancel();
    listener.onRequestCompleted(result);
  }
}
