/*
 * Builds a multipart/form-data body by hand. Each part opens with "--" and the boundary, carries a
 * Content-Disposition header (file parts also a Content-Type), then a blank line and its bytes.
 * The body closes with the boundary followed by "--". getBodyContentType sends the same boundary,
 * which is how the server splits the parts. Subclasses supply files by overriding getByteData, and
 * the response is passed on unparsed.
 */
package dalrebex.partner.Networks;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A multipart/form-data request: a text part for each entry of getParams() and a file part for
 * each entry of getByteData(). The listener gets the raw response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Fixed once per request object from its creation time. The text must not appear inside any
     * part's content, or the server would split the body there.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Volley's getParams; null means the body has no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Lines end with CRLF, as multipart/form-data requires.
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    // Values are written as UTF-8 bytes. Headers go through writeBytes, which
                    // keeps only the low byte of each char, so part names and file names must be
                    // ASCII.
                    dos.write(entry.getValue().getBytes("UTF-8"));
                    dos.writeBytes(lineEnd);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    // File parts add a filename and their own Content-Type from the DataPart.
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"" + lineEnd);
                    dos.writeBytes("Content-Type: " + part.getType() + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.write(part.getContent());
                    dos.writeBytes(lineEnd);
                }
            }
            // The closing delimiter: the boundary with "--" on both sides.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            return bos.toByteArray();
        } catch (IOException e) {
            // Building the body in memory rarely fails; if it does, the method returns null and
            // the request has no body.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The files to send, by part name; none unless a subclass says otherwise.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is kept raw, with a cache entry built from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // The listener gets the whole NetworkResponse: status code, headers and body bytes.
        mListener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        /**
         * The content array is stored as given, not copied, so changes to it before sending reach
         * the body.
         */
        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
