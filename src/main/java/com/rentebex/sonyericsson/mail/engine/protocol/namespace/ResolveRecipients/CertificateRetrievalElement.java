/*
 * Integer option choosing which kind of certificate data to request, with shared named instances
 * for the values 1, 2 and 3.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class CertificateRetrievalElement extends IntegerElement
								 		  implements TargetNamespace {
	public static final String ELEMENT_TAG = "CertificateRetrieval";
	/**
	 * These constants are single shared instances. The public constructor still accepts any int
	 * without a range check.
	 */
	public static final CertificateRetrievalElement NO_CERTIFICATE = new CertificateRetrievalElement(1);
	public static final CertificateRetrievalElement X509_CERTIFICATE = new CertificateRetrievalElement(2);
	public static final CertificateRetrievalElement CERTIFICATE = new CertificateRetrievalElement(3);
	public CertificateRetrievalElement(int certificate_retrieval) {
		super(certificate_retrieval);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
