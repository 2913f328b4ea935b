/*
 * Reads an OPTIONS reply, which carries no body, so every value comes from HTTP headers. These are
 * the server's ActiveSync version, its protocol versions and its protocol commands. Each getter
 * returns null when its header is absent.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseOptions extends EASResponseWithNoBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.OPTIONS;
    
    private static final Log log = AndLogFactory.getLog(ResponseOptions.class);
    
    public ResponseOptions(HttpResponse response) throws HttpResponseException {
        super(response);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    public String getSAVersion() {
        Header saVersion = getLastHeader("MS-Server-ActiveSync");
        return saVersion != null ? saVersion.getValue() :  
            null;
    }
    
    /**
     * Picks a protocol version the client can use. It returns the first entry of the client's
     * supported list whose text occurs anywhere in the header value, so with several matches the
     * order of that list decides, not the order in the header. Returns null when the header is
     * missing or nothing matches.
     */
    public String getVersion() {
        Header version = getLastHeader("MS-ASProtocolVersions");
        
        if (version != null) {
            String versionString = version.getValue();
            for (EASVersion easv : EASClient.VERSIONS_SUPPORTED_BY_CLIENT) {
                if (versionString.lastIndexOf(easv.toString()) != -1) {
                    return easv.toString();
                }
            }
        }
        
        return null;
    }
    
    public String getProtocolCommands() {
        Header protocolCommands = getLastHeader("MS-ASProtocolCommands");
        return protocolCommands != null ? protocolCommands.getValue() :
            null;
    }
}
