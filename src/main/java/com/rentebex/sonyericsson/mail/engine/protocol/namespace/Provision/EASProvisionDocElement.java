/*
 * Builds a policy document from a parsed kXML element. Each child is dispatched on its tag name to
 * the Element factory of the matching policy class, and the result is stored in a public field.
 * After the scan, every field is passed to addChild in a fixed order, so the container's children
 * follow field order rather than the order the server sent. Code that reads the policies uses the
 * fields directly; in this file they are set only by createInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The policy document of an MS-EAS-Provisioning-WBXML policy. Each policy the server sets is a
 * field; policies it leaves out stay null.
 */
public final class EASProvisionDocElement extends ContainerElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "EASProvisionDoc";
   /**
    * A field stays null when its tag never appears, or when its factory returns null, e.g.
    * AllowSimpleDevicePassword with non-numeric text.
    */
   public DevicePasswordEnabledElement mDevicePasswordEnabled;
   public AlphanumericDevicePasswordRequiredElement mAlphanumericDevicePasswordRequired;
   public DeviceEncryptionEnabledElement mDeviceEncryptionEnabled;
   public RequireStorageCardEncryptionElement mRequireStorageCardEncryption;
   public PasswordRecoveryEnabledElement mPasswordRecoveryEnabled;
   public AttachmentsEnabledElement mAttachmentsEnabled;
   public MinDevicePasswordLengthElement mMinDevicePasswordLength;
   public MaxInactivityTimeDeviceLockElement mMaxInactivityTimeDeviceLock;
   public MaxDevicePasswordFailedAttemptsElement mMaxDevicePasswordFailedAttempts;
   public MaxAttachmentSizeElement mMaxAttachmentSize;
   public AllowSimpleDevicePasswordElement mAllowSimpleDevicePassword;
   public DevicePasswordExpirationElement mDevicePasswordExpiration;
   public DevicePasswordHistoryElement mDevicePasswordHistory;
   public AllowCameraElement mAllowCamera;
   public RequireDeviceEncryptionElement mRequireDeviceEncryption;
   public MinDevicePasswordComplexCharactersElement mMinDevicePasswordComplexCharacters;
   public AllowWiFiElement mAllowWiFi;
   public RequireManualSyncWhenRoamingElement mRequireManualSyncWhenRoaming;
   public MaxCalendarAgeFilterElement mMaxCalendarAgeFilter;
   public AllowHTMLEmailElement mAllowHTMLEmail;
   public MaxEmailAgeFilterElement mMaxEmailAgeFilter;
   public MaxEmailBodyTruncationSizeElement mMaxEmailBodyTruncationSize;
   public MaxEmailHTMLBodyTruncationSizeElement mMaxEmailHTMLBodyTruncationSize;
   public RequireSignedSMIMEMessagesElement mRequireSignedSMIMEMessages;
   public RequireEncryptedSMIMEMessagesElement mRequireEncryptedSMIMEMessages;
   public RequireSignedSMIMEAlgorithmElement mRequireSignedSMIMEAlgorithm;
   public RequireEncryptionSMIMEAlgorithmElement mRequireEncryptionSMIMEAlgorithm;
   public UnapprovedInROMApplicationListElement mUnapprovedInROMApplicationList;
   public ApprovedApplicationListElement mApprovedApplicationList;

   /**
    * Private, so a document exists only after createInstance has filled the fields and added the
    * children.
    */
   private EASProvisionDocElement() {
   }

   /**
    * Children are matched by tag name; unknown ones are skipped and a repeated one keeps the last.
    */
   public static EASProvisionDocElement createInstance(Element e) {
      EASProvisionDocElement doc = new EASProvisionDocElement();
      // The child count is read once; the loop only reads the children of e and never changes
      // them.
      for (int i = 0, n = e.getChildCount(); i < n; ++i) {
         // Every child of e must be an Element for this cast.
         Element child = (Element) e.getChild(i);
         String name = child.getName();
         // At most one branch runs per child, and a tag that matches no branch falls through with
         // nothing stored. A repeated tag overwrites the earlier value. If the later one parses to
         // null, the earlier value is lost, e.g. AllowSimpleDevicePassword "1" then "x" leaves the
         // field null.
         if (name.equals(DevicePasswordEnabledElement.ELEMENT_TAG)) doc.mDevicePasswordEnabled = DevicePasswordEnabledElement.createInstance(child);
         else if (name.equals(AlphanumericDevicePasswordRequiredElement.ELEMENT_TAG)) doc.mAlphanumericDevicePasswordRequired = AlphanumericDevicePasswordRequiredElement.createInstance(child);
         else if (name.equals(DeviceEncryptionEnabledElement.ELEMENT_TAG)) doc.mDeviceEncryptionEnabled = DeviceEncryptionEnabledElement.createInstance(child);
         else if (name.equals(RequireStorageCardEncryptionElement.ELEMENT_TAG)) doc.mRequireStorageCardEncryption = RequireStorageCardEncryptionElement.createInstance(child);
         else if (name.equals(PasswordRecoveryEnabledElement.ELEMENT_TAG)) doc.mPasswordRecoveryEnabled = PasswordRecoveryEnabledElement.createInstance(child);
         else if (name.equals(AttachmentsEnabledElement.ELEMENT_TAG)) doc.mAttachmentsEnabled = AttachmentsEnabledElement.createInstance(child);
         else if (name.equals(MinDevicePasswordLengthElement.ELEMENT_TAG)) doc.mMinDevicePasswordLength = MinDevicePasswordLengthElement.createInstance(child);
         else if (name.equals(MaxInactivityTimeDeviceLockElement.ELEMENT_TAG)) doc.mMaxInactivityTimeDeviceLock = MaxInactivityTimeDeviceLockElement.createInstance(child);
         else if (name.equals(MaxDevicePasswordFailedAttemptsElement.ELEMENT_TAG)) doc.mMaxDevicePasswordFailedAttempts = MaxDevicePasswordFailedAttemptsElement.createInstance(child);
         else if (name.equals(MaxAttachmentSizeElement.ELEMENT_TAG)) doc.mMaxAttachmentSize = MaxAttachmentSizeElement.createInstance(child);
         else if (name.equals(AllowSimpleDevicePasswordElement.ELEMENT_TAG)) doc.mAllowSimpleDevicePassword = AllowSimpleDevicePasswordElement.createInstance(child);
         else if (name.equals(DevicePasswordExpirationElement.ELEMENT_TAG)) doc.mDevicePasswordExpiration = DevicePasswordExpirationElement.createInstance(child);
         else if (name.equals(DevicePasswordHistoryElement.ELEMENT_TAG)) doc.mDevicePasswordHistory = DevicePasswordHistoryElement.createInstance(child);
         else if (name.equals(AllowCameraElement.ELEMENT_TAG)) doc.mAllowCamera = AllowCameraElement.createInstance(child);
         else if (name.equals(RequireDeviceEncryptionElement.ELEMENT_TAG)) doc.mRequireDeviceEncryption = RequireDeviceEncryptionElement.createInstance(child);
         else if (name.equals(MinDevicePasswordComplexCharactersElement.ELEMENT_TAG)) doc.mMinDevicePasswordComplexCharacters = MinDevicePasswordComplexCharactersElement.createInstance(child);
         else if (name.equals(AllowWiFiElement.ELEMENT_TAG)) doc.mAllowWiFi = AllowWiFiElement.createInstance(child);
         else if (name.equals(RequireManualSyncWhenRoamingElement.ELEMENT_TAG)) doc.mRequireManualSyncWhenRoaming = RequireManualSyncWhenRoamingElement.createInstance(child);
         else if (name.equals(MaxCalendarAgeFilterElement.ELEMENT_TAG)) doc.mMaxCalendarAgeFilter = MaxCalendarAgeFilterElement.createInstance(child);
         else if (name.equals(AllowHTMLEmailElement.ELEMENT_TAG)) doc.mAllowHTMLEmail = AllowHTMLEmailElement.createInstance(child);
         else if (name.equals(MaxEmailAgeFilterElement.ELEMENT_TAG)) doc.mMaxEmailAgeFilter = MaxEmailAgeFilterElement.createInstance(child);
         else if (name.equals(MaxEmailBodyTruncationSizeElement.ELEMENT_TAG)) doc.mMaxEmailBodyTruncationSize = MaxEmailBodyTruncationSizeElement.createInstance(child);
         else if (name.equals(MaxEmailHTMLBodyTruncationSizeElement.ELEMENT_TAG)) doc.mMaxEmailHTMLBodyTruncationSize = MaxEmailHTMLBodyTruncationSizeElement.createInstance(child);
         else if (name.equals(RequireSignedSMIMEMessagesElement.ELEMENT_TAG)) doc.mRequireSignedSMIMEMessages = RequireSignedSMIMEMessagesElement.createInstance(child);
         else if (name.equals(RequireEncryptedSMIMEMessagesElement.ELEMENT_TAG)) doc.mRequireEncryptedSMIMEMessages = RequireEncryptedSMIMEMessagesElement.createInstance(child);
         else if (name.equals(RequireSignedSMIMEAlgorithmElement.ELEMENT_TAG)) doc.mRequireSignedSMIMEAlgorithm = RequireSignedSMIMEAlgorithmElement.createInstance(child);
         else if (name.equals(RequireEncryptionSMIMEAlgorithmElement.ELEMENT_TAG)) doc.mRequireEncryptionSMIMEAlgorithm = RequireEncryptionSMIMEAlgorithmElement.createInstance(child);
         else if (name.equals(UnapprovedInROMApplicationListElement.ELEMENT_TAG)) doc.mUnapprovedInROMApplicationList = UnapprovedInROMApplicationListElement.createInstance(child);
         else if (name.equals(ApprovedApplicationListElement.ELEMENT_TAG)) doc.mApprovedApplicationList = ApprovedApplicationListElement.createInstance(child);
      }
      // Children are added only after the scan, so each policy goes in once with its final value;
      // adding inside the loop would add every repeat of a tag. The order is field declaration
      // order, not input order.
      doc.addChild(doc.mDevicePasswordEnabled);
      doc.addChild(doc.mAlphanumericDevicePasswordRequired);
      doc.addChild(doc.mDeviceEncryptionEnabled);
      doc.addChild(doc.mRequireStorageCardEncryption);
      doc.addChild(doc.mPasswordRecoveryEnabled);
      doc.addChild(doc.mAttachmentsEnabled);
      doc.addChild(doc.mMinDevicePasswordLength);
      doc.addChild(doc.mMaxInactivityTimeDeviceLock);
      doc.addChild(doc.mMaxDevicePasswordFailedAttempts);
      doc.addChild(doc.mMaxAttachmentSize);
      doc.addChild(doc.mAllowSimpleDevicePassword);
      doc.addChild(doc.mDevicePasswordExpiration);
      doc.addChild(doc.mDevicePasswordHistory);
      doc.addChild(doc.mAllowCamera);
      doc.addChild(doc.mRequireDeviceEncryption);
      doc.addChild(doc.mMinDevicePasswordComplexCharacters);
      doc.addChild(doc.mAllowWiFi);
      doc.addChild(doc.mRequireManualSyncWhenRoaming);
      doc.addChild(doc.mMaxCalendarAgeFilter);
      doc.addChild(doc.mAllowHTMLEmail);
      doc.addChild(doc.mMaxEmailAgeFilter);
      doc.addChild(doc.mMaxEmailBodyTruncationSize);
      doc.addChild(doc.mMaxEmailHTMLBodyTruncationSize);
      doc.addChild(doc.mRequireSignedSMIMEMessages);
      doc.addChild(doc.mRequireEncryptedSMIMEMessages);
      doc.addChild(doc.mRequireSignedSMIMEAlgorithm);
      doc.addChild(doc.mRequireEncryptionSMIMEAlgorithm);
      doc.addChild(doc.mUnapprovedInROMApplicationList);
      doc.addChild(doc.mApprovedApplicationList);
      return doc;
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
