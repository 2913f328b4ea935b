/*
 * Asks an update server over plain HTTP on port 80 for the latest release record of a client code
 * and returns it as an ApplicationInfo. getApplicationInfo builds the request path and hands it to
 * executeRequest, which sends it through HttpManager. For 200 or 403 responses that carry a body,
 * two nested callbacks run: parseResponse reads the entity into a string, and parseUpdateChecker
 * fills the shared ApplicationInfo from its JSON. No exception leaves getApplicationInfo; each
 * failure type becomes an ERR_ code on the result, so callers test isError and isSuccess instead
 * of catching.
 */
package com.rentebex.sonyericsson.mail.updater;

import android.net.Uri;
import android.util.Log;

import com.rentebex.sonyericsson.mail.updater.util.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerCommunication {

    /**
     * Path prefix with the client code appended as is, so "abc" gives
     * "/service/autoupdate/latest/abc".
     */
    private static final String API_REST_URL = "/service/autoupdate/latest/";
    private static final String TAG = ServerCommunication.class.getSimpleName();
    private String mServerName = "";
    private String mServerLabel = "";
    private String mHost = "";

    public ServerCommunication(String serverName, String serverLabel, String host) {
        mServerName = serverName;
        mServerLabel = serverLabel;
        mHost = host;
    }

    public String getName() {
        return mServerName;
    }

    public String getLabel() {
        return mServerLabel;
    }
    
    /**
     * Returns a non-null result on every path. A status other than 200 or 403, or an empty body,
     * leaves it cleared with errorCode 0, so isError and isSuccess are both false.
     */
    public ApplicationInfo getApplicationInfo(String clientCode) {
        Uri.Builder uri = buildGetInfoQuery(clientCode);
        // The Uri holds only a path and no scheme or host; the host and port come from the
        // HttpHost passed to executeRequest.
        HttpGet get = new HttpGet(uri.build().toString());

        // Declared final so the anonymous callbacks below can write into it.
        final ApplicationInfo info = new ApplicationInfo();
        // The catch clauses go from subclass to superclass. SocketTimeoutException extends
        // InterruptedIOException, and HttpResponseException extends ClientProtocolException.
        // Moving a broader clause up would swallow the narrower ones and assign the wrong code.
        try {
            executeRequest(new HttpHost(mHost, 80, "http"), get, new ResponseHandler() {
                public void handleResponse(HttpEntity entity, int status) throws IOException, JSONException {
                    parseResponse(entity, status, new ResponseParser() {
                        public void parseResponse(String body, int status)  throws JSONException, IOException {
                            parseUpdateChecker(body, status, info);
                        }
                    });
                }
            });
        } catch (SocketTimeoutException e) {
            info.errorCode = ApplicationInfo.ERR_SOCKET_TIMEOUT;
            Log.e(TAG, "SocketTimeoutException " + e.toString());
        } catch (InterruptedIOException e) {
            info.errorCode = ApplicationInfo.ERR_INTERRUPTED;
            Log.e(TAG, "InterruptedIOException " + e.toString());
        } catch (UnknownHostException e) {
            info.errorCode = ApplicationInfo.ERR_UNKNOWNHOST;
            Log.e(TAG, "UnknownHostException " + e.toString());
        } catch (SSLException e) {
            info.errorCode = ApplicationInfo.ERR_SSL;
            Log.e(TAG, "SSLException " + e.toString());
        } catch (HttpResponseException e) {
            info.errorCode = ApplicationInfo.ERR_HTTP_RESPONSE;
            Log.e(TAG, "HttpResponseException " + e.toString());
        } catch (ClientProtocolException e) {
            info.errorCode = ApplicationInfo.ERR_CLIENT_PROTOCOL;
            Log.e(TAG, "ClientProtocolException " + e.toString());
        } catch (IOException e) {
            info.errorCode = ApplicationInfo.ERR_UNKNOWN;
            Log.e(TAG, "IOException " + e.toString());
        } catch (Exception e) {
            // This also receives the JSONException that executeRequest rethrows, for example when
            // a required key is missing.
            info.errorCode = ApplicationInfo.ERR_UNKNOWN;
            Log.e(TAG, "Exception " + e.toString());
        } 
        return info;
    }

    /**
     * The body must be a JSON object. getString throws for a missing key, and fields assigned
     * before that throw stay set, though the caller then marks the result ERR_UNKNOWN.
     */
    void parseUpdateChecker(String body, int status, ApplicationInfo appInfo) throws JSONException, IOException {

        JSONTokener token = new JSONTokener(body);
        JSONObject jsObject = new JSONObject(token);
        // Set before branching, and clear() does not reset it, so the status survives the else
        // branch.
        appInfo.statusCode = status;
        // A 403 body carries only a code and a message; version stays null, and isSuccess is false
        // because the status is not 200.
        if (status == 403) {
            appInfo.code = jsObject.getString("res_code");
            appInfo.message = jsObject.getString("res_mesg");
        } else if (status == 200) {
            appInfo.code = jsObject.getString("res_code");
            appInfo.version = jsObject.getString("version");
            appInfo.imageFullUrl = jsObject.getString("image_url");
            appInfo.lastUpdateTime = jsObject.getString("updated_at");
        } else {
            appInfo.clear();
        }
    }

    private Uri.Builder buildGetInfoQuery(String clientCode) {
        Uri.Builder uri = buildGetMethod(clientCode);
        return uri;
    }

    private static Uri.Builder buildGetMethod(String clientCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.path(API_REST_URL + clientCode);
        return builder;
    }
    
    /**
     * Receives the raw entity; ResponseParser below receives the decoded text, which keeps the
     * transport and the JSON handling apart.
     */
    interface ResponseHandler {
        public void  handleResponse(HttpEntity entity, int status)  throws JSONException, IOException;
    }
    
    interface ResponseParser {
        public void  parseResponse(String body, int status)  throws JSONException, IOException;
    }

    void parseResponse(HttpEntity entity, int status, ServerCommunication.ResponseParser responseParser) throws JSONException, IOException {
        
        // A zero-length body returns without calling the parser. An unknown length (negative) is
        // still read.
        if (entity == null || entity.getContentLength() == 0) {
            return;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        // Decodes with the platform default charset.
        String body = new String(out.toByteArray());
        responseParser.parseResponse(body, status);
    }

    /**
     * Statuses other than 200 and 403 neither throw nor call the handler, so the caller gets back
     * an untouched result.
     */
    private void executeRequest(HttpHost target, HttpGet httpGet,  ResponseHandler handler)
    throws  SocketException, SocketTimeoutException, InterruptedIOException,UnknownHostException,SSLException,   HttpResponseException,ClientProtocolException,IOException, Exception {
        HttpEntity entity = null;
        try {
            HttpResponse response = HttpManager.execute(target, httpGet);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_FORBIDDEN) {
                entity = response.getEntity();
                if (entity != null) {
                    handler.handleResponse(entity, status);
                }
            }
        } catch (JSONException e) {
            // The error is logged here and rethrown so getApplicationInfo can record an error
            // code.
            Log.e(TAG, "JSONException [" + e.getMessage() + "]");
            throw e;
        } finally {
            // Runs after a parse failure too, draining the entity so the underlying connection can
            // be released.
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    /**
     * Mutable result holder, filled in by parseUpdateChecker and by the catch clauses of
     * getApplicationInfo.
     */
    public static class ApplicationInfo {

        /**
         * Transport and parse failure codes; 0 means none occurred.
         */
        public static final int ERR_SOCKET_TIMEOUT = 1;
        public static final int ERR_INTERRUPTED = 2;
        public static final int ERR_UNKNOWNHOST = 3;
        public static final int ERR_SSL = 4;
        public static final int ERR_HTTP_RESPONSE = 5;
        public static final int ERR_CLIENT_PROTOCOL = 6;
        public static final int ERR_UNKNOWN = 7;
        
        public String version;
        public String imageFullUrl;
        public String lastUpdateTime;
        public String code;
        public String message;
        public int statusCode;
        public int errorCode;
        
        public ApplicationInfo() {
            clear();
        }
        
        public void clear() {
            this.version = null;
            this.imageFullUrl = null;
            this.lastUpdateTime = null;
            this.code = null;
            this.message = null;
            this.errorCode = 0;
        }
        
        public boolean isError() {
            return errorCode != 0;
        }

        public boolean isSuccess() {
            // Success needs server code "OK", HTTP 200 and no recorded error.
            return this.code != null && "OK".equals(code) && statusCode == HttpStatus.SC_OK && errorCode == 0;
        }
        
        public String toString() {
            return String.format("version[%s], image_url[%s], code[%s]", version, imageFullUrl, code);
        }

        /**
         * Strips the dots from both versions and compares them as numbers. Local "1.2.3" gives 123
         * and server "1.3.0" gives 130, so the result is true. Local "1.10" gives 110 and server
         * "1.9.1" gives 191, which is also true. A non-numeric version returns false.
         */
        public boolean isUpdateVersion(String version) {
            try {
                BigDecimal iLocalVersion = new BigDecimal(getVersionNoDot(version));
                BigDecimal iServerVersion = new BigDecimal(getVersionNoDot(this.version));
                if (iLocalVersion.longValue() < iServerVersion.longValue()) {
                    return true;
                }
            } catch (NumberFormatException e) {
            }
            return false;
            
        }
        
        public String getVersionNoDot(String version) {
            return (version != null) ? version.replace(".","") : version;
        }
    }
}
