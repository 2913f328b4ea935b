package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;

/**
 * Settings command request. Its body is the given Settings element, sent as WBXML.
 */
public final class RequestSettings extends EASRequestWithWbXmlBody {

    public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SETTINGS;

    /**
     * Constructs a new EAS Settings request with a WBXML body.
     *
     * @param client the EAS client for this request
     * @param settings the Settings element sent as the body
     * @throws SetURIException
     * @throws WbxmlException
     */
    public RequestSettings(EASClient client, SettingsElement settings) throws WbxmlException, SetURIException {
        super(client, settings);
        // setURI runs only after the superclass has taken the body. Any SetURIException it throws
        // passes out of this constructor.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

}
