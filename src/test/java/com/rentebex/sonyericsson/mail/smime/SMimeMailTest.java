/*
 * Runs S/MIME end to end. A freshly generated RSA key and a self-signed certificate are packed
 * into a PKCS#12 file and installed through SMimeManager. SMimeManager then builds a signed mail
 * and a signed-and-encrypted mail from header and body files. NativeSMIME reads both back the way
 * the viewer does, decrypting first and falling back to signature verification, and a tampered
 * signed mail must fail verification. SMimeManager comes from getInstance and keeps installed
 * certificates, so tearDown deletes them all after each test.
 */
package com.rentebex.sonyericsson.mail.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMimeMailTest {
    private static final String ADDRESS = "alex@example.test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SMimeManager smime = SMimeManager.getInstance();

    @After
    public void tearDown() {
        smime.deleteCertificateAll(context);
    }

    /**
     * Writes the text as US-ASCII into a new file in the temporary folder; it is used for the
     * mail's header and body parts.
     */
    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void signedAndEncryptedMailsAreMadeAndReadBack() throws Exception {
        // the user's certificate, installed from a PKCS#12 file
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The subject carries the test address in its E attribute, the same address used as sender
        // and recipient below.
        X500Name name = new X500Name("CN=Alex,E=" + ADDRESS);
        long now = System.currentTimeMillis();
        // The certificate is self-signed, since issuer and subject are the same name. It is valid
        // from a day ago to a year ahead, so it is current when the test runs.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L * 365), name,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        // The key entry is stored under the alias alex with the password secret, and the file is
        // sealed with the same password.
        pkcs12.setKeyEntry("alex", keys.getPrivate(), "secret".toCharArray(), new X509Certificate[] {cert});
        File p12 = tmp.newFile("alex.p12");
        try (FileOutputStream out = new FileOutputStream(p12)) {
            pkcs12.store(out, "secret".toCharArray());
        }
        // A wrong password must make the install return false; the right one installs the entry
        // under the name alex.
        assertFalse(smime.installPKCS12(p12.getPath(), "wrong", "alex"));
        assertTrue(smime.installPKCS12(p12.getPath(), "secret", "alex"));
        // Sets alex as the current certificate name. The stored certificate and the private key
        // rebuilt from the stored bytes must then equal the generated ones.
        smime.setPrefNewCertName(context, "alex");
        assertEquals(cert, smime.getUserCertficateByName(context, "alex"));
        assertEquals(keys.getPrivate(), smime.getPrivateKeyByBytes(smime.getCertificateOrKey("alex", SMimeManager.PREF_CERT_KEY)));

        // a signed mail, and a signed and encrypted one to the user's own certificate
        File head = file("head", "From: " + ADDRESS + "\r\nTo: " + ADDRESS + "\r\nSubject: Plan\r\n");
        File body = file("body", "Content-Type: text/plain; charset=us-ascii\r\n\r\nMeet at noon\r\n");
        File signed = tmp.newFile("signed");
        // Mode 1 produces the signed mail, as the verification below shows.
        assertTrue(smime.makeSMIMEfile(context, 1, body, head, signed, 0));
        // The user's own certificate is written as PEM under the recipient file name with suffix
        // 0, so the encrypted mail is addressed to it and can be opened with the user's key.
        smime.createFileByByteBuf(context, smime.getPEMRecipientFileName() + 0,
                smime.makePemByCertificate(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP)).getBytes());
        File encrypted = tmp.newFile("encrypted");
        assertTrue(smime.makeSMIMEfile(context, 3, body, head, encrypted, 1));
        // Encryption must hide the body text.
        assertFalse(read(encrypted).contains("Meet at noon"));

        // both are read back as the S/MIME viewer does: decrypt with the user's PEM, or on
        // ERR_CMS_DECRYPT verify the signature; the signer's certificate comes out beside it
        NativeSMIME nativeSMIME = new NativeSMIME();
        String pem = smime.getCurCertPEMPath(context);
        File out = tmp.newFile("out");
        File verified = tmp.newFile("verified");
        // The signed-only mail is not encrypted, so decryption reports ERR_CMS_DECRYPT, the cue to
        // verify it instead.
        assertEquals(NativeSMIME.ERR_CMS_DECRYPT, nativeSMIME.decryptMailByCMS(pem, signed.getPath(), out.getPath()));
        // Verification writes the signed content to the output file and the signer's certificate
        // to a file beside it with .pem appended.
        assertEquals(NativeSMIME.SUCESS_GET_CERT,
                nativeSMIME.verifySignedDataAndGetSigningCert(signed.getPath(), "", verified.getPath(), false));
        assertTrue(read(verified).contains("Meet at noon"));
        assertTrue(read(new File(verified.getPath() + ".pem")).contains("BEGIN CERTIFICATE"));

        // Decrypting the second mail yields signed content, which then verifies and holds the body
        // text.
        assertEquals(NativeSMIME.SUCCESS, nativeSMIME.decryptMailByCMS(pem, encrypted.getPath(), out.getPath()));
        assertEquals(NativeSMIME.SUCCESS,
                nativeSMIME.verifySignedDataAndGetSigningCert(out.getPath(), "", verified.getPath(), true));
        assertTrue(read(verified).contains("Meet at noon"));

        // a signature that no longer matches its text is refused
        File forged = file("forged", read(signed).replace("Meet at noon", "Meet at nine"));
        assertEquals(NativeSMIME.ERR_CMS_VERIFY,
                nativeSMIME.verifySignedDataAndGetSigningCert(forged.getPath(), "", verified.getPath(), true));
    }
}
