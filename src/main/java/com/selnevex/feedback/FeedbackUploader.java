/*
 * Uploads a zip of the app's logs, then asks a build server to send an e-mail report that points
 * to it. upload zips either the crash log or the whole Logs directory into log.zip under the log
 * root, names the upload with a random hex confirmation ID, and PUTs the file. Only when the PUT
 * succeeds does sendEmailRequest POST the form body built by LogArchiver. Results flow back
 * through the listener, which may be null, and the temporary zip is deleted once the e-mail
 * request finishes, whatever its outcome.
 */
package com.selnevex.feedback;

import android.os.SystemClock;
import android.util.Base64;

import com.zentalia.log.LogManager;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.IOkHttpRequestCallback;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpUtils;
import com.zentalia.lpvr.utils.FileUtil;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.selnevex.bean.LogInfoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FeedbackUploader {

   private static String encodedEmptyCredentials = Base64.encodeToString("".getBytes(), android.util.Base64.DEFAULT).replaceAll("\n", "");

   //zip file path
   private static String getZipPath() {
      String parent = LogManager.getInstance().getRootPath();
      // Every call builds the same log.zip, so each upload overwrites it, and the e-mail step
      // deletes it afterwards.
      return parent + File.separator + "log.zip";
   }

   //log file path
   private static String getLogDirectory() {
      String parent = LogManager.getInstance().getRootPath();

      return parent + File.separator + "Logs" + File.separator;
   }

     //compress a zip, and upload to server.
   public static void upload(final LogInfoItem reportLogs, final IOkHttpRequestCallback listener) {
      // bOnlyCrash limits the archive to the crash log path; otherwise every file in Logs is
      // included.
      if (reportLogs.bOnlyCrash) {
         LogArchiver.zipFiles(LogManager.getInstance().getCrashLogPath(), getZipPath());
      } else {
         LogArchiver.zipFiles(getLogDirectory(), getZipPath());
      }
      // Blocks the worker thread for one second after zipping, before the file is named and sent.
      SystemClock.sleep(1000L);
      //HEX random
       String confirmId = Integer.toHexString(new Random().nextInt(65535));
       // For appName "My App", millisecond time T and ID "fff", the name is "MyApp-T-fff.zip".
       String zipFileName = reportLogs.appName.replaceAll(" ", "") + "-" + System.currentTimeMillis() + "-"
               + confirmId + ".zip";
       // Both values are stored on the item because the e-mail body and the success result read
       // them later.
       reportLogs.confirmID = confirmId;
       reportLogs.zipFileName = zipFileName;
      File file = new File(getZipPath());
      // The two %s slots take the space-free app name and the zip name, so each app's files land
      // in their own folder.
      String url = String.format(NetworkUtils.serverUrl("https://uploads.example:8081/artifactory/Android/logs/%s/%s"), reportLogs.appName.replaceAll(" ", ""), zipFileName);
       List<HttpRequestUtils.Param> headers = new ArrayList<HttpRequestUtils.Param>();
      HttpRequestUtils.Param param = new HttpRequestUtils.Param("", "");
      headers.add(param);
      OkHttpUtils.getInstance().put(url, new IOkHttpRequestCallback() {
         @Override
         public void onSuccess(Object response) {
            // The e-mail step starts only after the PUT reports success, so the DownloadUri in the
            // e-mail refers to a file that was sent.
            sendEmailRequest(reportLogs, listener);
         }

         @Override
         public void onFailure(Exception e) {
            e.printStackTrace();
            if (listener != null) {
               listener.onFailure(e);
            }
         }

      }, headers, file);

   }

   //email requests.
   private static void sendEmailRequest(final LogInfoItem reportLogs, final IOkHttpRequestCallback listener) {
      List<HttpRequestUtils.Param> headers = new ArrayList<HttpRequestUtils.Param>();
      String encodedCredentials = Base64.encodeToString("".getBytes(), Base64.DEFAULT).replaceAll("\n", "");
      HttpRequestUtils.Param param = new HttpRequestUtils.Param("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      headers.add(param);
      param = new HttpRequestUtils.Param("Authorization", "Basic " + encodedCredentials);
      headers.add(param);
       String requestBody = LogArchiver.buildEmailBody(reportLogs);
      OkHttpUtils.getInstance().post(NetworkUtils.serverUrl("https://uploads.example:8082/view/android_build/job/android_send_email/build"), new IOkHttpRequestCallback() {
         @Override
         public void onSuccess(Object response) {
            // The zip is deleted on every outcome of the e-mail request, success or failure.
            FileUtil.deleteFile(getZipPath());
            if (response == null) {
               if (listener != null) {
                  listener.onFailure(new Exception("null response..."));
               }
               return;
            }
             OkHttpResponseItem rep = (OkHttpResponseItem) response;
            // Only a 2xx status deletes the local log and crash log files; any other code leaves
            // them in place.
            if (rep.code >= 200 && rep.code < 300) {
               FileUtil.deleteFile(LogManager.getInstance().getLogFilePath());
               FileUtil.deleteFile(LogManager.getInstance().getCrashLogPath());
               if (listener != null) {
                  // The server body is replaced with the confirmation ID, which FeedBackRNManager
                  // passes on to JS.
                  rep.body = reportLogs.confirmID;
                  listener.onSuccess(rep);
               }
            } else {
               if (listener != null) {
                  // A non-2xx reply is reported with the response body as the exception message.
                  listener.onFailure(new Exception(rep.body));
               }
            }
         }

         @Override
         public void onFailure(Exception e) {
            FileUtil.deleteFile(getZipPath());
            e.printStackTrace();
            if (listener != null) {
               listener.onFailure(e);
            }
         }

      }, headers, requestBody);
   }
}
