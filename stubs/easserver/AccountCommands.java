/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): Provision,
 * Settings, ResolveRecipients, ValidateCert and Autodiscover, for the stand-in's one account.
 */
package easserver;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kxml2.kdom.Element;

final class AccountCommands {
    static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountCommands() {
    }

    /** Hands out the policy and a temporary key; the device's acknowledgement of it gets the final key. */
    static Element provision(Store s, Store.Device d, Element request) {
        Element root = Dom.el(Dom.PROVISION, "Provision");
        synchronized (s) {
            Element information = Dom.child(request, "DeviceInformation");
            if (information != null) {
                for (Element field : Dom.elements(Dom.child(information, "Set"))) {
                    d.information.put(field.getName(), Dom.text(field));
                }
                Dom.add(root, Dom.el(Dom.SETTINGS, "DeviceInformation", Dom.el(Dom.SETTINGS, "Status", "1")));
            }
            if (d.wipe && "1".equals(Dom.text(Dom.child(request, "RemoteWipe"), "Status"))) {
                d.wiped = true;
                return Dom.add(root, Dom.el(Dom.PROVISION, "Status", "1"));
            }
            Element policy = Dom.child(Dom.child(request, "Policies"), "Policy");
            if (policy == null) {
                return Dom.add(root, Dom.el(Dom.PROVISION, "Status", "2"));
            }
            Dom.add(root, Dom.el(Dom.PROVISION, "Status", "1"));
            String type = Dom.text(policy, "PolicyType");
            String key = Dom.text(policy, "PolicyKey");
            Element answer = Dom.el(Dom.PROVISION, "Policy", Dom.el(Dom.PROVISION, "PolicyType", type));
            if (!POLICY_TYPE.equals(type)) {
                Dom.add(answer, Dom.el(Dom.PROVISION, "Status", "3"));
            } else if (key == null) {
                d.pendingPolicyKey = String.valueOf(1 + (RANDOM.nextInt() & 0x7ffffffe));
                Element document = Dom.el(Dom.PROVISION, "EASProvisionDoc");
                for (String[] setting : s.policy) {
                    Dom.add(document, Dom.el(Dom.PROVISION, setting[0], setting[1]));
                }
                Dom.add(answer, Dom.el(Dom.PROVISION, "Status", "1"));
                Dom.add(answer, Dom.el(Dom.PROVISION, "PolicyKey", d.pendingPolicyKey));
                Dom.add(answer, Dom.el(Dom.PROVISION, "Data", document));
            } else if (key.equals(d.pendingPolicyKey)) {
                d.policyKey = String.valueOf(1 + (RANDOM.nextInt() & 0x7ffffffe));
                d.pendingPolicyKey = null;
                Dom.add(answer, Dom.el(Dom.PROVISION, "Status", "1"));
                Dom.add(answer, Dom.el(Dom.PROVISION, "PolicyKey", d.policyKey));
            } else {
                Dom.add(answer, Dom.el(Dom.PROVISION, "Status", "5"));
            }
            Dom.add(root, Dom.el(Dom.PROVISION, "Policies", answer));
            // the policy goes with the order to wipe, which the device acknowledges
            return d.wipe ? Dom.add(root, Dom.el(Dom.PROVISION, "RemoteWipe")) : root;
        }
    }

    static Element settings(Store s, Store.Device d, Element request) {
        Element root = Dom.el(Dom.SETTINGS, "Settings", Dom.el(Dom.SETTINGS, "Status", "1"));
        synchronized (s) {
            for (Element part : Dom.elements(request)) {
                String name = part.getName();
                Element set = Dom.child(part, "Set");
                Element out = Dom.el(Dom.SETTINGS, name, Dom.el(Dom.SETTINGS, "Status", "1"));
                if (name.equals("Oof") && set != null) {
                    for (Element field : Dom.elements(set)) {
                        if (field.getName().equals("OofMessage")) {
                            String audience = Dom.elements(field).isEmpty() ? "" : Dom.elements(field).get(0).getName();
                            for (Element old : Dom.children(s.oof, "OofMessage")) {
                                if (Dom.child(old, audience) != null) {
                                    s.oof.removeChild(index(s.oof, old));
                                }
                            }
                            Dom.add(s.oof, Dom.copy(field));
                        } else {
                            Dom.put(s.oof, Dom.copy(field));
                        }
                    }
                } else if (name.equals("Oof")) {
                    Dom.add(out, Dom.copy(s.oof));
                } else if (name.equals("DevicePassword")) {
                    d.devicePassword = Dom.text(set, "Password");
                } else if (name.equals("DeviceInformation")) {
                    for (Element field : Dom.elements(set)) {
                        d.information.put(field.getName(), Dom.text(field));
                    }
                } else if (name.equals("UserInformation")) {
                    Dom.add(out, Dom.el(Dom.SETTINGS, "Get",
                            Dom.el(Dom.SETTINGS, "EmailAddresses", Dom.el(Dom.SETTINGS, "SMTPAddress", s.email)),
                            Dom.el(Dom.SETTINGS, "Accounts", Dom.el(Dom.SETTINGS, "Account",
                                    Dom.el(Dom.SETTINGS, "UserDisplayName", s.displayName),
                                    Dom.el(Dom.SETTINGS, "EmailAddresses", Dom.el(Dom.SETTINGS, "PrimarySmtpAddress", s.email))))));
                } else if (name.equals("RightsManagementInformation")) {
                    Dom.add(out, Dom.el(Dom.SETTINGS, "Get", Dom.el(Dom.RIGHTS_MANAGEMENT, "RightsManagementTemplates")));
                } else {
                    out = Dom.el(Dom.SETTINGS, name, Dom.el(Dom.SETTINGS, "Status", "2"));
                }
                Dom.add(root, out);
            }
        }
        return root;
    }

    private static int index(Element parent, Element child) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChild(i) == child) {
                return i;
            }
        }
        return -1;
    }

    /** Each To resolved against the directory (type 1) and the Contacts (type 2), with free/busy. */
    static Element resolveRecipients(Store s, Element request) {
        Element root = Dom.el(Dom.RESOLVE_RECIPIENTS, "ResolveRecipients", Dom.el(Dom.RESOLVE_RECIPIENTS, "Status", "1"));
        Element options = Dom.child(request, "Options");
        int max = Dom.integer(options, "MaxAmbiguousRecipients", 19);
        int certificates = Dom.integer(options, "CertificateRetrieval", 1);
        Element availability = Dom.child(options, "Availability");
        synchronized (s) {
            for (Element to : Dom.children(request, "To")) {
                String wanted = Dom.text(to) == null ? "" : Dom.text(to).trim();
                List<String[]> exact = new ArrayList<String[]>();
                List<String[]> partial = new ArrayList<String[]>();
                for (String[] candidate : candidates(s)) {
                    String name = candidate[1].toLowerCase(Locale.ROOT);
                    String w = wanted.toLowerCase(Locale.ROOT);
                    if (candidate[2].equalsIgnoreCase(wanted) || name.equals(w)) {
                        exact.add(candidate);
                    } else if (!w.isEmpty() && (name.startsWith(w) || name.contains(" " + w) || candidate[2].toLowerCase(Locale.ROOT).startsWith(w))) {
                        partial.add(candidate);
                    }
                }
                List<String[]> found = exact.isEmpty() ? partial : exact;
                String status = found.isEmpty() ? "4" : found.size() == 1 ? "1" : "2";
                // MaxAmbiguousRecipients bounds the suggestions for an ambiguous name; a resolved one always comes
                int shown = found.size() == 1 ? 1 : Math.min(found.size(), max);
                Element response = Dom.el(Dom.RESOLVE_RECIPIENTS, "Response", Dom.el(Dom.RESOLVE_RECIPIENTS, "To", wanted),
                        Dom.el(Dom.RESOLVE_RECIPIENTS, "Status", status),
                        Dom.el(Dom.RESOLVE_RECIPIENTS, "RecipientCount", String.valueOf(shown)));
                for (String[] r : found.subList(0, shown)) {
                    Element recipient = Dom.el(Dom.RESOLVE_RECIPIENTS, "Recipient", Dom.el(Dom.RESOLVE_RECIPIENTS, "Type", r[0]),
                            Dom.el(Dom.RESOLVE_RECIPIENTS, "DisplayName", r[1]), Dom.el(Dom.RESOLVE_RECIPIENTS, "EmailAddress", r[2]));
                    if (availability != null) {
                        Dom.add(recipient, Dom.el(Dom.RESOLVE_RECIPIENTS, "Availability", Dom.el(Dom.RESOLVE_RECIPIENTS, "Status", "1"),
                                Dom.el(Dom.RESOLVE_RECIPIENTS, "MergedFreeBusy", freeBusy(s, r[2],
                                        Store.parseDate(Dom.text(availability, "StartTime")),
                                        Store.parseDate(Dom.text(availability, "EndTime"))))));
                    }
                    if (certificates != 1) {
                        // the directory's S/MIME certificate of the person (base64 DER), if it holds one
                        Map<String, String> person = s.person(r[2]);
                        String certificate = person == null ? null : person.get("Certificate");
                        Element held = certificate == null
                                ? Dom.el(Dom.RESOLVE_RECIPIENTS, "Certificates", Dom.el(Dom.RESOLVE_RECIPIENTS, "Status", "7"),
                                        Dom.el(Dom.RESOLVE_RECIPIENTS, "CertificateCount", "0"))
                                : Dom.el(Dom.RESOLVE_RECIPIENTS, "Certificates", Dom.el(Dom.RESOLVE_RECIPIENTS, "Status", "1"),
                                        Dom.el(Dom.RESOLVE_RECIPIENTS, "CertificateCount", "1"),
                                        Dom.el(Dom.RESOLVE_RECIPIENTS, "RecipientCount", "1"),
                                        Dom.el(Dom.RESOLVE_RECIPIENTS, "Certificate", certificate));
                        Dom.add(recipient, held);
                    }
                    Dom.add(response, recipient);
                }
                Dom.add(root, response);
            }
        }
        return root;
    }

    /** {type, display name, address} of each person of the directory and each contact with an address. */
    private static List<String[]> candidates(Store s) {
        List<String[]> list = new ArrayList<String[]>();
        for (Map<String, String> p : s.directory) {
            list.add(new String[] {"1", p.getOrDefault("DisplayName", ""), p.getOrDefault("EmailAddress", "")});
        }
        for (Store.Folder f : s.folders.values()) {
            for (Store.Item i : f.itemClass().equals("Contacts") ? f.items.values() : new ArrayList<Store.Item>()) {
                String address = Dom.text(i.data, "Email1Address");
                if (address != null) {
                    Matcher m = Pattern.compile("<([^>]+)>").matcher(address);
                    String name = Dom.text(i.data, "FileAs") != null ? Dom.text(i.data, "FileAs") : address;
                    list.add(new String[] {"2", name, m.find() ? m.group(1) : address.replace("\"", "")});
                }
            }
        }
        return list;
    }

    /**
     * One digit per half hour from start to end: the busiest BusyStatus (0 free, 1 tentative,
     * 2 busy, 3 away) of the account's events that the person is in (all of them for the account).
     */
    static String freeBusy(Store s, String address, long start, long end) {
        if (start < 0 || end <= start) {
            return "";
        }
        int slots = (int) ((end - start + 1799999) / 1800000);
        char[] merged = new char[slots];
        java.util.Arrays.fill(merged, '0');
        // Busy times come only from the account's own calendar folders, where another person
        // counts only as organizer or attendee. A real Exchange server reads that person's own
        // calendar, so this stub reports them free outside the account's events.
        for (Store.Folder f : s.folders.values()) {
            if (!f.itemClass().equals("Calendar")) {
                continue;
            }
            for (Store.Item i : f.items.values()) {
                String organizer = Dom.text(i.data, "Organizer_Email");
                boolean in = address.equalsIgnoreCase(s.email) || address.equalsIgnoreCase(organizer);
                for (Element attendee : Dom.children(Dom.child(i.data, "Attendees"), "Attendee")) {
                    in |= address.equalsIgnoreCase(Dom.text(attendee, "Attendee_Email"));
                }
                long from = Store.parseDate(Dom.text(i.data, "StartTime"));
                long to = Store.parseDate(Dom.text(i.data, "EndTime"));
                char busy = (char) ('0' + Math.min(3, Math.max(0, Dom.integer(i.data, "BusyStatus", 2))));
                for (int k = 0; in && from >= 0 && k < slots; k++) {
                    long slot = start + k * 1800000L;
                    if (from < slot + 1800000L && to > slot && busy > merged[k]) {
                        merged[k] = busy;
                    }
                }
            }
        }
        return new String(merged);
    }

    /** 1 when each certificate and the chain are within their dates; 7 for a certificate out of them, 8 for the chain. */
    static Element validateCert(Element request) {
        Element root = Dom.el(Dom.VALIDATE_CERT, "ValidateCert", Dom.el(Dom.VALIDATE_CERT, "Status", "1"));
        String chainStatus = "1";
        for (Element c : Dom.children(Dom.child(request, "CertificateChain"), "Certificate")) {
            String status = check(Dom.text(c));
            chainStatus = status.equals("1") ? chainStatus : status.equals("7") ? "8" : status;
        }
        for (Element c : Dom.children(Dom.child(request, "Certificates"), "Certificate")) {
            String status = check(Dom.text(c));
            Dom.add(root, Dom.el(Dom.VALIDATE_CERT, "Certificate", Dom.el(Dom.VALIDATE_CERT, "Status",
                    status.equals("1") ? chainStatus : status)));
        }
        return root;
    }

    private static String check(String base64) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64.trim())));
            // Only the validity dates are checked. Unlike a real Exchange server, which for
            // ValidateCert also verifies signatures and the chain to a trusted root, this stub
            // returns 1 for any readable certificate within its dates.
            certificate.checkValidity();
            return "1";
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return "7";
        } catch (Exception e) {
            return "17";
        }
    }

    static final String AUTODISCOVER_RESPONSE = "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006";
    static final String MOBILESYNC_RESPONSE = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";

    /** The mobilesync Autodiscover answer for the account's address, pointing at this server; an error for others. */
    static String autodiscover(Store s, String request, String host) {
        Matcher m = Pattern.compile("<(?:\\w+:)?EMailAddress>\\s*([^<\\s]+)\\s*<").matcher(request);
        String address = m.find() ? m.group(1) : "";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"")
                .append(AUTODISCOVER_RESPONSE).append("\"><Response xmlns=\"").append(MOBILESYNC_RESPONSE).append("\">");
        if (address.equalsIgnoreCase(s.email)) {
            xml.append("<Culture>en:us</Culture><User><DisplayName>").append(escape(s.displayName))
                    .append("</DisplayName><EMailAddress>").append(escape(s.email)).append("</EMailAddress></User>")
                    .append("<Action><Settings><Server><Type>MobileSync</Type><Url>http://").append(escape(host))
                    .append("/Microsoft-Server-ActiveSync</Url><Name>http://").append(escape(host))
                    .append("/Microsoft-Server-ActiveSync</Name></Server></Settings></Action>");
        } else {
            xml.append("<Action><Error><Status>1</Status><Message>The email address can't be found.</Message>")
                    .append("<DebugData>No mailbox for ").append(escape(address)).append("</DebugData><ErrorCode>600</ErrorCode></Error></Action>");
        }
        return xml.append("</Response></Autodiscover>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
