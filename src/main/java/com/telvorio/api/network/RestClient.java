/*
 * Base for HTTP clients that run request objects and turn what the server sends back into Response
 * objects. A request picks its verb by calling back into doGet, doPost, doPut or doDelete, which
 * subclasses implement. Subclasses can hand the body stream to onParseResponseDefault, which
 * chooses PDF bytes, a base64 string with a thumbnail, a Bitmap, or plain text. It decides from
 * the URL suffix, the content type and the request's ImageType. Response carries the status code
 * plus one payload, and header fields when a subclass sets them.
 */
package com.telvorio.api.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.PostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class RestClient {
  private static String TAG = "HttpRestClient";

  public enum ImageTypeEnum {
    ANDROID_BITMAP, BASE64
  }

  /**
   * Used to specify the type of image returned in the response object.
   */
  public static class ImageType {
    final ImageTypeEnum type;
    final int downsample;
    public ImageType() {
      type = ImageTypeEnum.ANDROID_BITMAP;
      downsample = 1;
    }
    /**
     * Downsample stays 1, so any type is accepted here, BASE64 included.
     */
    public ImageType(ImageTypeEnum type) {
      this.type = type;
      downsample = 1;
    }
    public ImageType(ImageTypeEnum type, int downsample) {
      // Base64 output is built from the raw bytes, so a downsample factor other than 1 cannot
      // apply to it and is rejected when the object is created.
      if(type == ImageTypeEnum.BASE64 && downsample != 1)
        throw new RuntimeException("Cannot downsample base64 images.");
      this.type = type;
      this.downsample = downsample;
    }
  }

  public static final String X_CSRF_TOKEN = "X-CSRFToken";
  public static final String USER_AGENT = "User-Agent";
  public static final String X_HV_API_ERROR = "X-HvApi-Error";

  protected final NetworkContext networkContext;

  public RestClient(final NetworkContext networkContext) {
    this.networkContext = networkContext;
  }

  /**
   * contentType must not be null, because contains is called on it. The steps run in order. First,
   * a URL ending in .pdf or .pdf/ returns its raw bytes whatever the content type is. Next, an
   * image asked for as BASE64 is handled. Then images and octet-streams become a Bitmap. Anything
   * left is read as text. The order matters because the base64 branch can change type and the
   * stream, and that sends a failed base64 image on to the Bitmap branch.
   */
  protected Response onParseResponseDefault(Request request, InputStream responseStream,
      String contentType, int code) throws IOException {
    ImageType imageType = request.getImageType();
    ImageTypeEnum type = imageType.type;
    String url = request.getUrl();

    if (url.endsWith(".pdf") || url.endsWith(".pdf/")) {
      byte[] rawBytes = BitmapUtils.convertStreamToByteArray(responseStream);
      return new Response(code, new PDFBytes(rawBytes));
    } else if (contentType.contains("image") && type == ImageTypeEnum.BASE64) {
      Response response = null;
      byte[] byteArray = null;
      try {
        byteArray = BitmapUtils.convertStreamToByteArray(responseStream);
        String image = BitmapUtils.convertToBase64String(byteArray);
        // The same bytes are decoded again into a thumbnail with 256 and 256 as its size
        // arguments, so the caller gets the string and a small preview in one Response.
        Bitmap thumb = BitmapUtils.convertByteArrayToBitmap(byteArray, 256, 256);
        response = new Response(code, image, thumb);
      } catch (OutOfMemoryError e) {
        if (Log.isW) Log.w(TAG, "Out of memory, falling back on android bitmap...");
        System.gc();
        // Switching type here lets the Bitmap branch below take over, but only if the bytes were
        // fully read before memory ran out.
        type = ImageTypeEnum.ANDROID_BITMAP;
      } finally {
        // The network stream is closed on every path out of this branch. When decoding continues,
        // it goes on from a copy of the bytes in memory.
        responseStream.close();
      }
      if (response != null)
        return response;
      // A null array means memory ran out while the stream was being read, so nothing is left to
      // decode and a BAD_RESPONSE with empty content is returned.
      if (byteArray == null)
        return new Response(Response.BAD_RESPONSE, "");
      responseStream = new ByteArrayInputStream(byteArray);
    }

    if ((contentType.contains("image") || contentType.contains("application/octet-stream"))
        && type == ImageTypeEnum.ANDROID_BITMAP) {
      Bitmap image = BitmapUtils.convertStreamToBitmap(responseStream, imageType.downsample);
      // A null decode result falls through, and the same stream is then read as text.
      if (image != null)
        return new Response(code, image);
    }

    String content = "";
      try {
      content = BitmapUtils.convertStreamToString(responseStream);
    } catch (OutOfMemoryError e) {

      if(Log.isE) Log.e(TAG, "Received a massive response.  There must have been a server error");

      // The code is overwritten, so callers see BAD_RESPONSE with empty content instead of the
      // HTTP status.
      code = Response.BAD_RESPONSE;
    }
    responseStream.close();
    return new Response(code, content);
  }

  /**
   * Holds one result. The shown constructors set code together with content, image or extra, and
   * the other fields keep their null defaults. The negative constants mark failures found on the
   * client side, so they cannot be confused with HTTP status codes.
   */
  public static class Response {
    static final int BAD_DOMAIN_OR_CSRF = -2;
    static final int BAD_RESPONSE = -1;

    int code = 0;
    String content = null;
    Bitmap image = null;
    Object extra = null;
    Map<String, List<String>> headerFields = null;

    /**
     * Passing a String or a Bitmap selects the more specific constructor, so in practice extra
     * holds other objects, such as PDFBytes.
     */
    public Response(int code, Object extra) {
      super();
      this.code = code;
      this.extra = extra;
    }

    public Response(int code, Bitmap image) {
      super();
      this.code = code;
      this.content = null;
      this.image = image;
    }

    public Response(int code, String content) {
      this.code = code;
      this.content = content;
      this.image = null;
    }

    public Response(int code, String content, String extra) {
      this.code = code;
      this.content = content;
      this.extra = extra;
      this.image = null;
    }

    public Response(int code, String content, Bitmap image) {
      super();
      this.code = code;
      this.content = content;
      this.image = image;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
      this.headerFields = headerFields;
    }

    public int getCode() {
      return code;
    }

    public String getContent() {
      return content;
    }

    public Bitmap getImage() {
      return image;
    }

    public Object getExtra() {
      return extra;
    }

    /**
     * Null unless the header fields have been set.
     */
    public Map<String, List<String>> getHeaderFields() {
      return headerFields;
    }
  }

  public static class PDFBytes {
    private byte[] bytes;

    public PDFBytes(byte[] bytes) {
      super();
      this.bytes = bytes;
    }

    public byte[] getBytes() {
      return this.bytes;
    }
  }

  /**
   * Builds AppName/Android/release/manufacturer-model/device/appVersion. For example, OS 13 on
   * maker M, model X, device d and app 2.1 gives AppName/Android/13/M-X/d/2.1.
   */
  public static String getUserAgent(Context ctx) {
    String appVersion = TelvoRioApi.getAppInfo().getApplicationVersion(ctx);
    StringBuilder userAgent = new StringBuilder(TelvoRioApi.getAppInfo().getAppName());
    userAgent.append("/Android/");
    userAgent.append(android.os.Build.VERSION.RELEASE).append("/");
    userAgent.append(android.os.Build.MANUFACTURER).append("-");
    userAgent.append(android.os.Build.MODEL).append("/");
    userAgent.append(android.os.Build.DEVICE).append("/");
    userAgent.append(appVersion);
    return userAgent.toString();
  }

  public abstract RestClient.Response doGet(Context ctx, GetRequest getRequest)
      throws IllegalStateException, IOException;

  public abstract RestClient.Response doPost(Context ctx, PostRequest getRequest)
      throws IllegalStateException, IOException;

  public abstract RestClient.Response doPut(Context ctx, PostRequest getRequest)
      throws IllegalStateException, IOException;

  public abstract RestClient.Response doDelete(Context ctx, DeleteRequest getRequest)
      throws IllegalStateException, IOException;

}
