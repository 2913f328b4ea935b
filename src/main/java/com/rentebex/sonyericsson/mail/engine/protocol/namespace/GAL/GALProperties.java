/*
 * Turns a parsed GAL Properties node into one object with a public field per known child element.
 * createInstance walks the node's children once and matches each tag against an element class's
 * ELEMENT_TAG. It hands the child to that class's own createInstance, which pulls out the text or,
 * for the picture, its Status and Data children. Fields for tags that do not appear stay null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL;

import org.kxml2.kdom.Element;

public class GALProperties {
    /**
     * Each field is null until a child with the matching tag is parsed, so callers must check for
     * null before use.
     */
    public AliasElement mAlias = null;
    public CompanyElement mCompany = null;
    public DisplayNameElement mDisplayName = null;
    public EmailAddressElement mEmailAddress = null;
    public FirstNameElement mFirstName = null;
    public HomePhoneElement mHomePhone = null;
    public LastNameElement mLastName = null;
    public MobilePhoneElement mMobilePhone = null;
    public OfficeElement mOffice = null;
    public PhoneElement mPhone = null;
    public TitleElement mTitle = null;
    public PictureElement mPicture = null;
    
    /**
     * Private, so instances come only from inside this class, where createInstance fills the
     * fields afterwards.
     */
    private GALProperties() {
        ;
    }
    
    private GALProperties(AliasElement alias, CompanyElement company, DisplayNameElement display_name, EmailAddressElement email_address, FirstNameElement first_name, HomePhoneElement home_phone, 
    LastNameElement last_name, MobilePhoneElement mobile_phone, OfficeElement office, PhoneElement phone, TitleElement title, PictureElement picture) {
        mAlias = alias; 
        mCompany = company; 
        mDisplayName = display_name; 
        mEmailAddress = email_address; 
        mFirstName = first_name; 
        mHomePhone = home_phone; 
        mLastName = last_name; 
        mMobilePhone = mobile_phone; 
        mOffice = office; 
        mPhone = phone;
        mTitle = title;
        mPicture = picture;
    }
    
    /**
     * Every child must be an element node, since each is cast to Element. Tags not listed below
     * are skipped, and a repeated tag replaces the earlier value. For example, children
     * DisplayName and EmailAddress set just mDisplayName and mEmailAddress, leaving the other ten
     * fields null.
     */
    public static GALProperties createInstance(Element properties) {
        GALProperties gal = new GALProperties();
        int child_count = properties.getChildCount();
        for (int i = 0; i < child_count; i ++) {
            Element child = (Element)properties.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals(AliasElement.ELEMENT_TAG)) {
                gal.mAlias = AliasElement.createInstance(child);
            }
            else if (child_tag.equals(CompanyElement.ELEMENT_TAG)) {
                gal.mCompany = CompanyElement.createInstance(child);
            }
            else if (child_tag.equals(DisplayNameElement.ELEMENT_TAG)) {
                gal.mDisplayName = DisplayNameElement.createInstance(child);
            }
            else if (child_tag.equals(EmailAddressElement.ELEMENT_TAG)) {
                gal.mEmailAddress = EmailAddressElement.createInstance(child);
            }
            else if (child_tag.equals(FirstNameElement.ELEMENT_TAG)) {
                gal.mFirstName = FirstNameElement.createInstance(child);
            }
            else if (child_tag.equals(HomePhoneElement.ELEMENT_TAG)) {
                gal.mHomePhone = HomePhoneElement.createInstance(child);
            }
            else if (child_tag.equals(LastNameElement.ELEMENT_TAG)) {
                gal.mLastName = LastNameElement.createInstance(child);
            }
            else if (child_tag.equals(MobilePhoneElement.ELEMENT_TAG)) {
                gal.mMobilePhone = MobilePhoneElement.createInstance(child);
            }
            else if (child_tag.equals(OfficeElement.ELEMENT_TAG)) {
                gal.mOffice = OfficeElement.createInstance(child);
            }
            else if (child_tag.equals(PhoneElement.ELEMENT_TAG)) {
                gal.mPhone = PhoneElement.createInstance(child);
            }
            else if (child_tag.equals(TitleElement.ELEMENT_TAG)) {
                gal.mTitle = TitleElement.createInstance(child);
            }
            else if (child_tag.equals(PictureElement.ELEMENT_TAG)) {
                // The picture is built from the child's own Status and Data children rather than
                // from its text.
                gal.mPicture = PictureElement.createInstance(child);
            }
        }
        return gal;
    }
}
