package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * FileReference - Specifies a URI that represents an attachment.
 * EAS_12_0 (12.0)
 */
public final class FileReferenceElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "FileReference";

	private FileReferenceElement(String fileReference) {
		super(fileReference);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param fileReference - an identifier that specifies the attachment
	 * 							to retrieve when performing an item operation.
	 * @return a new created element.
	 */
	public static FileReferenceElement createInstance(String fileReference) {

		// A null value gives no element, so an optional reference can be passed straight through.
		// An empty string still produces an element.
		return fileReference != null ? new FileReferenceElement(fileReference) : null;
	}

	public static FileReferenceElement createInstance(Element root) {
		// The first child must be text, because it is cast to String. An empty tag yields an
		// element holding "", not null, unlike the numeric siblings.
		String fileReference = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(fileReference);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// Below EAS 12.0 nothing is appended and the buffer comes back unchanged, so the reference
		// is left out of older requests.
		if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
			return super.makeupRequestXML(sb, namespace, namespaceBuf, version, request);
		}
		return sb;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
