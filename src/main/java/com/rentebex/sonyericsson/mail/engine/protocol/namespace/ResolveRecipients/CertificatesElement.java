/*
 * Rebuilds the Certificates container of a ResolveRecipients response from a kDOM element. The
 * parser walks the children once and keeps the last Status, CertificateCount and RecipientCount it
 * sees. It also collects every MiniCertificate and Certificate in document order. The private
 * constructor then stores all of these in public fields and registers each as a container child,
 * so the fields and the children refer to the same objects.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CertificatesElement extends ContainerElement 
									  implements TargetNamespace {
	public static final String ELEMENT_TAG = "Certificates";
	public final StatusElement mStatus;
	public final CertificateCountElement mCertificateCount;
	public final RecipientCountElement mRecipientCount;
	/**
	 * Never null after parsing: with no matching children, these arrays are simply empty.
	 */
	public final MiniCertificateElement[] mMiniCertificate;
	public final CertificateElement[] mCertificate;
	
	static CertificatesElement createInstance(Element element) {
		StatusElement status = null;
		CertificateCountElement certificate_count = null;
		RecipientCountElement recipient_count = null;
		Vector<MiniCertificateElement> mini_certificates = new Vector<MiniCertificateElement>();
		Vector<CertificateElement> certificates = new Vector<CertificateElement>();
		
		// Each child is cast to Element without a check, so the element must hold only element
		// children. Tags other than the five handled here are ignored.
		int j = element.getChildCount();
		for(int i=0; i<j; ++i) {
			Element child = (Element)element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals(CertificateCountElement.ELEMENT_TAG)) {
				certificate_count = CertificateCountElement.createInstance(child);
			} else if (child_tag.equals("RecipientCount")) {
				recipient_count = RecipientCountElement.createInstance(child);
			} else if (child_tag.equals(MiniCertificateElement.ELEMENT_TAG)) {
				// Repeated entries accumulate rather than overwrite. For example, two
				// MiniCertificate children give a two-entry array in the order they appeared.
				mini_certificates.add(MiniCertificateElement.createInstance(child));
			} else if (child_tag.equals(CertificateElement.ELEMENT_TAG)) {
				certificates.add(CertificateElement.createInstance(child));
			}
		}
		// toArray with a zero-length array allocates a result of exactly the collected size, so
		// each array length equals the number of matching children.
		return new CertificatesElement(status, certificate_count, recipient_count, 
								mini_certificates.toArray(new MiniCertificateElement[0]), 
								certificates.toArray(new CertificateElement[0]));
	}
	
	private CertificatesElement(StatusElement status, CertificateCountElement certificate_count, RecipientCountElement recipient_count, 
							    MiniCertificateElement[] mini_certificates, CertificateElement[] certificates) {
		mStatus = status;
		addChild(status);
		mCertificateCount = certificate_count;
		addChild(certificate_count);
		mRecipientCount = recipient_count;
		addChild(recipient_count);
		mMiniCertificate = mini_certificates;
		addChild(mini_certificates);
		mCertificate = certificates;
		addChild(certificates);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
