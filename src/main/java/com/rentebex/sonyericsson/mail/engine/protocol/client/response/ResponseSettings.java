package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.DeviceInformationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.DevicePasswordElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.UserInformationElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Wraps a Settings response. Each getter returns null when the root could not be parsed; otherwise
 * it returns whatever the parsed SettingsElement holds.
 */
public class ResponseSettings extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SETTINGS;
    private static final Log log = AndLogFactory.getLog(ResponseSettings.class);

    /**
     * Public and set only in the constructor. It stays null when parsing failed, so direct readers
     * must check it as the getters do.
     */
    public SettingsElement mSettings;

    public ResponseSettings(HttpResponse httpResponse) throws HttpResponseException,
            WbxmlException {

        super(httpResponse);

        try {
            // An EASResponseException leaves mSettings null instead of failing construction.
            mSettings = SettingsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // left unparsed
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {

        return COMMAND;
    }

    @Override
    public SettingsElement getTopElement() {

        return mSettings;
    }

    /**
     * Gets the parsed "Status" element of Settings response.
     *
     * @return "Status" element.
     * <code>null</code> if not parsed.
     */
    public SettingsElement.StatusElement getStatus() {

        return mSettings != null ? mSettings.mStatus : null;
    }

    /**
     * Gets the parsed "Oof" element.
     *
     * @return "Oof" element.
     * <code>null</code> if not parsed.
     */
    public OofElement getOof() {

        return mSettings != null ? mSettings.mOof : null;
    }

    /**
     * Gets the parsed "DevicePassword" element.
     *
     * @return "DevicePassword" element.
     * <code>null</code> if not parsed or response error
     */
    public DevicePasswordElement getDevicePassword() {

        return mSettings != null ? mSettings.mDevicePassword : null;
    }

    /**
     * Gets the parsed "DeviceInformation" element.
     *
     * @return "DeviceInformation" element.
     * <code>null</code> if not parsed or response error
     */
    public DeviceInformationElement getDeviceInformation() {

        return (mSettings != null ? mSettings.mDeviceInformation : null);
    }

    /**
     * Gets the parsed "UserInformation" element.
     *
     * @return "UserInformation" element.
     * <code>null</code> if not parsed or response error
     */
    public UserInformationElement getUserInformation() {

        return (mSettings != null ? mSettings.mUserInformation : null);
    }
}
