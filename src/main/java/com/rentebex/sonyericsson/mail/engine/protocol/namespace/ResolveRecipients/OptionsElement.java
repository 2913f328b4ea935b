/*
 * Builds the Options container of a ResolveRecipients request. It holds a certificate retrieval
 * choice and limits on certificates and ambiguous recipients, plus optional Availability and
 * Picture settings. Both constructors end in the five-argument one, which stores each part in a
 * public final field and registers it as a container child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class OptionsElement extends ContainerElement 
									     implements TargetNamespace {
	public static final String ELEMENT_TAG = "Options";
	public final CertificateRetrievalElement mCertificateRetrieval;
	public final MaxCertificatesElement mMaxCertificates;
	public final MaxAmbiguousRecipientsElement mMaxAmbiguousRecipients;
	public final AvailabilityElement mAvailability;
	public final PictureElement mPicture;
	/**
	 * Shorthand that delegates with null Availability and Picture, so only the retrieval choice
	 * and the two limits are supplied.
	 */
	public  OptionsElement(CertificateRetrievalElement certificate_retrieval, 
					MaxCertificatesElement max_certificates,
				   	MaxAmbiguousRecipientsElement max_ambiguous_recipients) {
		this(certificate_retrieval, max_certificates, max_ambiguous_recipients, null, null);
	}
	public  OptionsElement(CertificateRetrievalElement certificate_retrieval, 
								MaxCertificatesElement max_certificates,
							   	MaxAmbiguousRecipientsElement max_ambiguous_recipients, 
							   	AvailabilityElement availability, PictureElement picture) {
		// No argument is checked. Whatever is passed, null included, is stored and handed to
		// addChild, so how nulls are handled rests with ContainerElement.
		mCertificateRetrieval = certificate_retrieval;
		addChild(certificate_retrieval);
		mMaxCertificates = max_certificates;
		addChild(max_certificates);
		mMaxAmbiguousRecipients = max_ambiguous_recipients;
		addChild(max_ambiguous_recipients);
		mAvailability = availability;
		addChild(availability);
		mPicture = picture;
		addChild(picture);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
