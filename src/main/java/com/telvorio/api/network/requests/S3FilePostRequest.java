/*
 * Builds a multipart form upload in which every entry of the supplied s3Fields JSON object becomes
 * a text field and the file follows as a part named "file". The finished body is wrapped in a
 * CountingRequestBody that is handed this request. The response is flagged to be read as a stream.
 */
package com.telvorio.api.network.requests;

import com.telvorio.api.model.Question;
import com.telvorio.api.network.CountingRequestBody;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class S3FilePostRequest extends FilePostRequest {
    private static final String TAG = "S3FilePostRequest";

    private JSONObject s3Fields;

    public S3FilePostRequest(String name, File file, Question.Type type, JSONObject s3Fields) {
        super(name, file, type, false);
        this.s3Fields = s3Fields;
    }

    @Override
    public RequestBody getRequestBody() throws IOException {
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
        requestBuilder.setType(MediaType.parse(getContentType()));

        Iterator<String> keys = s3Fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns each value into text, so a number such as 5 is sent as the string
            // "5".
            requestBuilder.addFormDataPart(key, s3Fields.optString(key));
        }

        // Added after the loop, the file is always the last part of the body; its media type comes
        // from getFileContentType(file).
        requestBuilder.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse(getFileContentType(file)), file));

        RequestBody body = requestBuilder.build();
        return new CountingRequestBody(body, this);
    }


    @Override
    public boolean isResponseInStream() {
        return true;
    }
}
