/*
 * Base for ActiveSync HTTP POST requests. The constructor stores the client, fills the shared
 * headers from the client's fields and the subclass's command, and requires HTTP/1.1. Subclasses
 * supply the entity and override the null-returning getters, then call setURI() to turn the
 * command, user, device and getter values into the query string. mBody keeps a text copy of the
 * body, which toString prints after the request line and headers.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.EAS;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public abstract class EASRequest extends HttpPost {
	protected static final Log log = AndLogFactory.getLog(EASRequest.class);

	/**
	 * Headers are taken from this client once, in the constructor. The query values are read from
	 * it whenever setURI() runs.
	 */
	protected EASClient mClient;
	/**
	 * Subclass constructors set this after super(...) returns, so the null assigned in the base
	 * constructor never overwrites their value.
	 */
	protected String mBody;

	public EASRequest(EASClient client) {

		mClient = client;
		// setHeaders calls the overridable getCommand() before any subclass constructor body runs,
		// so an override must not rely on subclass instance fields. It also dereferences the
		// result, so each concrete request needs a non-null command.
		setHeaders();
		mBody = null;

		// JUnit's Assert throws AssertionFailedError when this HttpPost's protocol version is not
		// HTTP/1.1, so construction fails instead of going on.
		Assert.assertEquals("ActiveSync Protocol works on HTTP/1.1 only...",
				getProtocolVersion(), HttpVersion.HTTP_1_1);
	}

	/**
	 * Reads the getters only here, so subclasses call it after their own fields are set. For a
	 * command described as Sync, user u, device id 7 and type T with no other values, the URI is
	 * the ActiveSync path plus ?Cmd=Sync&User=u&DeviceId=Rentebex7&DeviceType=RentebexT.
	 */
	protected void setURI() throws SetURIException {

		String userId = mClient.mUserId;
		String deviceId = mClient.mDeviceId;
		String deviceType = mClient.mDeviceType;
		EASVersion version = mClient.mProtocolVersion;

		EASCommandBase.EASCommand command = getCommand();
		String attachmentName = getAttachmentName();
		String collectionId = getCollectionId();
		String collectionName = getCollectionName();
		String itemId = getItemId();
		String longId = getLongId();
		String occurrence = getOccurrence();
		String parentId = getParentId();
		Boolean saveInSent = getSaveInSent();

		try {
			List<NameValuePair> parameters;
			parameters = new ArrayList<NameValuePair>();

			parameters.add(new BasicNameValuePair("Cmd", URLEncoder
					.encode(command.description())));
			parameters.add(new BasicNameValuePair("User", URLEncoder
					.encode(userId)));
			parameters.add(new BasicNameValuePair("DeviceId", URLEncoder
					.encode("Rentebex" + deviceId)));
			parameters.add(new BasicNameValuePair("DeviceType", URLEncoder
					.encode("Rentebex" + deviceType)));

			if (attachmentName != null) {
				parameters
						.add(new BasicNameValuePair("AttachmentName", attachmentName));
			}
			// A LongId replaces CollectionId and ItemId: when getLongId() returns a value, neither
			// of those two is sent, even if set.
			if (collectionId != null && longId == null) {
				parameters
						.add(new BasicNameValuePair("CollectionId", collectionId));
			}
			if (collectionName != null) {
				parameters
						.add(new BasicNameValuePair("CollectionName", collectionName));
			}
			if (itemId != null && longId == null) {
				parameters.add(new BasicNameValuePair("ItemId", itemId));
			}
			if (longId != null) {
				parameters.add(new BasicNameValuePair("LongId", longId));
			}
			if (occurrence != null) {
				parameters.add(new BasicNameValuePair("Occurrence", occurrence));
			}
			if (parentId != null) {
				parameters.add(new BasicNameValuePair("ParentId", parentId));
			}
			// SaveInSent is sent as T only for Boolean.TRUE. Both null and false leave it out.
			if (saveInSent != null && saveInSent) {
				parameters.add(new BasicNameValuePair("SaveInSent", "T"));
			}

			// The form entity writes all pairs as a single UTF-8 line joined by &, so reading one
			// line yields the whole query.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(new UrlEncodedFormEntity(parameters,
							"UTF-8").getContent()));

			// Form encoding writes ':' as "%3A". Here it is turned back to ':', so item "5:12" is
			// sent as "5:12". "%25" is turned back to '%' only before two hex digits, so an escape
			// already in a value is sent as it is, and a lone '%' stays "%25".
			setURI(URI.create(EAS.ACTIVESYNC_PATH + "?"
					+ in.readLine().replace("%3A", ":").replaceAll("%25(?=[0-9A-Fa-f]{2})", "%")));

		} catch (IOException e) {
			// I/O failures and an OutOfMemoryError are both wrapped in SetURIException before
			// setURI(URI) is reached, so the previous URI stays in place.
			throw new SetURIException(e);
		}
		catch (OutOfMemoryError e) {
			throw new SetURIException(e);
		}

	}

	/**
	 * addHeader appends a header, while setHeader replaces one of the same name. This is why
	 * subclasses can later replace Connection or Content-Type.
	 */
	private void setHeaders() {

		EASVersion version = mClient.mProtocolVersion;
		Locale locale = mClient.mLocale;

		// Set language related headers: Accept-Language
		if ((version.compareTo(EASVersion.EAS_12_1) != 0) && locale != null) {
			addHeader("Accept-Language", locale.toString().replace('_', '-'));
		}

		// Set User-Agent header
		setHeader("User-Agent", mClient.mUserAgent);

		// Set AcceptMultiPart header
		String AcceptMultiPart = mClient.mAcceptMultiPart;
		if (AcceptMultiPart != null) {
			addHeader("MS-ASAcceptMultiPart", AcceptMultiPart);
		}

		// Set protocol version header
		String cmdName = getCommand().description();
		// No MS-ASProtocolVersion header is added when the command description is null or empty.
		if (cmdName != null && cmdName.length() > 0) {

			if ("Provision".equals(cmdName)
					&& version.compareTo(EASVersion.EAS_14_1) >= 0) {
				// Provision is always sent as 14.0 on 14.1 and later
				addHeader("MS-ASProtocolVersion", "14.0");
			} else {

				addHeader("MS-ASProtocolVersion", version.toString());

			}
		}

		// Set PolicyKey header
		String policyKey = mClient.mPolicyKey;
		if (policyKey != null) {
			addHeader("X-MS-PolicyKey", policyKey);
		}

		setHeader("Host", mClient.mHostUrl);

		if (mClient.mUserCredentials != null) {
			// The stored credentials are appended after Basic as they are, with no encoding done
			// here.
			setHeader("Authorization", "Basic " + mClient.mUserCredentials);
		}

		setHeader("Connection", "Keep-Alive");
	}

	/**
	 * The hooks below return null by default, and a subclass overrides those it needs. A null
	 * command would fail in setHeaders, while a null query getter simply leaves that parameter out
	 * of setURI().
	 */
	public EASCommandBase.EASCommand getCommand() {
		return null;
	}

	protected String getAttachmentName() {
		return null;
	}

	protected String getSignName() {
		return null;
	}

	protected String getCollectionId() {
		return null;
	}

	protected String getCollectionName() {
		return null;
	}

	protected String getItemId() {
		return null;
	}

	protected String getLongId() {
		return null;
	}

	protected String getOccurrence() {
		return null;
	}

	protected String getParentId() {
		return null;
	}

	protected Boolean getSaveInSent() {
		return null;
	}

	private short getLocaleId(Locale locale) {
		return 1033;
	}

	private static HashMap<Locale, Short> sLocaleIDs = new HashMap<Locale, Short>();

	static {
		sLocaleIDs.put(Locale.CHINESE, (short) 2052);
		sLocaleIDs.put(Locale.ENGLISH, (short) 1033);
		sLocaleIDs.put(Locale.FRENCH, (short) 1036);
		sLocaleIDs.put(Locale.GERMAN, (short) 1031);
		sLocaleIDs.put(Locale.ITALIAN, (short) 1040);
		sLocaleIDs.put(Locale.JAPANESE, (short) 1041);
		sLocaleIDs.put(Locale.KOREAN, (short) 1042);
		sLocaleIDs.put(new Locale("nl"), (short) 1043);
		sLocaleIDs.put(new Locale("pl"), (short) 1045);
		sLocaleIDs.put(new Locale("cs"), (short) 1029);
		sLocaleIDs.put(new Locale("es"), (short) 3082);
		sLocaleIDs.put(new Locale("ru"), (short) 1049);
		sLocaleIDs.put(new Locale("cs", "CZ"), (short) 1029);
		sLocaleIDs.put(new Locale("de", "AT"), (short) 3079);
		sLocaleIDs.put(new Locale("de", "CH"), (short) 2055);
		sLocaleIDs.put(new Locale("de", "DE"), (short) 1031);
		sLocaleIDs.put(new Locale("de", "LI"), (short) 5127);
		sLocaleIDs.put(new Locale("en", "AU"), (short) 3081);
		sLocaleIDs.put(new Locale("en", "CA"), (short) 4105);
		sLocaleIDs.put(new Locale("en", "GB"), (short) 2057);
		sLocaleIDs.put(new Locale("en", "NZ"), (short) 5129);
		sLocaleIDs.put(new Locale("en", "SG"), (short) 18441);
		sLocaleIDs.put(new Locale("en", "US"), (short) 1033);
		sLocaleIDs.put(new Locale("es", "ES"), (short) 3082);
		sLocaleIDs.put(new Locale("fr", "BE"), (short) 2060);
		sLocaleIDs.put(new Locale("fr", "CA"), (short) 3084);
		sLocaleIDs.put(new Locale("fr", "CH"), (short) 4108);
		sLocaleIDs.put(new Locale("fr", "FR"), (short) 1036);
		sLocaleIDs.put(new Locale("it", "CH"), (short) 2064);
		sLocaleIDs.put(new Locale("it", "IT"), (short) 1040);
		sLocaleIDs.put(new Locale("ja", "JP"), (short) 1041);
		sLocaleIDs.put(new Locale("ko", "KR"), (short) 1042);
		sLocaleIDs.put(new Locale("nl", "BE"), (short) 2067);
		sLocaleIDs.put(new Locale("nl", "NL"), (short) 1043);
		sLocaleIDs.put(new Locale("pl", "PL"), (short) 1045);
		sLocaleIDs.put(new Locale("ru", "RU"), (short) 1049);
		sLocaleIDs.put(new Locale("zh", "CN"), (short) 2052);
		sLocaleIDs.put(new Locale("zh", "TW"), (short) 1028);
	}

	public String getRequestBody() {
		return mBody;
	}

	/**
	 * Because getRequestBody is overridden, building this text can read a file or re-serialize a
	 * document in subclasses. The body follows a blank line only when it is not null.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getRequestLine());
		sb.append("\r\n");
		Header[] header = getAllHeaders();
		for (Header element : header) {
			sb.append(element);
			sb.append("\r\n");
		}
		String body = getRequestBody();
		if (body != null) {
			sb.append("\r\n");
			sb.append(body);
		}
		return sb.toString();
	}
}
