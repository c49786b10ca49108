/*
 * Streams one HTTP response body into a local file on the IntentService worker thread and sends
 * local broadcasts along the way. onHandleIntent sends DOWNLOADING, then opens the connection and
 * rejects error codes and unwanted content types. It copies the body, sending PROGRESS after each
 * chunk, and ends with DOWNLOADED or, after deleting the partial file, with ERROR. broadcastFor
 * builds every broadcast from the request's extras, using the manager that onCreate fetched once.
 */
package com.bridedex.elking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on the IntentService worker thread and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR. Every broadcast carries the request's extras on, so the receiver
 * can tell which request and which cache file it belongs to.
 */
public class FileDownloader extends IntentService {

  public static final String
      BROADCAST_DOWNLOADING = "com.bridedex.elking.FileDownloader.broadcast.DOWNLOADING";

  public static final String
      BROADCAST_PROGRESS = "com.bridedex.elking.FileDownloader.broadcast.PROGRESS";

  public static final String
      BROADCAST_DOWNLOADED = "com.bridedex.elking.FileDownloader.broadcast.DOWNLOADED";

  public static final String
      BROADCAST_ERROR = "com.bridedex.elking.FileDownloader.broadcast.ERROR";

  public static final String EXTRA_FROM_URI = "com.bridedex.elking.extra.FROM_URI";

  public static final String EXTRA_TO_PATH = "com.bridedex.elking.extra.TO_PATH";

  public static final String EXTRA_ACCEPT_HEADER = "com.bridedex.elking.extra.ACCEPT_HEADER";

  public static final String
      EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bridedex.elking.extra.UNACCEPTABLE_MIME_TYPES";

  public static final String EXTRA_PROGRESS_BYTES = "com.bridedex.elking.extra.PROGRESS_BYTES";

  public static final String EXTRA_TOTAL_BYTES = "com.bridedex.elking.extra.TOTAL_BYTES";

  public static final String EXTRA_ERROR_MESSAGE = "com.bridedex.elking.extra.ERROR_MESSAGE";

  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A broadcast of the given action with the request's extras.
   */
  private Intent broadcastFor(Intent request, String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // A request with no extras yields a broadcast that carries only the action and the category.
    if (request.getExtras() != null) {
      intent.putExtras(request.getExtras());
    }
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    // DOWNLOADING is sent before the connection is opened, so a receiver hears of the request even
    // when connecting fails.
    broadcastManager.sendBroadcast(broadcastFor(intent, BROADCAST_DOWNLOADING));
    File file = new File(toPath);
    HttpURLConnection connection = null;
    try {
      // openConnection alone does not connect; the Accept header must be set before
      // getResponseCode, which sends the request.
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Example: a 404 response throws IOException("HTTP 404 for " + fromUri), and that message
      // becomes ERROR_MESSAGE.
      if (code >= 400) {
        throw new IOException("HTTP " + code + " for " + fromUri);
      }
      ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      String type = connection.getContentType();
      // "text/html; charset=utf-8" gives "text/html"
      String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
      // The match is exact on the lower-cased base type, so the list entries must be lower-case
      // and carry no parameters.
      if (badTypes != null && badTypes.contains(mimeType)) {
        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
      }
      // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES may be -1.
      long total = connection.getContentLength();
      long received = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          // read may return fewer bytes than the 8192-byte buffer holds, and each chunk sends one
          // PROGRESS with the running total. Example: 20000 bytes read as 8192, 8192 and 3616
          // report 8192, 16384 and 20000.
          received += count;
          Intent progress = broadcastFor(intent, BROADCAST_PROGRESS);
          progress.putExtra(EXTRA_PROGRESS_BYTES, received);
          progress.putExtra(EXTRA_TOTAL_BYTES, total);
          broadcastManager.sendBroadcast(progress);
        }
      } finally {
        // Both streams are closed before DOWNLOADED is sent, so the file is complete when
        // receivers act on it.
        out.close();
        in.close();
      }
      broadcastManager.sendBroadcast(broadcastFor(intent, BROADCAST_DOWNLOADED));
    } catch (IOException e) {
      // This removes whatever was written, and it also runs when the failure came before the file
      // was opened.
      file.delete();
      Intent error = broadcastFor(intent, BROADCAST_ERROR);
      // String.valueOf turns a missing message into the text "null".
      error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
      broadcastManager.sendBroadcast(error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
