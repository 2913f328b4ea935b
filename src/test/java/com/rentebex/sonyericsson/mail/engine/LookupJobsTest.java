/*
 * Robolectric tests of the one-off requests the screens send to the server through
 * SyncControllerService: recipient lookup and free/busy, certificate validation, and setting and
 * reading out-of-office. Each test starts a fake server, creates the account through the engine
 * and syncs every folder. Each request is run inside awaitBroadcast, which waits for a DONE or
 * FAILED broadcast named after the action. The job object or the broadcast intent is then checked.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;
import easserver.Store;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The requests the screens make of the server: recipients, certificates, out of office. */
@RunWith(RobolectricTestRunner.class)
public class LookupJobsTest {

    /**
     * Prefix of the broadcast actions each request ends with; DONE or FAILED plus the request's
     * name is appended to it.
     */
    private static final String ACTION = "com.rentebex.sonyericsson.mail.intent.action.";

    private EasServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void recipientsResolveAndShowWhenTheyAreBusy() {
        // A one-element array, because the lambda cannot assign a local variable but can store
        // into an array slot.
        ResolveRecipientJob[] job = new ResolveRecipientJob[1];
        TestAccounts.awaitBroadcast(() -> job[0] = SyncControllerService.requestResolveRecipient(context,
                new ArrayList<>(List.of("dana@example.test", "Casey"))), ACTION + "RESOLVE_RECIPIENTS_DONE",
                ACTION + "RESOLVE_RECIPIENTS_FAILED");

        // Results follow request order: the full address first, then the bare name "Casey", which
        // gets a different status.
        List<ResolveRecipientJob.ResolveRecipients> found = job[0].getAddressCheckResult();
        assertEquals(1, found.get(0).getStatus());
        assertEquals("Dana Okafor", found.get(0).getRecipient().get(0).displayName);
        assertEquals(2, found.get(1).getStatus());

        // the seeded review is tomorrow from 10 to 11 (UTC): busy in the third and fourth half hour from 9
        Store.Item review = server.store.folder(8).items.values().iterator().next();
        // The first eight characters of StartTime are yyyyMMdd. They become
        // yyyy-MM-ddT09:00:00.000Z, and replacing "T09:" with "T12:" makes a three-hour window.
        String day = TestAccounts.field(review, "StartTime").substring(0, 8);
        String from = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + "T09:00:00.000Z";
        String to = from.replace("T09:", "T12:");
        TestAccounts.awaitBroadcast(() -> job[0] = SyncControllerService.requestFreeBusyStatus(context,
                new ArrayList<>(List.of("blake@example.test")), from, to), ACTION + "RESOLVE_RECIPIENTS_DONE",
                ACTION + "RESOLVE_RECIPIENTS_FAILED");

        // The three-hour window gives six half-hour slots, one character each. The review fills
        // the slots from 10:00 to 11:00.
        assertEquals("002200", job[0].getAddressCheckResult().get(0).getRecipient().get(0).mergedFreeBusy);
    }

    @Test
    public void expiredSignerCertificateIsReported() throws Exception {
        // a signer's certificate that ran out yesterday, as SignatureInfo sends it
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name kim = new X500Name("CN=Kim Park");
        long now = System.currentTimeMillis();
        String[] certificate = {Base64.getEncoder().encodeToString(new JcaX509v3CertificateBuilder(kim, BigInteger.ONE,
                new Date(now - 3 * 86400000L), new Date(now - 86400000L), kim, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded())};

        // Only the certificate array is passed; the second argument is null. The reply list holds
        // one value, for the single certificate.
        Intent done = TestAccounts.awaitBroadcast(() -> SyncControllerService.requestValidateCert(context, null, certificate),
                ACTION + "VALIDATE_CERT_DONE", ACTION + "VALIDATE_CERT_FAILED");

        assertEquals(List.of(7), done.getIntegerArrayListExtra("ValidateCertificate"));
    }

    @Test
    public void outOfOfficeIsSetAndReadBack() {
        // as OutOfOfficeActivity sets it
        Intent set = new Intent().putExtra("OofState", 1)
                .putExtra("StartTime", "2025-03-10T08:00:00.000Z").putExtra("EndTime", "2025-03-14T17:00:00.000Z")
                .putExtra("InternalEnabled", true).putExtra("InternalReplyMessage", "Away until Monday")
                .putExtra("InternalBodyType", "TEXT")
                .putExtra("ExternalKnownEnabled", false).putExtra("ExternalKnownReplyMessage", "")
                .putExtra("ExternalKnownBodyType", "TEXT")
                .putExtra("ExternalUnknownEnabled", false).putExtra("ExternalUnknownReplyMessage", "")
                .putExtra("ExternalUnKnownBodyType", "TEXT");
        // The read is made only after SET_OOF_DONE has arrived, so it sees the state that was
        // stored.
        Intent done = TestAccounts.awaitBroadcast(() -> SyncControllerService.requestSetOofInfo(context, set),
                ACTION + "SET_OOF_DONE", ACTION + "SET_OOF_FAILED");
        assertEquals(ACTION + "SET_OOF_DONE", done.getAction());

        Intent got = TestAccounts.awaitBroadcast(() -> SyncControllerService.requestGetOofInfo(context),
                ACTION + "GET_OOF_DONE", ACTION + "GET_OOF_FAILED");

        // The reply uses its own keys, such as OofEndTime and InternalUserMessageEnabled, not the
        // keys used to set the values.
        assertEquals(1, got.getIntExtra("OofState", -1));
        assertEquals("2025-03-14T17:00:00.000Z", got.getStringExtra("OofEndTime"));
        assertEquals(true, got.getBooleanExtra("InternalUserMessageEnabled", false));
        assertEquals("Away until Monday", got.getStringExtra("InternalUserReplyMessage"));
    }
}
