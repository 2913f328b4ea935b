/*
 * Stand-in for the native S/MIME library ("moxiersmime") behind smime/NativeSMIME's native methods,
 * which is not in the tree. Not that library: a Robolectric shadow of NativeSMIME that does the same
 * work through BouncyCastle (bcmail over javax.mail, bcpkix): it reads PKCS#12 files and writes the
 * key, certificate, CA and PEM files that smime/SMimeManager reads back; signs (multipart/signed),
 * encrypts (enveloped-data), decrypts and verifies mail files, and returns NativeSMIME's status
 * codes. Its static initializer replaces the library load. src/test/resources/robolectric.properties
 * lists it, so every test and the app's run under Robolectric use it.
 *
 * Arguments are taken in the order the callers pass them (SMimeManager, SMimeViewActivity,
 * NativeSMIME.parse): a PEM file holds the user's private key and then its certificate chain.
 */
package hosts.smime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.Store;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Implements NativeSMIME's native methods with BouncyCastle and JavaMail calls and reports
 * failures as the integer status codes declared below. The helpers readPkcs12, readPem, readPart
 * and readMessage throw the private Failure exception, which carries a status code, and the public
 * methods catch it and return that code; most other exceptions caught there become
 * ERR_IO_EXCEPTION. Installing a PKCS#12 file writes a PEM file holding the key and then the chain
 * in the keystore's order. Signing and decryption read that file back through readPem, which keeps
 * the last key it meets and every certificate in file order, and treat the first certificate as
 * the user's. Calls share state only through files on disk and one static JavaMail Session, which
 * parses incoming messages.
 */
@Implements(className = "com.rentebex.sonyericsson.mail.smime.NativeSMIME")
public class ShadowNativeSMIME {

    // NativeSMIME's status codes
    private static final int SUCCESS = 0;
    private static final int SUCESS_GET_CERT = 1;
    private static final int ERR_LOAD_CERTIFICATE = -1;
    private static final int ERR_LOAD_PRIVATE_KEY = -2;
    private static final int ERR_IO_EXCEPTION = -3;
    private static final int ERR_DECRYPTING_CMS_USING_PRIVATE_KEY = -5;
    private static final int ERR_READ_PEM = -8;
    private static final int ERR_SMIME_READ_CMS = -9;
    private static final int ERR_CMS_DECRYPT = -10;
    private static final int ERR_CMS_VERIFY = -12;
    private static final int ERR_CMS_GET_CERTS = -13;
    private static final int ERR_READING_PKCS12 = -14;
    private static final int ERR_PARSING_PKCS12 = -15;
    private static final int ERR_CMS_SIGN = -16;
    private static final int ERR_CMS_ENCRYPT = -18;
    private static final int ERR_PEM_READ_X509 = -20;
    private static final int ERR_NO_MIMEFILE = -23;
    private static final int ERR_NO_MATCHING_RECIPIENT = -29;

    private static final Session SESSION = Session.getInstance(new Properties());

    /** Replaces System.loadLibrary("moxiersmime"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** A status code thrown out of a step. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, Throwable cause) {
            super(cause);
            this.status = status;
        }
    }

    /** The user's key and certificate chain, first the user's own certificate. */
    private static class Identity {
        PrivateKey key;
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
    }

    // ---- PKCS#12 ----

    @Implementation
    protected int installPKCS12(String pkcs12File, String password, String keyOutFile,
            String certOutFile, String caCertOutFile, String pemOutFile) {
        try {
            Identity id = readPkcs12(pkcs12File, password);
            Files.write(new File(keyOutFile).toPath(), id.key.getEncoded());
            Files.write(new File(certOutFile).toPath(), id.chain.get(0).getEncoded());
            // SMimeManager.getCACertficatesByName reads the CA file as a serialized list of
            // DER certificates.
            ArrayList<byte[]> caCerts = new ArrayList<byte[]>();
            for (X509Certificate ca : id.chain.subList(1, id.chain.size())) {
                caCerts.add(ca.getEncoded());
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(caCertOutFile))) {
                out.writeObject(caCerts);
            }
            writePem(id, pemOutFile);
            return SUCCESS;
        } catch (Failure f) {
            return f.status;
        } catch (Exception e) {
            return ERR_IO_EXCEPTION;
        }
    }

    @Implementation
    protected int createPKCS12toPEM(String pkcs12File, String password, String pemOutFile) {
        try {
            writePem(readPkcs12(pkcs12File, password), pemOutFile);
            return SUCCESS;
        } catch (Failure f) {
            return f.status;
        } catch (IOException e) {
            return ERR_IO_EXCEPTION;
        }
    }

    private static Identity readPkcs12(String file, String password) throws Failure {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            throw new Failure(ERR_READING_PKCS12, e);
        }
        try {
            char[] pass = password == null ? new char[0] : password.toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(data), pass);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    Identity id = new Identity();
                    id.key = (PrivateKey) store.getKey(alias, pass);
                    for (Certificate cert : store.getCertificateChain(alias)) {
                        id.chain.add((X509Certificate) cert);
                    }
                    return id;
                }
            }
        } catch (Exception e) {
            throw new Failure(ERR_PARSING_PKCS12, e);
        }
        throw new Failure(ERR_PARSING_PKCS12, null);
    }

    private static void writePem(Identity id, String pemFile) throws IOException {
        try (JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(pemFile),
                StandardCharsets.US_ASCII))) {
            pem.writeObject(id.key);
            for (X509Certificate cert : id.chain) {
                pem.writeObject(cert);
            }
        }
    }

    private static Identity readPem(String pemFile) throws Failure {
        Identity id = new Identity();
        try (PEMParser parser = new PEMParser(new FileReader(pemFile))) {
            JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
            JcaX509CertificateConverter certs = new JcaX509CertificateConverter();
            for (Object o; (o = parser.readObject()) != null;) {
                if (o instanceof PrivateKeyInfo) {
                    id.key = keys.getPrivateKey((PrivateKeyInfo) o);
                } else if (o instanceof PEMKeyPair) {
                    id.key = keys.getKeyPair((PEMKeyPair) o).getPrivate();
                } else if (o instanceof X509CertificateHolder) {
                    id.chain.add(certs.getCertificate((X509CertificateHolder) o));
                }
            }
        } catch (Exception e) {
            throw new Failure(ERR_READ_PEM, e);
        }
        if (id.key == null) {
            throw new Failure(ERR_LOAD_PRIVATE_KEY, null);
        }
        if (id.chain.isEmpty()) {
            throw new Failure(ERR_LOAD_CERTIFICATE, null);
        }
        return id;
    }

    // ---- sending ----

    /** Writes the signed form of the MIME entity in fileIn to fileOut. */
    @Implementation
    protected int signingMailbyCMS(String myPemFile, String fileIn, String fileOut) {
        return sign(myPemFile, fileIn, fileOut, null);
    }

    /** Like signingMailbyCMS, with the mail's header lines in front. */
    @Implementation
    protected int signingMailbyCMSaddHead(String myPemFile, String fileIn, String fileOut, String header) {
        return sign(myPemFile, fileIn, fileOut, header);
    }

    private static int sign(String pemFile, String fileIn, String fileOut, String header) {
        try {
            Identity id = readPem(pemFile);
            MimeMultipart signed;
            try {
                SMIMESignedGenerator gen = new SMIMESignedGenerator();
                String algorithm = "EC".equals(id.key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
                gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                        .build(algorithm, id.key, id.chain.get(0)));
                gen.addCertificates(new JcaCertStore(id.chain));
                signed = gen.generate(readPart(fileIn));
            } catch (Failure f) {
                throw f;
            } catch (Exception e) {
                throw new Failure(ERR_CMS_SIGN, e);
            }
            try (OutputStream out = new FileOutputStream(fileOut)) {
                writeHeader(out, header);
                out.write(("Content-Type: " + signed.getContentType() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                signed.writeTo(out);
            }
            return SUCCESS;
        } catch (Failure f) {
            return f.status;
        } catch (Exception e) {
            return ERR_IO_EXCEPTION;
        }
    }

    /**
     * Writes the MIME entity in fileIn, encrypted for the recipients' certificates in the PEM files
     * recipientPemFile + 0 .. recipientPemFile + (count - 1), after the mail's header lines.
     */
    @Implementation
    protected int encryptSMIMEbyCMSaddHead(String fileIn, String fileOut, String header,
            String recipientPemFile, int count) {
        try {
            if (count <= 0) {
                return ERR_LOAD_CERTIFICATE;
            }
            SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < count; i++) {
                try (InputStream in = new FileInputStream(recipientPemFile + i)) {
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(in);
                    gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
                } catch (Exception e) {
                    return ERR_PEM_READ_X509;
                }
            }
            MimeBodyPart encrypted;
            try {
                encrypted = gen.generate(readPart(fileIn),
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());
            } catch (Failure f) {
                throw f;
            } catch (Exception e) {
                throw new Failure(ERR_CMS_ENCRYPT, e);
            }
            try (OutputStream out = new FileOutputStream(fileOut)) {
                writeHeader(out, header);
                encrypted.writeTo(out);
            }
            return SUCCESS;
        } catch (Failure f) {
            return f.status;
        } catch (Exception e) {
            return ERR_IO_EXCEPTION;
        }
    }

    private static MimeBodyPart readPart(String file) throws Failure {
        try (InputStream in = new FileInputStream(file)) {
            return new MimeBodyPart(in);
        } catch (Exception e) {
            throw new Failure(ERR_NO_MIMEFILE, e);
        }
    }

    /**
     * The mail's header lines, without the content fields that the S/MIME entity brings, then
     * MIME-Version. Nothing when there is no header.
     */
    private static void writeHeader(OutputStream out, String header) throws IOException {
        if (header == null) {
            return;
        }
        StringBuilder b = new StringBuilder();
        boolean skip = false;
        for (String line : header.split("\r?\n")) {
            boolean continued = line.startsWith(" ") || line.startsWith("\t");
            if (!continued) {
                String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
                skip = name.length() == 0 || name.equalsIgnoreCase("MIME-Version")
                        || name.regionMatches(true, 0, "Content-", 0, 8);
            }
            if (!skip) {
                b.append(line).append("\r\n");
            }
        }
        b.append("MIME-Version: 1.0\r\n");
        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- receiving ----

    /**
     * Writes the content of the enveloped-data message in inputFile, decrypted with the key of
     * certPemFile, to outputFile. Input that is not enveloped data gives ERR_CMS_DECRYPT, after
     * which the callers try it as signed data.
     */
    @Implementation
    protected int decryptMailByCMS(String certPemFile, String inputFile, String outputFile) {
        try {
            SMIMEEnveloped enveloped;
            try {
                enveloped = new SMIMEEnveloped(readMessage(inputFile));
            } catch (Failure f) {
                throw f;
            } catch (Exception e) {
                return ERR_CMS_DECRYPT;
            }
            Identity id = readPem(certPemFile);
            RecipientInformation recipient = enveloped.getRecipientInfos()
                    .get(new JceKeyTransRecipientId(id.chain.get(0)));
            if (recipient == null) {
                return ERR_NO_MATCHING_RECIPIENT;
            }
            byte[] content;
            try {
                content = recipient.getContent(new JceKeyTransEnvelopedRecipient(id.key));
            } catch (Exception e) {
                return ERR_DECRYPTING_CMS_USING_PRIVATE_KEY;
            }
            Files.write(new File(outputFile).toPath(), content);
            return SUCCESS;
        } catch (Failure f) {
            return f.status;
        } catch (Exception e) {
            return ERR_IO_EXCEPTION;
        }
    }

    /**
     * Checks the signature of the signed message in buff (multipart/signed or signed data) and
     * writes its content to fileOut. Certificates missing from the message are looked for in
     * chainFile. Unless certSave says the signer's certificate is stored already, the certificates
     * go to fileOut + ".pem", signer first, and the result is SUCESS_GET_CERT.
     */
    @Implementation
    protected int verifySignedDataAndGetSigningCert(String buff, String chainFile, String fileOut,
            boolean certSave) {
        try {
            MimeMessage message = readMessage(buff);
            SMIMESigned signed;
            try {
                if (message.isMimeType("multipart/signed")) {
                    signed = new SMIMESigned((MimeMultipart) message.getContent());
                } else {
                    signed = new SMIMESigned(message);
                }
            } catch (Exception e) {
                return ERR_SMIME_READ_CMS;
            }

            List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
            @SuppressWarnings("unchecked")
            Store<X509CertificateHolder> store = signed.getCertificates();
            certs.addAll(store.getMatches(null));
            if (chainFile != null && chainFile.length() > 0 && new File(chainFile).isFile()) {
                certs.addAll(readCertificates(chainFile));
            }

            X509CertificateHolder signer = null;
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return ERR_CMS_VERIFY;
            }
            for (SignerInformation info : signers) {
                X509CertificateHolder cert = null;
                for (X509CertificateHolder c : certs) {
                    if (info.getSID().match(c)) {
                        cert = c;
                        break;
                    }
                }
                if (cert == null) {
                    return ERR_CMS_GET_CERTS;
                }
                try {
                    if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                        return ERR_CMS_VERIFY;
                    }
                } catch (Exception e) {
                    return ERR_CMS_VERIFY;
                }
                if (signer == null) {
                    signer = cert;
                }
            }

            try (OutputStream out = new FileOutputStream(fileOut)) {
                signed.getContent().writeTo(out);
            }
            if (certSave) {
                return SUCCESS;
            }
            try (JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(
                    new FileOutputStream(fileOut + ".pem"), StandardCharsets.US_ASCII))) {
                pem.writeObject(signer);
                for (X509CertificateHolder c : certs) {
                    if (!c.equals(signer)) {
                        pem.writeObject(c);
                    }
                }
            }
            return SUCESS_GET_CERT;
        } catch (Failure f) {
            return f.status;
        } catch (Exception e) {
            return ERR_IO_EXCEPTION;
        }
    }

    private static MimeMessage readMessage(String file) throws Failure {
        try (InputStream in = new FileInputStream(file)) {
            return new MimeMessage(SESSION, in);
        } catch (Exception e) {
            throw new Failure(ERR_NO_MIMEFILE, e);
        }
    }

    /** The certificates of a PEM file, leaving out any key in it. */
    private static List<X509CertificateHolder> readCertificates(String file) throws IOException {
        List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            for (Object o; (o = parser.readObject()) != null;) {
                if (o instanceof X509CertificateHolder) {
                    certs.add((X509CertificateHolder) o);
                }
            }
        }
        return certs;
    }
}
