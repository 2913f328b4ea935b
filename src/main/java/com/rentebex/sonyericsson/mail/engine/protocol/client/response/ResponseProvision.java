/*
 * Wraps the server's reply to the provisioning command and answers policy questions about it. The
 * base class reads the WBXML body, and the constructor then builds a ProvisionElement from its
 * root. If that throws EASResponseException, the element stays null and every getter falls back to
 * null, false or its own default. Each policy query walks the Policy array in order and returns
 * from the first policy that settles it. A field in an EAS provision document is used directly. A
 * policy that carries only a raw string value is, for some queries, parsed as XML by
 * searchWapProvisionData to find a parm value by keyword.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PoliciesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.ProvisionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.StatusElement;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class ResponseProvision extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PROVISION;
    private static final Log log = AndLogFactory.getLog(ResponseProvision.class);

    /**
     * Parsed Provision tree, or null when the body could not be turned into a ProvisionElement,
     * which is why every accessor checks it first.
     */
    private ProvisionElement mProvision;

    public ResponseProvision(HttpResponse httpResponse) throws HttpResponseException,
            WbxmlException {
        super(httpResponse);

        try {
            // A parse failure is swallowed so the response object is still built; callers detect
            // it when getTopElement or getStatus returns null.
            mProvision = ProvisionElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // do nothing
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public ProvisionElement getTopElement() {
        return mProvision;
    }

    public StatusElement getStatus() {
        return mProvision != null ? mProvision.mStatus : null;
    }

    public PoliciesElement getPolicies() {
        return (mProvision != null ? mProvision.mPolicies : null);
    }

    /**
     * Chains through getPolicies, so the result is null when either the Provision or the Policies
     * element is absent.
     */
    public PolicyElement[] getPolicy() {
        PoliciesElement policies = getPolicies();
        return (policies != null ? policies.mPolicy : null);
    }

    /**
     * Only the presence of a RemoteWipe element counts; its contents are not examined.
     */
    public boolean isRemoteWipeRequested() {
        return (mProvision != null && mProvision.mRemoteWipe != null);
    }

    /**
     * Sets one parser feature and ignores a parser that rejects it with either a checked or a
     * runtime exception, so the rest of the parser setup still runs.
     */
    private static void trySetFeature(DocumentBuilderFactory dbf, String name, boolean value) {
        try {
            dbf.setFeature(name, value);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        } catch (RuntimeException e) {
            // feature not supported by this parser
        }
    }

    /**
     * Parses xml_data as a DOM, then scans every parm element in document order for an attribute
     * whose value equals keyword, and returns the value of the next attribute in that element's
     * attribute map. Returns null when parsing fails, when nothing matches, or when the only match
     * is an element's last attribute. Example: if a parm's map lists name=X then value=5, the
     * keyword X yields 5.
     */
    private String searchWapProvisionData(String xml_data, String keyword) {
        String ret = null;
        int i = 0, j;
        Document doc = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity expansion, external entities and external DTD loading are switched off before
            // newDocumentBuilder, because factory settings only affect builders created after
            // them.
            dbf.setExpandEntityReferences(false);
            trySetFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
            trySetFeature(dbf,
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any entity the parser still requests resolves to empty input instead of being read
            // from its identifiers.
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml_data));
            doc = db.parse(is);
        } catch (Exception e) {
            // Any failure while building or parsing, including malformed XML, yields null rather
            // than an exception.
            return ret;
        }
        NodeList nodelist = doc.getElementsByTagName("parm");
        int len = nodelist.getLength();
        for (j = 0; j < len; j++) {
            // The cast holds because getElementsByTagName returns only Element nodes.
            Element element = (Element) nodelist.item(j);
            NamedNodeMap nnm = element.getAttributes();
            if (nnm != null) {
                for (i = 0; i < nnm.getLength(); i++) {
                    Node node = nnm.item(i);
                    String attr_val = node.getNodeValue();
                    // The bound check stops a match on the last attribute from reading past the
                    // map; such a match is skipped and the scan goes on.
                    if (keyword.equals(attr_val) && i + 1 < nnm.getLength()) {
                        // the value is taken from the attribute following the matched one
                        ret = nnm.item(i + 1).getNodeValue();
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * In an EAS document the flag is true when nonzero. For a raw-string policy, the parm found by
     * the key 4131 makes the result true only when its value parses to 0. A policy that has an EAS
     * document but lacks the field is skipped without looking at its raw value, and false is
     * returned when no policy answers.
     */
    public boolean isDevicePasswordEnabled() {
        boolean ret = false;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mDevicePasswordEnabled != null) {
                        ret = (policy.mData.mEASProvisionDoc.mDevicePasswordEnabled
                                .intValue() != 0);
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision implementation
                    String val = null;
                    val = searchWapProvisionData(policy.mData.mValue, Integer.toString(4131));
                    if (val != null) {
                        // Integer.parseInt throws NumberFormatException for non-numeric text, and
                        // nothing here catches it; the same holds for every parse below.
                        ret = (Integer.parseInt(val) == 0);
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    public boolean allowSimpleDevicePassword() {
        // Defaults to true, unlike most queries here, so no policies or no matching field means
        // simple passwords are allowed. Raw-string policies are never consulted.
        boolean ret = true;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mAllowSimpleDevicePassword != null) {
                        ret = (policy.mData.mEASProvisionDoc.mAllowSimpleDevicePassword
                                .intValue() != 0);
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }

    /**
     * Raw-string policies are searched for PasswordComplexity, and the result is true only when
     * that value is 0. For example, a value of 1 gives false.
     */
    public boolean isAlphanumericDevicePasswordRequired() {
        boolean ret = false;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired != null) {
                        ret = (policy.mData.mEASProvisionDoc.mAlphanumericDevicePasswordRequired
                                .intValue() != 0);
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision implementation
                    String val = null;
                    val = searchWapProvisionData(policy.mData.mValue, "PasswordComplexity");
                    if (val != null) {
                        ret = (Integer.parseInt(val) == 0);
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    public int getDevicePasswordExpiration() {
        int ret = 0;
        // Returns 0 without scanning when isDevicePasswordEnabled is false, so an expiration in
        // the document is ignored unless passwords are enabled.
        if (!isDevicePasswordEnabled()) {
            return ret;
        }
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mDevicePasswordExpiration != null) {
                        // The element's text value is parsed as an int rather than read as a flag.
                        ret = Integer.parseInt(policy.mData.mEASProvisionDoc.
                                mDevicePasswordExpiration.value());
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }

    /**
     * For a raw-string policy, AEFrequencyType must equal 1 before AEFrequencyValue is read, and
     * that value is multiplied by 60, so 5 gives 300. Any other type, or a missing value, moves on
     * to the next policy, and 0 is returned if none match.
     */
    public int getMaxInactivityTimeDeviceLock() {
        int ret = 0;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mMaxInactivityTimeDeviceLock != null) {
                        ret = Integer
                                .parseInt(policy.mData.mEASProvisionDoc.mMaxInactivityTimeDeviceLock
                                        .value());
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision implementation
                    String val = null;
                    val = searchWapProvisionData(policy.mData.mValue, "AEFrequencyType");
                    if (val != null) {
                        int i = 0, is_enabled = Integer.parseInt(val);
                        if (is_enabled == 1) {
                            val = searchWapProvisionData(policy.mData.mValue,
                                    "AEFrequencyValue");
                            if (val != null) {
                                i = Integer.parseInt(val);
                                ret = i * 60;
                                return ret;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public int getMaxDevicePasswordFailedAttempts() {
        // Starts at -1, so a missing limit is distinct from a real value such as 0. Raw-string
        // policies supply the value from DeviceWipeThreshold.
        int ret = -1;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mMaxDevicePasswordFailedAttempts != null) {
                        ret = Integer.parseInt(policy.mData.mEASProvisionDoc.
                                mMaxDevicePasswordFailedAttempts.value());
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision implementation
                    String val = null;
                    val = searchWapProvisionData(policy.mData.mValue, "DeviceWipeThreshold");
                    if (val != null) {
                        ret = Integer.parseInt(val);
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Only EAS document policies are read, and the default is 0.
     */
    public int getMinDevicePasswordComplexCharacters() {
        int ret = 0;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mMinDevicePasswordComplexCharacters != null) {
                        ret = Integer
                                .parseInt(policy.mData.mEASProvisionDoc.mMinDevicePasswordComplexCharacters
                                        .value());
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }

    public int getMinDevicePasswordLength() {
        // Defaults to 1 when nothing is found. Raw-string policies supply MinimumPasswordLength,
        // which is used as parsed.
        int ret = 1;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mMinDevicePasswordLength != null) {
                        ret = Integer.parseInt(policy.mData.mEASProvisionDoc.mMinDevicePasswordLength
                                .value());
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision implementation
                    String val = null;
                    val = searchWapProvisionData(policy.mData.mValue, "MinimumPasswordLength");
                    if (val != null) {
                        ret = Integer.parseInt(val);
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Nonzero means required; only EAS documents are consulted, and the default is false.
     */
    public boolean isRequireDeviceEncryption() {
        boolean ret = false;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mRequireDeviceEncryption != null) {
                        ret = (policy.mData.mEASProvisionDoc.mRequireDeviceEncryption.intValue() != 0);
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }

    public boolean isRequireStorageCardEncryption() {
        boolean ret = false;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    // True if DeviceEncryptionEnabled or RequireStorageCardEncryption is nonzero.
                    // Unlike the other flags, a policy where both are missing or zero does not end
                    // the scan, so a later policy can still make the result true.
                    if ((policy.mData.mEASProvisionDoc.mDeviceEncryptionEnabled != null
                            && policy.mData.mEASProvisionDoc.mDeviceEncryptionEnabled.intValue() != 0)
                            ||
                            (policy.mData.mEASProvisionDoc.mRequireStorageCardEncryption != null
                                    && policy.mData.mEASProvisionDoc.mRequireStorageCardEncryption.intValue() != 0)) {
                        ret = true;
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }

    public boolean isPasswordRecoveryEnabled() {
        boolean ret = false;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    // The first policy with a PasswordRecoveryEnabled value decides; nonzero means
                    // enabled.
                    if (policy.mData.mEASProvisionDoc.mPasswordRecoveryEnabled != null) {
                        ret = (policy.mData.mEASProvisionDoc.mPasswordRecoveryEnabled.intValue() != 0);
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }

    public int getPasswordHistoryLength() {
        int ret = 0;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    // The history count is parsed from text, and the default is 0 when no EAS
                    // document gives it.
                    if (policy.mData.mEASProvisionDoc.mDevicePasswordHistory != null) {
                        ret = Integer.parseInt(policy.mData.mEASProvisionDoc.mDevicePasswordHistory
                                .value());
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }
    
    /**
     * Defaults to true, so the camera is allowed unless the first policy with an AllowCamera value
     * sets it to 0.
     */
    public boolean isAllowCamera() {
        boolean ret = true;
        PolicyElement[] policies = getPolicy();
        if (policies == null) {
            return ret;
        }
        for (PolicyElement policy : policies) {
            if (policy != null && policy.mData != null) {
                if (policy.mData.mEASProvisionDoc != null) {
                    if (policy.mData.mEASProvisionDoc.mAllowCamera != null) {
                        ret = (policy.mData.mEASProvisionDoc.mAllowCamera.intValue() != 0);
                        return ret;
                    }
                } else if (policy.mData.mValue != null) {
                    // wap provision not handled
                }
            }
        }
        return ret;
    }
}
