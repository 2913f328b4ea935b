/*
 * Static helpers for the contacts "file as" feature: they build a display string from name parts
 * and a company name in one of eleven numbered formats, and turn a string back into its format
 * index. getFileAs produces the string for a format number from 0 to 10; getFileAsIndex finds
 * which format produced a given string by rebuilding each in turn; getIndexByFileAsFormat matches
 * a string against the labels in the file_as resource array. Both lookups fall back to 0 when
 * nothing matches.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;

public class ContactsUtils {
    /*
     * See if the string is represented in the array of string constants.
     */
    static public int getIndexByFileAsFormat(Context context, String str) {
        int result = 0;
        String[] fileAsFormatArray = context.getResources().getStringArray(R.array.file_as);
        // The array is expected to hold at least eleven labels, because the chain reads indexes up
        // to 10 until one matches.
        if (fileAsFormatArray != null) {
            if (str.equals(fileAsFormatArray[0])) {
                // Nothing to do.
            } else if (str.equals(fileAsFormatArray[1])) {
                result = 1;
            } else if (str.equals(fileAsFormatArray[2])) {
                result = 2;
            } else if (str.equals(fileAsFormatArray[3])) {
                result = 3;
            } else if (str.equals(fileAsFormatArray[4])) {
                result = 4;
            } else if (str.equals(fileAsFormatArray[5])) {
                result = 5;
            } else if (str.equals(fileAsFormatArray[6])) {
                result = 6;
            } else if (str.equals(fileAsFormatArray[7])) {
                result = 7;
            } else if (str.equals(fileAsFormatArray[8])) {
                result = 8;
            } else if (str.equals(fileAsFormatArray[9])) {
                result = 9;
            } else if (str.equals(fileAsFormatArray[10])) {
                result = 10;
            }
        }
        return result;
    }

    /**
     * Rebuilds the display string for each format from 0 to 10 and returns the first whose output
     * equals fileAsStr, or 0 when none does; fileAsStr must be non-null, and a format that yields
     * null never matches.
     */
    static public int getFileAsIndex(String fileAsStr, String firstName, String middleName,
            String lastName, String companyStr) {

        int result = 0;

        // When several formats give the same text, such as 0 and 5 for a contact with no company,
        // the lower index wins.
        if (fileAsStr.equals(getFileAs(0, firstName, middleName, lastName, companyStr))) {
            // Nothing to do.
        } else if (fileAsStr.equals(getFileAs(1, firstName, middleName, lastName, companyStr))) {
            result = 1;
        } else if (fileAsStr.equals(getFileAs(2, firstName, middleName, lastName, companyStr))) {
            result = 2;
        } else if (fileAsStr.equals(getFileAs(3, firstName, middleName, lastName, companyStr))) {
            result = 3;
        } else if (fileAsStr.equals(getFileAs(4, firstName, middleName, lastName, companyStr))) {
            result = 4;
        } else if (fileAsStr.equals(getFileAs(5, firstName, middleName, lastName, companyStr))) {
            result = 5;
        } else if (fileAsStr.equals(getFileAs(6, firstName, middleName, lastName, companyStr))) {
            result = 6;
        } else if (fileAsStr.equals(getFileAs(7, firstName, middleName, lastName, companyStr))) {
            result = 7;
        } else if (fileAsStr.equals(getFileAs(8, firstName, middleName, lastName, companyStr))) {
            result = 8;
        } else if (fileAsStr.equals(getFileAs(9, firstName, middleName, lastName, companyStr))) {
            result = 9;
        } else if (fileAsStr.equals(getFileAs(10, firstName, middleName, lastName, companyStr))) {
            result = 10;
        }

        return result;
    }

    /**
     * Builds the display string for format byDefault, skipping empty parts along with their
     * separators, and returns null when nothing was appended or byDefault is outside 0 to 10; the
     * examples below use first F, middle M, last L and company C.
     */
    static public String getFileAs(int byDefault, String firstName, String middleName,
            String lastName, String companyStr) {
        StringBuilder stringBuilder = new StringBuilder();

        // Format 0 gives "L, F M"; with no first name the middle name takes the comma, giving "L,
        // M".
        if (byDefault == 0) {
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    // The comma belongs after the last name, so it is used here only when no first
                    // name has already taken it.
                    if (TextUtils.isEmpty(firstName)) {
                        stringBuilder.append(", ");
                    } else {
                        stringBuilder.append(" ");
                    }
                }
                stringBuilder.append(middleName);
            }
        } else if (byDefault == 1) {
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(middleName);
            }
        } else if (byDefault == 2) {
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                stringBuilder.append(middleName);
            }
        } else if (byDefault == 3) {
            if (!TextUtils.isEmpty(firstName)) {
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(middleName);
            }

            if (!TextUtils.isEmpty(lastName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(lastName);
            }
        } else if (byDefault == 4) {
            if (!TextUtils.isEmpty(companyStr)) {
                stringBuilder.append(companyStr);
            }
        } else if (byDefault == 5) {
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    if (TextUtils.isEmpty(firstName)) {
                        stringBuilder.append(", ");
                    } else {
                        stringBuilder.append(" ");
                    }
                }
                stringBuilder.append(middleName);
            }

            if (!TextUtils.isEmpty(companyStr)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" (").append(companyStr).append(")");
                } else {
                    stringBuilder.append(companyStr);
                }
            }
        } else if (byDefault == 6) {
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(middleName);
            }

            if (!TextUtils.isEmpty(companyStr)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" (").append(companyStr).append(")");
                } else {
                    stringBuilder.append(companyStr);
                }
            }
        } else if (byDefault == 7) {
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                stringBuilder.append(middleName);
            }

            if (!TextUtils.isEmpty(companyStr)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" (").append(companyStr).append(")");
                } else {
                    stringBuilder.append(companyStr);
                }
            }
        } else if (byDefault == 8) {
            if (!TextUtils.isEmpty(companyStr)) {
                stringBuilder.append(companyStr);
            }

            if (!TextUtils.isEmpty(lastName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" (");
                }
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0) {
                    // The opening parenthesis is written by whichever name part comes first after
                    // the company, so this part opens it only when the last name is empty.
                    if (TextUtils.isEmpty(lastName)) {
                        stringBuilder.append(" (");
                    } else {
                        stringBuilder.append(" ,");
                    }
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    if (!TextUtils.isEmpty(firstName)) {
                        stringBuilder.append(" ");
                    } else if (!TextUtils.isEmpty(lastName)) {
                        stringBuilder.append(" ,");
                    } else {
                        stringBuilder.append(" (");
                    }
                }
                stringBuilder.append(middleName);
            }

            // The closing parenthesis is added only when a company and at least one name part are
            // present, matching the one opened above.
            if (!TextUtils.isEmpty(companyStr)) {
                if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(middleName)
                        || !TextUtils.isEmpty(lastName)) {
                    stringBuilder.append(")");
                }
            }
        } else if (byDefault == 9) {
            if (!TextUtils.isEmpty(companyStr)) {
                stringBuilder.append(companyStr);
            }

            if (!TextUtils.isEmpty(lastName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" (");
                }
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0 && TextUtils.isEmpty(lastName)) {
                    stringBuilder.append(" (");
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0 && TextUtils.isEmpty(lastName)
                        && TextUtils.isEmpty(firstName)) {
                    stringBuilder.append(" (");
                }
                stringBuilder.append(middleName);
            }

            if (!TextUtils.isEmpty(companyStr)) {
                if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(middleName)
                        || !TextUtils.isEmpty(lastName)) {
                    stringBuilder.append(")");
                }
            }
        } else if (byDefault == 10) {
            if (!TextUtils.isEmpty(companyStr)) {
                stringBuilder.append(companyStr);
            }

            if (!TextUtils.isEmpty(lastName)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" (");
                }
                stringBuilder.append(lastName);
            }

            if (!TextUtils.isEmpty(firstName)) {
                if (stringBuilder.length() > 0) {
                    if (TextUtils.isEmpty(lastName)) {
                        stringBuilder.append(" (");
                    } else {
                        stringBuilder.append(" ");
                    }
                }
                stringBuilder.append(firstName);
            }

            if (!TextUtils.isEmpty(middleName)) {
                if (stringBuilder.length() > 0) {
                    if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                        stringBuilder.append(" (");
                    } else {
                        stringBuilder.append(" ");
                    }
                }
                stringBuilder.append(middleName);
            }
            if (!TextUtils.isEmpty(companyStr)) {
                if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(middleName)
                        || !TextUtils.isEmpty(lastName)) {
                    stringBuilder.append(")");
                }
            }
        }
        // An empty result is returned as null, not "", so every caller must handle null.
        if (stringBuilder.length() > 0) {
            return stringBuilder.toString();
        }
        return null;
    }
}
