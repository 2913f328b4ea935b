/*
 * Builds an HTTP OPTIONS request to the ActiveSync path, carrying Host, Basic Authorization and
 * User-Agent headers. Unlike the other requests it extends HttpOptions directly, so it has no body
 * and no client. It also renders itself as request-line-plus-headers text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.EAS;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpOptions;

public class RequestOptions extends HttpOptions {

    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.OPTIONS;

    public RequestOptions(String hostUrl, String userAgent, String userCredentials) {
        
        // The target is the constant EAS.ACTIVESYNC_PATH, so only the headers differ between
        // instances.
        super(EAS.ACTIVESYNC_PATH);
        setHeader("Host", hostUrl);
        // userCredentials is appended after "Basic " as given, so it must already be in the form
        // the header expects.
        setHeader("Authorization", "Basic " + userCredentials);
        setHeader("User-Agent", userAgent);
        
        // If the request's protocol version is not HTTP/1.1, construction fails with a JUnit
        // assertion error.
        Assert.assertEquals(
                "ActiveSync protocol works on HTTP/1.1 only...", 
                getProtocolVersion(), HttpVersion.HTTP_1_1);
    }
    
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    public String toString() {

        // Each line, the request line and then one per header in insertion order, ends with CRLF;
        // no body is appended.
        StringBuffer sb  = new StringBuffer();
        
        sb.append(getRequestLine());
        sb.append("\r\n");
        
        Header[] headers = getAllHeaders();
        for (Header header : headers) {
            sb.append(header);
            sb.append("\r\n");
        }
        
        return sb.toString();
   }
 
}
