package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentValues;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;

/**
 * Builds ContentValues rows for calendar and contact items from AirSync application data. Both
 * builders follow one rule: a non-null itemId adds folder_id and item_id, and a null itemId starts
 * the listed fields at null so that a field missing from the data is cleared. Any field present in
 * the data overwrites these defaults.
 */
public final class SyncItemsJob {

    /**
     * **************************************************************************** Static methods
     * ***************************************************************************
     */

    /**
     * Create a calendar item ContentValues object
     * 
     * @param folderId the folder id
     * @param itemId the Item id
     * @param applicationData AirSync applicationData
     * @return ContentValues values
     */
    static ContentValues createCalendarContentValues(String folderId, String itemId,
            ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        // Clear sync_dirty flag
        values.put("sync_dirty", 0);
        // bChangedNormal tracks fields of the event itself and bChangedSpecial tracks attendees.
        // Together they decide at the end which null defaults are dropped again.
        boolean bChangedNormal = false;
        boolean bChangedSpecial = false;
        boolean bIsAlldayEvent = false;
        // These null defaults are only put when itemId is null. Later fields from the data
        // overwrite them, and the checks at the end remove some of them again.
        if (itemId != null) {
            values.put("folder_id", folderId);
            values.put("item_id", itemId);
        } else {
            values.putNull("description");
            values.putNull("title");
            values.putNull("eventLocation");
            // categories default value is null
            values.putNull("categories");
        }
        if (applicationData != null) {
            if (applicationData.mCalendar != null) {
                ApplicationDataElement.CalendarProperties calendar = applicationData.mCalendar;
                // Only the value 1 marks an all-day event. The raw value is stored either way, and
                // bIsAlldayEvent is used later only to pick a time zone.
                if (calendar.mAllDayEvent != null) {
                    if (calendar.mAllDayEvent.intValue() == 1) {
                        bIsAlldayEvent = true;
                    } else {
                        bIsAlldayEvent = false;
                    }
                    values.put("allday", Integer.valueOf(calendar.mAllDayEvent.intValue()));
                    bChangedNormal = true;
                }
                // The count is the array length. Attendees set only bChangedSpecial, so an
                // attendee-only update keeps the stored text fields. Missing attendees leave
                // attendees_count untouched.
                if (calendar.mAttendees != null && calendar.mAttendees.mAttendee != null) {
                    values.put("attendees_count", calendar.mAttendees.mAttendee.length);
                    bChangedSpecial = true;
                }
                if (calendar.mBody != null) {
                    values.put("description", calendar.mBody.value());
                    bChangedNormal = true;
                }
                // body_truncated is always written when calendar data is present, as 0 when
                // absent. The top-level Body below may overwrite it.
                if (calendar.mBodyTruncated != null) {
                    values.put("body_truncated", Integer.valueOf(calendar.mBodyTruncated.intValue()));
                    bChangedNormal = true;
                } else {
                    values.put("body_truncated", 0);
                }
                if (calendar.mBusyStatus != null) {
                    values.put("busy_status", calendar.mBusyStatus.value());
                    bChangedNormal = true;
                }
                // Categories are joined one per line and trimmed, e.g. Work and Home give
                // "Work\nHome". trim also strips leading space from the first name and trailing
                // space from the last. An empty list gives an empty string rather than null.
                if (calendar.mCategories != null && calendar.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (CategoryElement category : calendar.mCategories.mCategory) {
                        sb.append(category.value());
                        sb.append("\n");
                    }
                    values.put("categories", sb.toString().trim());
                    bChangedNormal = true;
                }
                // dt_stamp alone does not set bChangedNormal. An item that carries only a stamp
                // still counts as unchanged for the removals at the end.
                if (calendar.mDtStamp != null) {
                    values.put("dt_stamp", calendar.mDtStamp.value());
                }
                if (calendar.mEndTime != null) {
                    values.put("dtend", calendar.mEndTime.value());
                    bChangedNormal = true;
                }
                // The count is the array length, e.g. 3 exception elements give 3. Without
                // exceptions the column is cleared.
                if (calendar.mExceptions != null && calendar.mExceptions.mException != null) {
                    values.put("exceptions_count", calendar.mExceptions.mException.length);
                    bChangedNormal = true;
                } else {
                    values.putNull("exceptions_count");
                }
                if (calendar.mLocation != null) {
                    values.put("eventLocation", calendar.mLocation.value());
                    bChangedNormal = true;
                }
                if (calendar.mMeetingStatus != null) {
                    values.put("meeting_status", calendar.mMeetingStatus.value());
                    bChangedNormal = true;
                }
                if (calendar.mOrganizerEmail != null) {
                    values.put("organizer_email", calendar.mOrganizerEmail.value());
                    bChangedNormal = true;
                }
                if (calendar.mOrganizerName != null) {
                    values.put("organizer_name", calendar.mOrganizerName.value());
                    bChangedNormal = true;
                }
                // Any Recurrence element counts as a change, even an empty one. Sub-fields it
                // leaves out are not touched. A missing Recurrence clears every recurrence_ column
                // instead.
                if (calendar.mRecurrence != null) {
                    bChangedNormal = true;
                    if (calendar.mRecurrence.mType != null) {
                        values.put("recurrence_type", calendar.mRecurrence.mType.value());
                    }
                    if (calendar.mRecurrence.mOccurrences != null) {
                        values.put("recurrence_occurrences",
                                calendar.mRecurrence.mOccurrences.value());
                    }
                    if (calendar.mRecurrence.mInterval != null) {
                        values.put("recurrence_interval",
                                calendar.mRecurrence.mInterval.value());
                    }
                    if (calendar.mRecurrence.mDayOfWeek != null) {
                        values.put("recurrence_day_of_week",
                                calendar.mRecurrence.mDayOfWeek.value());
                    }
                    if (calendar.mRecurrence.mDayOfMonth != null) {
                        values.put("recurrence_day_of_month",
                                calendar.mRecurrence.mDayOfMonth.value());
                    }
                    if (calendar.mRecurrence.mWeekOfMonth != null) {
                        values.put("recurrence_week_of_month",
                                calendar.mRecurrence.mWeekOfMonth.value());
                    }
                    if (calendar.mRecurrence.mMonthOfYear != null) {
                        values.put("recurrence_month_of_year",
                                calendar.mRecurrence.mMonthOfYear.value());
                    }
                    if (calendar.mRecurrence.mUntil != null) {
                        values.put("recurrence_until",
                                calendar.mRecurrence.mUntil.value());
                    }
                } else {
                    values.putNull("recurrence_type");
                    values.putNull("recurrence_occurrences");
                    values.putNull("recurrence_interval");
                    values.putNull("recurrence_day_of_week");
                    values.putNull("recurrence_day_of_month");
                    values.putNull("recurrence_week_of_month");
                    values.putNull("recurrence_month_of_year");
                    values.putNull("recurrence_until");
                }

                if (calendar.mReminder != null) {
                    bChangedNormal = true;
                    values.put("reminder", calendar.mReminder.value());
                } else {
                    // A missing reminder is put as null here. The attendee-only check at the end
                    // may remove it again.
                    values.putNull("reminder");
                }
                if (calendar.mSensitivity != null) {
                    values.put("sensitivity", calendar.mSensitivity.value());
                    bChangedNormal = true;
                }
                if (calendar.mStartTime != null) {
                    values.put("dtstart", calendar.mStartTime.value());
                    bChangedNormal = true;
                }
                if (calendar.mSubject != null) {
                    values.put("title", calendar.mSubject.value());
                    bChangedNormal = true;
                }
                // An all-day event with no time zone in the data gets the UTC zone. Other events
                // without one leave timezone unchanged.
                if (calendar.mTimezone != null) {
                    values.put("timezone", calendar.mTimezone.value());
                    bChangedNormal = true;
                } else {
                    if (bIsAlldayEvent) {
                        values.put("timezone", TimeZoneHelper.getUTCTimeZone());
                    }
                }
                // Without a Uid, the item id is used as the uid. When itemId is also null, uid is
                // left unchanged.
                if (calendar.mUid != null) {
                    values.put("uid", calendar.mUid.value());
                    bChangedNormal = true;
                } else {
                    if (itemId != null) {
                        values.put("uid", itemId);
                    }
                }
                // These are cleared on every calendar update; recurrence here is carried only by
                // the recurrence_ columns.
                values.putNull("exrule");
                values.putNull("rrule");
            }
            // This runs after the calendar properties, so a top-level Body overrides the
            // description and body_truncated set from calendar.mBody above. A Body with no Data
            // clears description. body_truncated becomes 1 whenever Truncated is present, whatever
            // its value, and 0 otherwise.
            if (applicationData.mBody != null) {
                bChangedNormal = true;
                if (applicationData.mBody.mData != null) {
                    values.put("description", applicationData.mBody.mData.value());
                } else {
                    values.putNull("description");
                }
                if (applicationData.mBody.mType != null) {
                    values.put("body_type", applicationData.mBody.mType.enumValue());
                }

                if (applicationData.mBody.mEstimatedDataSize != null) {
                    values.put("estimated_size",
                            applicationData.mBody.mEstimatedDataSize.value());
                }
                values.put("body_truncated", (applicationData.mBody.mTruncated != null) ? 1 : 0);
            }

            if (applicationData.mNativeBodyType != null) {
                bChangedNormal = true;
                values.put("native_body_type", applicationData.mNativeBodyType.enumValue());
            }
        }
        // Without an item id and only attendee changes, keep the existing text fields
        if (itemId == null && !bChangedNormal && bChangedSpecial) {
            values.remove("description");
            values.remove("title");
            values.remove("eventLocation");
            values.remove("exrule");
            values.remove("rrule");
            // A reminder missing from the data was put as null above. In the attendee-only case
            // that null is dropped, so the stored reminder stays. A reminder value the data did
            // supply is kept.
            if (values.containsKey("reminder")
                    && values.getAsInteger("reminder") == null) {
                values.remove("reminder");
            }
        }
        else if (itemId == null && !bChangedNormal) {
            values.remove("description");
            values.remove("title");
            values.remove("eventLocation");
            values.remove("exrule");
            values.remove("rrule");
        }
        return values;
    }

    /**
     * Create a contact item ContentValues object
     * 
     * @param folderId the folder id
     * @param itemId the Item id
     * @param applicationData AirSync applicationData
     * @return ContentValues values
     */
    static ContentValues createContactsContentValues(String folderId, String itemId,
            ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        values.put("sync_dirty", 0);
        if (itemId != null) {
            values.put("folder_id", folderId);
            values.put("item_id", itemId);
        } else {
            values.putNull("categories");
            values.putNull("first_name");
            values.putNull("middle_name");
            values.putNull("last_name");
            values.putNull("nick_name");
            values.putNull("file_as");
            values.putNull("company");
            values.putNull("department");
            values.putNull("job_title");
            values.putNull("customer_id");
            values.putNull("government_id");
            values.putNull("picture");
            values.putNull("birthday");
            values.putNull("anniversary");
            values.putNull("account_name");
            values.putNull("manager_name");
            values.putNull("assistant_name");
            values.putNull("assistant_phone");
            values.putNull("spouse");
            values.putNull("suffix");
            values.putNull("title");
            values.putNull("web_page");
            values.putNull("yomi_company");
            values.putNull("yomi_first_name");
            values.putNull("yomi_last_name");
            values.putNull("work_phone");
            values.putNull("work2_phone");
            values.putNull("work_fax");
            values.putNull("home_phone");
            values.putNull("home2_phone");
            values.putNull("home_fax");
            values.putNull("mobile_phone");
            values.putNull("car_phone");
            values.putNull("radio_phone");
            values.putNull("company_main_phone");
            values.putNull("pager");
            values.putNull("mms");
            values.putNull("email1");
            values.putNull("email2");
            values.putNull("email3");
            values.putNull("im_address");
            values.putNull("im_address2");
            values.putNull("im_address3");
            values.putNull("office_location");
            values.putNull("work_street");
            values.putNull("work_city");
            values.putNull("work_state");
            values.putNull("work_postal_code");
            values.putNull("work_country");
            values.putNull("home_street");
            values.putNull("home_city");
            values.putNull("home_state");
            values.putNull("home_postal_code");
            values.putNull("home_country");
            values.putNull("other_street");
            values.putNull("other_city");
            values.putNull("other_state");
            values.putNull("other_postal_code");
            values.putNull("other_country");
        }
        // The top-level Body and NativeBodyType are read only inside this block, so they are
        // ignored when mContacts is null.
        if (applicationData != null) {
            if (applicationData.mContacts != null) {
                ApplicationDataElement.ContactsProperties contacts = applicationData.mContacts;
                if (contacts.mBody != null) {
                    values.put("body", contacts.mBody.value());
                }
                // body_truncated is always written when contact data is present, as 0 when absent.
                // The top-level Body below may overwrite it.
                if (contacts.mBodyTruncated != null) {
                    values.put("body_truncated", Integer.valueOf(contacts.mBodyTruncated.intValue()));
                } else {
                    values.put("body_truncated", 0);
                }
                if (contacts.mBodySize != null) {
                    values.put("estimated_size", contacts.mBodySize.value());
                }
                // Categories are joined one per line and trimmed, as in the calendar builder. An
                // empty list gives an empty string.
                if (contacts.mCategories != null && contacts.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoryElement category : contacts.mCategories.mCategory) {
                        sb.append(category.value());
                        sb.append("\n");
                    }
                    values.put("categories", sb.toString().trim());
                }
                if (contacts.mFirstName != null) {
                    values.put("first_name", contacts.mFirstName.value());
                }
                if (contacts.mMiddleName != null) {
                    values.put("middle_name", contacts.mMiddleName.value());
                }
                if (contacts.mLastName != null) {
                    values.put("last_name", contacts.mLastName.value());
                }
                if (contacts.mNickName != null) {
                    values.put("nick_name", contacts.mNickName.value());
                }
                if (contacts.mFileAs != null) {
                    values.put("file_as", contacts.mFileAs.value());
                }
                if (contacts.mCompanyName != null) {
                    values.put("company", contacts.mCompanyName.value());
                }
                if (contacts.mDepartment != null) {
                    values.put("department", contacts.mDepartment.value());
                }
                if (contacts.mJobTitle != null) {
                    values.put("job_title", contacts.mJobTitle.value());
                }
                if (contacts.mCustomerId != null) {
                    values.put("customer_id", contacts.mCustomerId.value());
                }
                if (contacts.mGovernmentId != null) {
                    values.put("government_id", contacts.mGovernmentId.value());
                }
                // The picture is stored as the element's bytes, not as its value string.
                if (contacts.mPicture != null) {
                    values.put("picture", contacts.mPicture.bytes());
                }
                if (contacts.mBirthday != null) {
                    values.put("birthday", contacts.mBirthday.value());
                }
                if (contacts.mAnniversary != null) {
                    values.put("anniversary", contacts.mAnniversary.value());
                }
                if (contacts.mAccountName != null) {
                    values.put("account_name", contacts.mAccountName.value());
                }
                if (contacts.mManagerName != null) {
                    values.put("manager_name", contacts.mManagerName.value());
                }
                if (contacts.mAssistantName != null) {
                    values.put("assistant_name", contacts.mAssistantName.value());
                }
                if (contacts.mAssistantPhoneNumber != null) {
                    values.put("assistant_phone",
                            contacts.mAssistantPhoneNumber.value());
                }
                if (contacts.mSpouse != null) {
                    values.put("spouse", contacts.mSpouse.value());
                }
                if (contacts.mSuffix != null) {
                    values.put("suffix", contacts.mSuffix.value());
                }
                if (contacts.mTitle != null) {
                    values.put("title", contacts.mTitle.value());
                }
                if (contacts.mWebPage != null) {
                    values.put("web_page", contacts.mWebPage.value());
                }
                if (contacts.mYomiCompanyName != null) {
                    values.put("yomi_company", contacts.mYomiCompanyName.value());
                }
                if (contacts.mYomiFirstName != null) {
                    values.put("yomi_first_name", contacts.mYomiFirstName.value());
                }
                if (contacts.mYomiLastName != null) {
                    values.put("yomi_last_name", contacts.mYomiLastName.value());
                }
                if (contacts.mBusinessPhoneNumber != null) {
                    values.put("work_phone", contacts.mBusinessPhoneNumber.value());
                }
                if (contacts.mBusiness2PhoneNumber != null) {
                    values.put("work2_phone",
                            contacts.mBusiness2PhoneNumber.value());
                }
                if (contacts.mBusinessFaxNumber != null) {
                    values.put("work_fax", contacts.mBusinessFaxNumber.value());
                }
                if (contacts.mHomePhoneNumber != null) {
                    values.put("home_phone", contacts.mHomePhoneNumber.value());
                }
                if (contacts.mHome2PhoneNumber != null) {
                    values.put("home2_phone", contacts.mHome2PhoneNumber.value());
                }
                if (contacts.mHomeFaxNumber != null) {
                    values.put("home_fax", contacts.mHomeFaxNumber.value());
                }
                if (contacts.mMobilePhoneNumber != null) {
                    values.put("mobile_phone", contacts.mMobilePhoneNumber.value());
                }
                if (contacts.mCarPhoneNumber != null) {
                    values.put("car_phone", contacts.mCarPhoneNumber.value());
                }
                if (contacts.mRadioPhoneNumber != null) {
                    values.put("radio_phone", contacts.mRadioPhoneNumber.value());
                }
                if (contacts.mCompanyMainPhone != null) {
                    values.put("company_main_phone",
                            contacts.mCompanyMainPhone.value());
                }
                if (contacts.mPagerNumber != null) {
                    values.put("pager", contacts.mPagerNumber.value());
                }
                if (contacts.mMMS != null) {
                    values.put("mms", contacts.mMMS.value());
                }
                // Email columns hold the result of extractAddressPart, not the value as received.
                // The same applies to email2 and email3.
                if (contacts.mEmail1Address != null) {
                    values.put("email1",
                            EasAddressHelper.extractAddressPart(contacts.mEmail1Address.value()));
                }
                if (contacts.mEmail2Address != null) {
                    values.put("email2",
                            EasAddressHelper.extractAddressPart(contacts.mEmail2Address.value()));
                }
                if (contacts.mEmail3Address != null) {
                    values.put("email3",
                            EasAddressHelper.extractAddressPart(contacts.mEmail3Address.value()));
                }
                if (contacts.mIMAddress != null) {
                    values.put("im_address", contacts.mIMAddress.value());
                }
                if (contacts.mIMAddress2 != null) {
                    values.put("im_address2", contacts.mIMAddress2.value());
                }
                if (contacts.mIMAddress3 != null) {
                    values.put("im_address3", contacts.mIMAddress3.value());
                }
                if (contacts.mOfficeLocation != null) {
                    values.put("office_location", contacts.mOfficeLocation.value());
                }
                if (contacts.mBusinessAddressStreet != null) {
                    values.put("work_street",
                            contacts.mBusinessAddressStreet.value());
                }
                if (contacts.mBusinessAddressCity != null) {
                    values.put("work_city", contacts.mBusinessAddressCity.value());
                }
                if (contacts.mBusinessAddressState != null) {
                    values.put("work_state", contacts.mBusinessAddressState.value());
                }
                if (contacts.mBusinessAddressPostalCode != null) {
                    values.put("work_postal_code",
                            contacts.mBusinessAddressPostalCode.value());
                }
                if (contacts.mBusinessAddressCountry != null) {
                    values.put("work_country",
                            contacts.mBusinessAddressCountry.value());
                }
                if (contacts.mHomeAddressStreet != null) {
                    values.put("home_street", contacts.mHomeAddressStreet.value());
                }
                if (contacts.mHomeAddressCity != null) {
                    values.put("home_city", contacts.mHomeAddressCity.value());
                }
                if (contacts.mHomeAddressState != null) {
                    values.put("home_state", contacts.mHomeAddressState.value());
                }
                if (contacts.mHomeAddressPostalCode != null) {
                    values.put("home_postal_code",
                            contacts.mHomeAddressPostalCode.value());
                }
                if (contacts.mHomeAddressCountry != null) {
                    values.put("home_country", contacts.mHomeAddressCountry.value());
                }
                if (contacts.mOtherAddressStreet != null) {
                    values.put("other_street",
                            contacts.mOtherAddressStreet.value());
                }
                if (contacts.mOtherAddressCity != null) {
                    values.put("other_city", contacts.mOtherAddressCity.value());
                }
                if (contacts.mOtherAddressState != null) {
                    values.put("other_state", contacts.mOtherAddressState.value());
                }
                if (contacts.mOtherAddressPostalCode != null) {
                    values.put("other_postal_code",
                            contacts.mOtherAddressPostalCode.value());
                }
                if (contacts.mOtherAddressCountry != null) {
                    values.put("other_country",
                            contacts.mOtherAddressCountry.value());
                }
                // This runs after contacts.mBody, mBodySize and mBodyTruncated, so top-level Body
                // values replace body, estimated_size and body_truncated. A Body with no Data
                // clears body. Truncated present gives 1, absent gives 0.
                if (applicationData.mBody != null) {
                    if (applicationData.mBody.mData != null) {
                        values.put("body", applicationData.mBody.mData.value());
                    } else {
                        values.putNull("body");
                    }
                    if (applicationData.mBody.mType != null) {
                        values.put("body_type", applicationData.mBody.mType.enumValue());
                    }
                    if (applicationData.mBody.mEstimatedDataSize != null) {
                        values.put("estimated_size", applicationData.mBody.mEstimatedDataSize.value());
                    }
                    values.put("body_truncated",
                            (applicationData.mBody.mTruncated != null) ? 1 : 0);
                }
                if (applicationData.mNativeBodyType != null) {
                    values.put("native_body_type", applicationData.mNativeBodyType.enumValue());
                }
            }
        }

        return values;
    }

}
