/*
 * Uploads one file as a multipart form and reports progress in whole percent. The body has three
 * parts, in this order: a "type" field with the value media, the file itself, and a "filename"
 * field. The file part is named video for video questions and verbal otherwise.
 * CountingRequestBody calls onRequestProgress as bytes are written, and that method passes a
 * percentage to the listener only when the value changes.
 */
package com.telvorio.api.network.requests;

import com.telvorio.api.model.Question;
import com.telvorio.api.network.CountingRequestBody;
import com.telvorio.api.network.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FilePostRequest extends PostRequest implements ProgressListener, CountingRequestBody.Listener {

  private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=US-ASCII");

  final String boundary;
  final File file;
  final String charset = "US-ASCII";
  final String CRLF = "\r\n";
  String url;
  final Question.Type type;
  long length;
  long lastPercentage;

  public FilePostRequest(String url, final File file, Question.Type type, boolean isLoginRequired) {
    super(url);

    this.url = url;
    this.file = file;
    this.type = type;

    boundary = Long.toHexString(System.currentTimeMillis());
  }

  @Override
  public RequestBody getRequestBody() throws IOException {
    RequestBody mediaTypeBody = RequestBody.create(MEDIA_TYPE_TEXT, "media");
    Headers mediaHeader = Headers.of("Content-Disposition", "form-data; name=\"type\"",
        "Content-Transfer-Encoding", "8bit");

    RequestBody fileBody = RequestBody.create(MediaType.parse(getFileContentType(file)), file);
    // The filename is placed into the header as it is, inside quotes.
    Headers fileHeader = Headers.of("Content-Disposition", "form-data; name=\"" + (type == Question.Type.VIDEO ? "video" : "verbal") + "\"; filename=\"" + file.getName() + "\"",
        "Content-Transfer-Encoding", "binary");

    RequestBody filename = RequestBody.create(MEDIA_TYPE_TEXT, file.getName());
    Headers nameHeader = Headers.of("Content-Disposition", "form-data; name=\"filename\"",
        "Content-Transfer-Encoding", "8bit");

    RequestBody requestBody = new MultipartBody.Builder()
        .setType(MediaType.parse(getContentType()))
        .addPart(mediaHeader, mediaTypeBody)
        .addPart(fileHeader, fileBody)
        .addPart(nameHeader, filename).build();

    // Wrapping the body lets the byte counts reach onRequestProgress while the upload is running.
    return new CountingRequestBody(requestBody, this);
  }

  protected String getFileContentType(File file) {
    // Video gives video/mp4 for names ending in mp4, otherwise video/3gpp. Audio gives video/aac
    // for names ending in aac, otherwise video/m4a. Any other type is guessed from the file
    // extension, and guessContentTypeFromName returns null when it does not know the extension.
    return (type == Question.Type.VIDEO) ? (file.getName().endsWith("mp4") ? "video/mp4" : "video/3gpp")
        : (type == Question.Type.AUDIO) ? (file.getName().endsWith("aac") ? "video/aac":"video/m4a")
        : URLConnection.guessContentTypeFromName(file.getName());
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public void onProgress(int progress) {
    getProgressListener().onProgress(progress);
  }

  @Override
  public String getContentType() {
    return "multipart/form-data";
  }

  @Override
  public void onRequestProgress(long curIndex, long maxValue) {
    // For example, 512 of 2048 bytes gives 25, and 2048 of 2048 gives 100. A maxValue of 0 or less
    // gives 0, which avoids dividing by zero.
    int listenerProgress = (maxValue > 0) ? (int) (((float) curIndex / (float) maxValue) * 100) : 0;
    long percentage = listenerProgress;

    // Because lastPercentage starts at 0, a first report of 0 is not forwarded. After that, each
    // distinct whole percentage is sent once.
    if(percentage != lastPercentage) {
      if (listener != null)
        listener.onProgress(listenerProgress);

      lastPercentage = percentage;
    }
  }
}
