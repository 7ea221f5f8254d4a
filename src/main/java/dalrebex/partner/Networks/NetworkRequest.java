/*
 * Sends HTTP requests on the app's shared Volley queue and hands the results to a NetworkResponse
 * callback. Fetch sends a GET, post and sendPostNotification send a JSON-body POST, and
 * uploadImage sends a multipart JPEG. Each success body is parsed by Gson, with the
 * LOWER_CASE_WITH_UNDERSCORES policy, into the caller's Type. Each failure becomes an ErrorMessage
 * whose text comes from the error body or from Volley; it is passed to the callback and shown as a
 * toast. The methods only queue work and return, and results arrive later through the callback.
 */
package dalrebex.partner.Networks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dalrebex.partner.AppController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the type that the Type argument describes. The class has no fields, so one instance can
 * serve many calls.
 */
public class NetworkRequest<T> {

    /**
     * Sends on the app's one RequestQueue. The callback gets (converted, null) on success or
     * (null, ErrorMessage) on failure, followed by a toast.
     */
    public void fetch(Context context, Type type, String strURL, NetworkResponse<T> networkResponse) {
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, strURL,
                response -> {
                    // Logs the raw body before parsing, so a parse failure can be traced back to
                    // its input.
                    Log.d("json -> ", response);
                    // A field such as jobStatus maps to the key job_status, while fields with
                    // @SerializedName keep their given key.
                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    // Passing a Type rather than a Class lets T be generic, such as a List of
                    // models.
                    T converted = gson.fromJson(response, type);
                    networkResponse.onResponse(converted, null);
                },
                error -> {
                    // printStackTrace writes to standard error, which Android routes to logcat.
                    error.printStackTrace();

                    String errorString;
                    // With a JSON response body, the body is read as an ErrorMessage and its message is
                    // shown. Otherwise Volley's localized message is used, or, where it has none (a
                    // timeout), the error's own description, since a toast needs a text.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String jsonError;
                        // The bytes become text in the platform charset, which is UTF-8 on
                        // Android.
                        jsonError = new String(error.networkResponse.data);

                        // Plain Gson with no naming policy, so the error keys must match
                        // ErrorMessage's field names exactly as written.
                        Gson gson = new Gson();
                        ErrorMessage errorMessage;
                        try {
                            errorMessage = gson.fromJson(jsonError, ErrorMessage.class);
                        } catch (JsonParseException e) {
                            errorMessage = null;
                        }
                        // An empty or non-JSON body, such as an HTML error page, gives Volley's own description.
                        errorString = errorMessage != null ? errorMessage.getMessage() : error.toString();
                    } else {
                        errorString = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
                    }

                    // The callback gets a new ErrorMessage that holds only the chosen text,
                    // whichever branch produced it.
                    ErrorMessage errorMessage = new ErrorMessage(errorString);
                    networkResponse.onResponse(null, errorMessage);

                    Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                }

        );

        // Queued only after both listeners are set; fetch returns before the network answers.
        queue.add(stringRequest);
    }


    /**
     * Serializes object with the same naming policy used for responses, then wraps it in a
     * JSONObject for Volley. If the JSON isn't an object, such as a list or a bare string, the
     * JSONException is caught and printed, no request is sent and the callback never runs.
     */
    public void post(Context context, Type type, Object object, String strURL, NetworkResponse<T> networkResponse) {

        try {
            final String json = toJson(object);
            JSONObject jsonObject = new JSONObject(json);
            Log.d("json -> ", json);

            RequestQueue queue = AppController.getInstance().getRequestQueue();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, strURL, jsonObject,
                    response -> {

                        // Volley has already parsed the body into a JSONObject; turning it back
                        // into text lets Gson map it onto T.
                        String str = response.toString();

                        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                        T converted = gson.fromJson(str, type);

                        networkResponse.onResponse(converted, null);

                    },
                    error -> {
                        // Error handling matches fetch: the message from the body comes first,
                        // then Volley's description.
                        error.printStackTrace();

                        String errorString;
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            String jsonError;
                            jsonError = new String(error.networkResponse.data);

                            Gson gson = new Gson();
                            ErrorMessage errorMessage;
                            try {
                                errorMessage = gson.fromJson(jsonError, ErrorMessage.class);
                            } catch (JsonParseException e) {
                                errorMessage = null;
                            }
                            // An empty or non-JSON body, such as an HTML error page, gives Volley's own description.
                            errorString = errorMessage != null ? errorMessage.getMessage() : error.toString();
                        } else {
                            errorString = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
                        }

                        ErrorMessage errorMessage = new ErrorMessage(errorString);
                        networkResponse.onResponse(null, errorMessage);

                        Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                    }
            );

            queue.add(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Same flow as post, with fixed headers added by the getHeaders override below. The body is
     * logged at error level.
     */
    public void sendPostNotification(Context context, Type type, Object object, String strURL, NetworkResponse<T> networkResponse) {

        try {
            final String json = toJson(object);
            JSONObject jsonObject = new JSONObject(json);
            Log.e("json -> ", json);

            RequestQueue queue = AppController.getInstance().getRequestQueue();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, strURL, jsonObject,
                    response -> {

                        String str = response.toString();

                        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                        T converted = gson.fromJson(str, type);

                        networkResponse.onResponse(converted, null);

                    },
                    error -> {
                        error.printStackTrace();

                        String errorString;
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            String jsonError;
                            jsonError = new String(error.networkResponse.data);

                            Gson gson = new Gson();
                            ErrorMessage errorMessage;
                            try {
                                errorMessage = gson.fromJson(jsonError, ErrorMessage.class);
                            } catch (JsonParseException e) {
                                errorMessage = null;
                            }
                            // An empty or non-JSON body, such as an HTML error page, gives Volley's own description.
                            errorString = errorMessage != null ? errorMessage.getMessage() : error.toString();
                        } else {
                            errorString = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
                        }

                        ErrorMessage errorMessage = new ErrorMessage(errorString);
                        networkResponse.onResponse(null, errorMessage);

                        Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                    }
            ) {
                // Volley calls this for the request's headers. The new map sets the JSON content
                // type and the key-based Authorization header on every send.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "key=<FCM_SERVER_KEY>");

                    return headers;
                }
            };

            queue.add(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Shared by both POST methods, so request keys follow the same underscore naming used to read
     * responses.
     */
    private String toJson(Object object) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return gson.toJson(object);
    }


    /**
     * Multipart POST whose one part, named file, holds the drawable encoded as JPEG. The reply
     * body is parsed into T in the same way as the other methods.
     */
    public void uploadImage(Context context, Type type, Drawable drawable, String strURL, NetworkResponse<T> networkResponse) {

        RequestQueue queue = AppController.getInstance().getRequestQueue();

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, strURL,
                response -> {

                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    // The raw response bytes are read as text before Gson parses them.
                    T converted = gson.fromJson(new String(response.data), type);
                    networkResponse.onResponse(converted, null);

                },
                error -> {
                    error.printStackTrace();

                    String errorString;
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String jsonError;
                        jsonError = new String(error.networkResponse.data);

                        Gson gson = new Gson();
                        ErrorMessage errorMessage;
                        try {
                            errorMessage = gson.fromJson(jsonError, ErrorMessage.class);
                        } catch (JsonParseException e) {
                            errorMessage = null;
                        }
                        // An empty or non-JSON body, such as an HTML error page, gives Volley's own description.
                        errorString = errorMessage != null ? errorMessage.getMessage() : error.toString();
                    } else {
                        errorString = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
                    }

                    ErrorMessage errorMessage = new ErrorMessage(errorString);
                    networkResponse.onResponse(null, errorMessage);
                    Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, DataPart> getByteData() {

                // Names the part from the current time in milliseconds plus .jpeg, so uploads made
                // in the same millisecond share a name.
                String title = System.currentTimeMillis() + ".jpeg";
                Log.d("filename -> ", title);

                Map<String, DataPart> params = new HashMap<>();
                // Encoding runs each time getByteData is called, not when uploadImage runs. The
                // drawable must be a BitmapDrawable, or the cast in the helper throws
                // ClassCastException.
                params.put("file", new DataPart(title, getFileDataFromDrawable(context, drawable), "image/jpeg"));
                return params;
            }
        };
        queue.add(volleyMultipartRequest);
    }

    /**
     * Loads a drawable by resource id and encodes it as PNG. PNG is lossless, so the quality
     * argument of 0 is ignored. The resource must be a bitmap image, or the cast fails.
     */
    private static byte[] getFileDataFromDrawable(Context context, int id) {
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, id)).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private static byte[] getFileDataFromDrawable(Context context, Drawable drawable) {

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // JPEG at quality 80 on the 0 to 100 scale trades file size against detail. Transparent
        // pixels are lost, since JPEG has no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Uses the same JPEG settings as the upload path, for callers that hold a Bitmap rather than a
     * Drawable.
     */
    public byte[] bitmapToByteArray(Bitmap bitmap) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return byteArray;
    }


}
