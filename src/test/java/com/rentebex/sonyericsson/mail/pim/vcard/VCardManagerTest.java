/*
 * Tests VCardManager in both directions: parsing vCard text from a file into a VCardEntry, and
 * exporting a cursor row of contact columns to vCard text that is then parsed back. Inputs cover
 * version 2.1 folding and quoted-printable, version 3.0 TYPE lists and backslash escapes, and
 * base64 photos split across lines. They also cover an empty file and a card that is never closed.
 * Export checks compare each field read back with the cursor value that went in, including how
 * empty slots are closed up.
 */
package com.rentebex.sonyericsson.mail.pim.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.database.MatrixCursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * VCardManager reads from a File, so the text is first written as UTF-8 to a fresh temporary
     * file; parseVCARD returns one entry, or null when the file holds no card.
     */
    private VCardEntry parse(String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new VCardManager(file).parseVCARD();
    }

    /**
     * The exporter reads these columns from the cursor, and rows below are built by position, so
     * index 0 is file_as, 19 is picture and the last one, 46, is body.
     */
    private static final String[] COLUMNS = {"file_as", "last_name", "first_name", "middle_name", "department",
            "company", "job_title", "mobile_phone", "home_phone", "home2_phone", "work_phone",
            "work2_phone", "work_fax", "home_fax", "company_main_phone", "pager",
            "assistant_phone", "car_phone", "radio_phone", "picture", "home_street",
            "home_city", "home_state", "home_postal_code", "home_country", "work_street",
            "work_city", "work_state", "work_postal_code", "work_country", "other_street",
            "other_city", "other_state", "other_postal_code", "other_country", "email1",
            "email2", "email3", "nick_name", "web_page", "spouse", "manager_name",
            "assistant_name", "im_address", "im_address2", "im_address3", "body"};

    @Test
    public void parsesFoldedQuotedPrintablePhonesAddressesAndPhoto() throws Exception {
        // The input mixes 2.1 features: CRLF line ends, quoted-printable with soft breaks, folded
        // lines, and a base64 photo ended by a blank line.
        VCardEntry e = parse("BEGIN:VCARD\r\n"
                + "VERSION:2.1\r\n"
                + "FN:J\u00fcrgen Doe\r\n"
                + "N:Doe;J\u00fcrgen;Q\r\n"
                + "ORG:Acme;Sales\r\n"
                + "TITLE:Boss\r\n"
                + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:line one=0D=0A=\r\n"
                + "line two =C3=A9\r\n"
                + "TEL;HOME;VOICE:111\r\n"
                + "TEL;CELL:222\r\n"
                + "TEL;WORK;FAX:333\r\n"
                + "TEL;HOME:444\r\n"
                + "ADR;HOME:;;1 Main\r\n"
                + " St;Springfield;IL;62701;USA\r\n"
                + "ADR;WORK;ENCODING=QUOTED-PRINTABLE:;Room 5;2 Side=3B Rd;Shelbyville;IL;;\r\n"
                + "EMAIL;INTERNET:a@x.org\r\n"
                + "EMAIL;INTERNET:b@x.org\r\n"
                + "PHOTO;ENCODING=BASE64;JPEG:AAEC\r\n"
                + " AwQF\r\n"
                + "\r\n"
                + "NICKNAME:Jay\r\n"
                + "END:VCARD\r\n");
        // FN fills the file-as name, while N is split on semicolons into last, first and middle
        // names.
        assertEquals("J\u00fcrgen Doe", e.mFileAs);
        assertEquals("Doe", e.mLastName);
        assertEquals("J\u00fcrgen", e.mFirstName);
        assertEquals("Q", e.mMiddleName);
        // ORG gives the company first and the department second.
        assertEquals("Acme", e.mCompanyName);
        assertEquals("Sales", e.mDepartment);
        assertEquals("Boss", e.mJobTitle);
        // The trailing '=' joins the next physical line, =0D=0A becomes CRLF, and =C3=A9 is read
        // as UTF-8, as the CHARSET parameter says.
        assertEquals("line one\r\nline two \u00e9", e.mNote);
        // The first TEL;HOME fills the first home slot and the later plain TEL;HOME fills the
        // second, whether or not VOICE is given.
        assertEquals("111", e.mHome1Phone);
        assertEquals("444", e.mHome2Phone);
        assertEquals("222", e.mMobilePhone);
        assertEquals("333", e.mWorkFax);
        // Unfolding drops the line break and its one leading space, so the street reads "1
        // MainSt".
        assertEquals("1 MainSt", e.mHomeStreet);
        assertEquals("62701", e.mHomePostal);
        assertEquals("USA", e.mHomeCountry);
        // The second ADR component, the extended address, is kept as the office location.
        assertEquals("Room 5", e.mOfficeLocation);
        // =3B decodes to a semicolon that stays inside the street, so the value is split on ';'
        // before it is decoded.
        assertEquals("2 Side; Rd", e.mWorkStreet);
        assertEquals("a@x.org", e.mEmail1);
        assertEquals("b@x.org", e.mEmail2);
        // The two folded pieces join into one base64 value; the blank line ends it without losing
        // the NICKNAME that follows.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, e.mPhoto);
        assertEquals("Jay", e.mNickName);
    }

    @Test
    public void parsesVersion30TypeListsEscapesAndFoldedPhoto() throws Exception {
        // Version 3.0 input with LF line ends, backslash escapes and TYPE= parameters.
        VCardEntry e = parse("BEGIN:VCARD\n"
                + "VERSION:3.0\n"
                + "N:O'Neil\\, Jr.;Pat;;;\n"
                + "TEL;TYPE=WORK,VOICE:555\n"
                + "TEL;TYPE=HOME;TYPE=FAX:556\n"
                + "ADR;TYPE=WORK:;;Main St\\;Suite 2;Town;;1234;\n"
                + "NOTE:one\\ntwo\n"
                + "PHOTO;ENCODING=b;TYPE=JPEG:AAEC\n"
                + "  AwQF\n"
                + "END:VCARD\n");
        // The escaped comma stays in the last name as a plain comma.
        assertEquals("O'Neil, Jr.", e.mLastName);
        assertEquals("Pat", e.mFirstName);
        // The comma list TYPE=WORK,VOICE is read as two types, giving the first work phone.
        assertEquals("555", e.mWork1Phone);
        // Repeated TYPE parameters add up to one set, HOME plus FAX.
        assertEquals("556", e.mHomeFax);
        // An escaped semicolon stays inside the street instead of starting a new component.
        assertEquals("Main St;Suite 2", e.mWorkStreet);
        assertEquals("Town", e.mWorkCity);
        // The \n escape becomes a real newline.
        assertEquals("one\ntwo", e.mNote);
        // ENCODING=b is taken as base64, and a continuation line with two leading spaces still
        // gives the same six bytes as in the 2.1 case.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, e.mPhoto);
    }

    @Test
    public void exportedContactReadsBack() throws Exception {
        byte[] photo = new byte[300];
        for (int i = 0; i < photo.length; i++) {
            // Values wrap from 128 and repeat from 256, e.g. 200 is stored as -56, so the photo
            // round trip covers every byte value.
            photo[i] = (byte) i;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(new Object[] {"\u00c5sa Berg", "Berg", "\u00c5sa", null, "R&D", "Acme",
                "Lead", "100", "200", "201", "300", "300", "400", "500", null, null, null, null,
                null, photo, "Home St 1", "Oslo", null, "0150", "Norway", "Work Rd", "Bergen",
                null, null, null, null, null, null, null, null, "a@x.no", null, "c@x.no",
                "Ace", "http://x.no", null, null, null, "im1", null, "im3",
                "First line\nSecond line with a long text that needs more than one encoded line"});
        // The exporter reads the current row, so the cursor has to be placed on it first.
        cursor.moveToFirst();
        String vcard = VCardManager.exportContactsToVCard(cursor);

        VCardEntry e = parse(vcard);
        assertEquals("\u00c5sa Berg", e.mFileAs);
        assertEquals("\u00c5sa", e.mFirstName);
        assertEquals("Berg", e.mLastName);
        assertEquals("Acme", e.mCompanyName);
        assertEquals("R&D", e.mDepartment);
        assertEquals("Lead", e.mJobTitle);
        assertEquals("100", e.mMobilePhone);
        assertEquals("200", e.mHome1Phone);
        assertEquals("201", e.mHome2Phone);
        // Both work and work2 hold "300"; only the first work slot is checked.
        assertEquals("300", e.mWork1Phone);
        assertEquals("400", e.mWorkFax);
        assertEquals("500", e.mHomeFax);
        assertEquals("Home St 1", e.mHomeStreet);
        assertEquals("0150", e.mHomePostal);
        assertEquals("Norway", e.mHomeCountry);
        assertEquals("Work Rd", e.mWorkStreet);
        assertEquals("Bergen", e.mWorkCity);
        assertEquals("a@x.no", e.mEmail1);
        assertEquals("c@x.no", e.mEmail2);
        assertEquals("Ace", e.mNickName);
        assertEquals("http://x.no", e.mWebPage);
        assertEquals("im1", e.mImAddress1);
        // The same holds for IM addresses: im3 moves up to the second slot.
        assertEquals("im3", e.mImAddress2);
        // The long note checks that it reads back unchanged, however the exporter encodes and
        // wraps it.
        assertEquals("First line\nSecond line with a long text that needs more than one encoded line",
                e.mNote);
        assertArrayEquals(photo, e.mPhoto);
    }

    @Test
    public void exportedNoteEndingInALineBreakReadsBackWithoutIndent() throws Exception {
        // Every other column stays null, and the export still succeeds.
        Object[] row = new Object[COLUMNS.length];
        row[0] = "Bo";
        row[COLUMNS.length - 1] = "First line\nSecond line\n";
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(row);
        cursor.moveToFirst();

        // Neither the trailing newline nor any indent from a continuation line is read back into
        // the note.
        assertEquals("First line\nSecond line", parse(VCardManager.exportContactsToVCard(cursor)).mNote);
    }

    @Test
    public void emptyFileGivesNoEntryAndBrokenFileFails() throws Exception {
        // An empty file gives no entry rather than an error.
        assertNull(parse(""));
        try {
            // A card that never reaches END:VCARD is an error; fail() runs only if no exception is
            // thrown.
            parse("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:x\r\n");
            org.junit.Assert.fail();
        } catch (VCardException expected) {
        }
    }
}
