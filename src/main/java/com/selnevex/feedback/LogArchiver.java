/*
 * Provides the two helpers the feedback upload uses: zipFiles packs a single file or a directory
 * tree into one zip archive, and buildEmailBody turns a LogInfoItem into the form body for the
 * e-mail request. buildEmailBody reads confirmID and zipFileName, so it must run after
 * FeedbackUploader.upload has set them. I/O and JSON errors are printed and swallowed, so callers
 * may get an empty archive or a partial body instead of an exception.
 */
package com.selnevex.feedback;

import android.net.Uri;
import android.os.Build;

import com.selnevex.MainApplication;
import com.selnevex.bean.LogInfoItem;
import com.zentalia.lpvr.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogArchiver {
    //build the form request body (the json, url-encoded) for the feedback e-mail.
   public static String buildEmailBody(LogInfoItem reportLogs) {
      JSONObject body = new JSONObject();
      JSONArray array = new JSONArray();

      try {
         // The subject is appName, then "Android", then the local time as yyyy.MM.dd HH:mm in the
         // default locale.
         SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
         String sub = reportLogs.appName + " Android " + timeStamp.format(new Date());
         StringBuffer content = new StringBuffer();
         content.append("ConfirmationID: " + reportLogs.confirmID + "\n");
         content.append("DeviceName: " + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\n");
         content.append("Type: " + "FeedbackDebug" + "\n");
         content.append("Subject: " + reportLogs.subject + "\n");
         content.append("Email: " + reportLogs.email + "\n");
         content.append("Comment: " + reportLogs.desc + "\n");
         content.append("OSVersion: " + android.os.Build.VERSION.RELEASE + "\n");
         content.append("AppVersion: " + MainApplication.instance.getVersionName() + "\n");
         content.append("Artifactory: " + NetworkUtils.serverUrl("https://uploads.example:8081/artifactory/webapp/#/artifacts/browse/tree") + "/" +
                 "General/Android/logs/" + reportLogs.appName + "\n");
         // DownloadUri matches the PUT target in FeedbackUploader.upload, because appName arrives
         // there with its spaces already removed.
         content.append("DownloadUri: " + NetworkUtils.serverUrl("https://uploads.example:8081/artifactory/Android/logs/") + reportLogs.appName + "/"
                 + reportLogs.zipFileName + "\n");
         // Builds {"parameter":[{name,value},...]} with the recipients, subject and content
         // entries, in that order.
         JSONObject object = new JSONObject();
         object.put("name", "recipients");
         object.put("value", "");
         array.put(object);
         object = new JSONObject();
         object.put("name", "subject");
         object.put("value", sub);
         array.put(object);
         object = new JSONObject();
         object.put("name", "content");
         object.put("value", content);
         array.put(object);
         body.put("parameter", array);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // Uri.encode percent-escapes the JSON so it can travel as the single form field json in a
      // urlencoded body.
      return "json=" + Uri.encode(body.toString());
   }

   //create a zip file
   public static void zipFiles(String path, String filepath) {
      // The output path is created or overwritten; if opening it fails, zip stays null and no
      // archive is written.
      ZipOutputStream zip = null;

      try {
         File dest = new File(filepath);
         File src = new File(path);
        zip = new ZipOutputStream(new FileOutputStream(dest));
          // A single file becomes one entry; for a directory, each child is added, and
          // addFileToZip recurses into any subdirectories.
          if (src.isFile()) {
              addFileToZip(zip, src, "");
          } else {
              File files[] = src.listFiles();
              // listFiles returns null for a missing or unreadable directory, which produces an
              // empty archive instead of an exception.
              int len = files == null ? 0 : files.length;
              for (int i = 0; i < len; i++) {
                  addFileToZip(zip, files[i], "");
              }
          }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         // Flushing, finishing and closing in finally releases the output file even when adding an
         // entry failed.
         if (zip != null) {
            try {
               zip.flush();
               zip.finish();
               zip.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }

   //zip files
    private static void addFileToZip(ZipOutputStream zip, File file, String path) {
        // Adds one file as an entry, or walks a directory's files recursively. An IOException on
        // one file is printed, and the caller goes on with the next file.
        FileInputStream fis = null;
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    addFileToZip(zip, files[i], path + file.getName() + "");
                }
            } else {
                // Copies in 4 KiB chunks; read returns -1 at the end of the file, which ends the
                // loop.
                byte[] buf = new byte[1024 * 4];
                int len = 0;
                fis = new FileInputStream(file);
                ZipEntry ze = new ZipEntry(path + file.getName());
                zip.putNextEntry(ze);
                while ((len = fis.read(buf)) != -1) {
                    zip.write(buf, 0, len);
                }
                zip.closeEntry(); // 关闭该条记录
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException x) {
                    x.printStackTrace();
                }
        }
    }
}
