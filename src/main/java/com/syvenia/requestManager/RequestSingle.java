/*
 * Holds one process-wide instance that queues request tasks and fetches the current user's ID and
 * display name from a server. getInstance must run first: it creates the instance, attaches the
 * profile context so package and broadcast calls work, and creates the task queue.
 * GetUserInfoFromServer makes a blocking HTTP GET with identifying headers and reports the outcome
 * through a GetUserInfoFinished broadcast.
 */
package com.syvenia.requestManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.syvenia.ivm.MyProfile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class RequestSingle extends Activity
{
  /**
   * This static queue is created only in getInstance; addDownloadTask locks on it so appends from
   * different threads do not interleave.
   */
  private static LinkedList<RequestTask> requestTasks;
  private static RequestSingle instance = null;
  
  public static RequestSingle getInstance()
  {
    if (instance == null)
    {
      instance = new RequestSingle();
      instance.attachBaseContext(MyProfile.getInstance().myContext);
      requestTasks = new LinkedList<RequestTask>();
    }
    return instance;
  }
  
  public void addDownloadTask(RequestTask downloadTask)
  {
    Log.v("test1111", "addDownloadTask");
    synchronized (requestTasks)
    {
      requestTasks.addLast(downloadTask);
    }
  }
  
  public void GetUserInfoFromServer()
  {
    try
    {
      URL url = new URL("http://s2.server.example:9080/TomcatServerSide/userinfo");
      
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(5000);
      conn.setRequestProperty("x-syvenia-cert", "CERT_PLACEHOLDER");
      
      // The app's Linux UID, taken from its package info, is sent as the Deviceuuid header value.
      int uid = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_ACTIVITIES).uid;
      
      String deviceid = String.valueOf(uid);
      conn.setRequestProperty("Deviceuuid", deviceid);
      
      conn.setRequestProperty("Action", "getuid");
      
      conn.setRequestProperty("Appname", "ivmessenger");
      
      Intent mIntent = new Intent("GetUserInfoFinished");
      
      System.out.print("resultCode" + conn.getResponseCode());
      
      if (conn.getResponseCode() == 200)
      {
        String userID = conn.getHeaderField("Userid");
        if (userID != null && userID.length() > 0) {
          mIntent.putExtra("Userid", userID);
        }
        String displayName = conn.getHeaderField("Displayname");
        if (displayName != null && displayName.length() > 0) {
          mIntent.putExtra("Displayname", displayName);
        }
      }
      // The broadcast is sent whether or not the status was 200, so receivers must allow for
      // missing Userid or Displayname extras; if any step throws, no broadcast is sent.
      sendBroadcast(mIntent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
