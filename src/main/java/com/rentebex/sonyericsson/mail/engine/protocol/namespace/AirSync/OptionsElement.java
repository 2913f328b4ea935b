/*
 * Builds the AirSync Options container that carries per-collection sync settings such as filter
 * type, truncation, conflict handling, MIME options, body preferences, class, max items and rights
 * management support. Each factory turns raw Integer, String or Boolean values into child elements
 * through those elements' own factories, leaves the options it does not set as null, and hands all
 * ten to one private constructor. The MIME factories instead fix MIME support to all messages and,
 * where asked, translate a body truncation code into a MIMETruncation constant.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.RightsManagementSupportElement;

public final class OptionsElement extends ContainerElement implements TargetNamespace {
	/**
	 * Stores each option in its public field and registers it with addChild in the order listed;
	 * options a factory does not set arrive as null.
	 */
	private  OptionsElement(FilterTypeElement filterType, TruncationElement truncation,
			ConflictElement conflict, MIMETruncationElement mimeTruncation, 
			MIMESupportElement mimeSupport, BodyPreferenceElement[] bodyPreference, 
			ClassElement klass, BodyPartPreferenceElement bodyPartPreference, 
			MaxItemsElement maxItems, RightsManagementSupportElement rmSupport) {
		mFilterType = filterType;
		addChild(mFilterType);
		mTruncation = truncation;
		addChild(mTruncation);
		mConflict = conflict;
		addChild(mConflict);
		mMIMETruncation = mimeTruncation;
		addChild(mMIMETruncation);
		mMIMESupport = mimeSupport;
		addChild(mMIMESupport);
		mBodyPreference = bodyPreference;
		addChild(mBodyPreference);
		mClass = klass;
		addChild(mClass);
		mBodyPartPreference = bodyPartPreference;
		addChild(mBodyPartPreference);
		mMaxItems = maxItems;
		addChild(mMaxItems);
		mRMSupport = rmSupport;
		addChild(mRMSupport);
	}

	/**
	 * Sets the five integer-coded options plus body preferences; an out-of-range MIMETruncation
	 * code such as 12 becomes null, the same as omitting it.
	 */
	public static OptionsElement createInstance(Integer filterTypeValue, 
			Integer truncationValue, Integer conflictValue, 
			Integer mimeTruncationValue, Integer mimeSupportValue,
			BodyPreferenceElement[] bodyPreference) {
		FilterTypeElement filterType = FilterTypeElement.createInstance(filterTypeValue);
		TruncationElement truncation = TruncationElement.createInstance(truncationValue);
		ConflictElement conflict = ConflictElement.createInstance(conflictValue);
		MIMETruncationElement mimeTruncation = 
			MIMETruncationElement.createInstance(mimeTruncationValue);
		MIMESupportElement mimeSupport = MIMESupportElement.createInstance(
				mimeSupportValue);
		return new OptionsElement(filterType, truncation, conflict, mimeTruncation, 
				mimeSupport, bodyPreference, null, null, null, null);
	}
	
	/**
	 * Sets only filter type, truncation and body preferences; conflict and both MIME options are
	 * left out.
	 */
	public static OptionsElement createInstance(Integer filterTypeValue, 
			Integer truncationValue, BodyPreferenceElement[] bodyPreference) {
		FilterTypeElement filterType = FilterTypeElement.createInstance(filterTypeValue);
		TruncationElement truncation = TruncationElement.createInstance(truncationValue);
		ConflictElement conflict = null;
		MIMETruncationElement mimeTruncation = null;
		MIMESupportElement mimeSupport = null;

		return new OptionsElement(filterType, truncation, conflict, mimeTruncation, 
				mimeSupport, bodyPreference, null, null, null, null);
	}
	
	/**
	 * Sets only truncation and body preferences, with no filter type.
	 */
	public static OptionsElement createInstance(Integer truncationValue,
			BodyPreferenceElement[] bodyPreference) {
		TruncationElement truncation = TruncationElement.createInstance(truncationValue);
		return new OptionsElement(null, truncation, null, null, null, 
				bodyPreference, null, null, null, null);
	}
	
	/**
	 * The widest factory: sets everything except the plain Truncation element, taking class and
	 * max items as text and rights management support as a Boolean.
	 */
	public static OptionsElement createInstance(Integer filterTypeValue, 
			Integer conflictValue, Integer mimeTruncationValue,
			Integer mimeSupportValue, String klassValue, String maxItemsValue, 
			BodyPreferenceElement[] bodyPreference,
			BodyPartPreferenceElement bodyPartPreference, Boolean rmSupportValue) {
		FilterTypeElement filterType = FilterTypeElement.createInstance(filterTypeValue);
		ConflictElement conflict = ConflictElement.createInstance(conflictValue);
		MIMETruncationElement mimeTruncation = MIMETruncationElement.createInstance(
				mimeTruncationValue);
		MIMESupportElement mimeSupport = MIMESupportElement.createInstance(mimeSupportValue);
		ClassElement klass = ClassElement.createInstance(klassValue);
		MaxItemsElement maxItems = MaxItemsElement.createInstance(maxItemsValue);
		RightsManagementSupportElement rmSupport = 
			RightsManagementSupportElement.createInstance(rmSupportValue);
		
		return new OptionsElement(filterType, null, conflict, 
				mimeTruncation, mimeSupport, bodyPreference, 
				klass, bodyPartPreference, maxItems, rmSupport);
	}
	
	/**
	 * Delegates to the widest factory with only filter type and class set.
	 */
	public static OptionsElement createInstance(String klassValue, Integer filterTypeValue) {
		return OptionsElement.createInstance(filterTypeValue, null, null, null, klassValue, 
				null, null, null, null);
	}
	
	/**
	 * Sets only MaxItems, which MaxItemsElement writes only for EAS 14.0 and later; text that
	 * fails to parse leaves it null.
	 */
	public static OptionsElement createInstance(String maxItemsValue) {
		return OptionsElement.createInstance(null, null, null, null, null, 
				maxItemsValue, null, null, null);
	}
	
	/**
	 * Public read-only references to the children passed to the constructor; any of them may be
	 * null.
	 */
	public final FilterTypeElement mFilterType;
	public final TruncationElement mTruncation;
	public final ConflictElement mConflict;
	public final MIMETruncationElement mMIMETruncation;
	public final MIMESupportElement mMIMESupport;
	public final BodyPreferenceElement[] mBodyPreference;
	public final ClassElement mClass;
	public final BodyPartPreferenceElement mBodyPartPreference;
	public final MaxItemsElement mMaxItems;
	public final RightsManagementSupportElement mRMSupport;
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	

	/**
	 * Asks for whole MIME messages for all items: MIMETruncation NONE with MIMESupport for all
	 * messages, and no other option set.
	 */
	public static OptionsElement createMimeInstance() {
		return new OptionsElement(null, null, null, 
				MIMETruncationElement.NONE, 
				MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, null, null, null, 
				null, null);
	}
	
	/**
	 * Fills MIMETruncation from a body truncation code via the conversion below and always asks
	 * for MIME data for all messages; the plain Truncation element stays null.
	 */
	public static OptionsElement createMimeInstance(Integer filterTypeValue, 
			Integer truncationValue, Integer conflictValue, 
			BodyPreferenceElement[] bodyPreference) {
		FilterTypeElement filterType = FilterTypeElement.createInstance(filterTypeValue);
		ConflictElement conflict = ConflictElement.createInstance(conflictValue);
		MIMETruncationElement mimeTruncation = convertBodyTruncationToMimeTruncation(
				truncationValue);
		return new OptionsElement(filterType, null, conflict, mimeTruncation, 
				MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, null, 
				null, null, null, null);
	}
	
	/**
	 * Maps a body truncation code to a MIMETruncation constant. For example 6 gives OVER_20480
	 * (MIME code 5), and 1, 2 and 3 all give OVER_4096; 0 and 9 give ALL, and any other value,
	 * negative ones included, falls back to OVER_10240.
	 */
	private static MIMETruncationElement convertBodyTruncationToMimeTruncation(int value) {
		MIMETruncationElement element = null;
		switch(value) {
		case 0:
			element = MIMETruncationElement.ALL;
			break;
		case 1:
		case 2:
		case 3:
			element = MIMETruncationElement.OVER_4096;
			break;
		case 4:
			element = MIMETruncationElement.OVER_5120;
			break;			
		case 5:
			element = MIMETruncationElement.OVER_10240;
			break;
		case 6:
			element = MIMETruncationElement.OVER_20480;
			break;
		case 7:
			element = MIMETruncationElement.OVER_51200;
			break;
		case 8:
			element = MIMETruncationElement.OVER_102400;
			break;
		case 9:
			element = MIMETruncationElement.ALL;
			break;
		default:
			element = MIMETruncationElement.OVER_10240;
		}
		
		return element;
	}
	
	public static final String ELEMENT_TAG = "Options";
}
