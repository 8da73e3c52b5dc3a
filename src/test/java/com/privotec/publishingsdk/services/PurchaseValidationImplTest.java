/*
 * Checks PurchaseValidationImpl against a local ValidationServer. The tests cover the answers it
 * gives before and after the remote configuration arrives, how the server's verdict or failure
 * turns into the valid flag and analytics records, and which host each account setting reaches.
 * The delegate flattens each answer to "price,currency,productId,valid" and queues it, so tests
 * read answers in the order they came. A new server starts before each test and is closed after
 * it.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.privotec.stubs.ValidationServer;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PurchaseValidationImplTest extends GameHost {
    private ValidationServer validationServer;
    /**
     * Unbounded and thread-safe, because answers can come from whatever thread calls the delegate.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * A null argument would show here as "null", so the "NA" in expected answers comes from
     * PurchaseValidationImpl itself.
     */
    private final PurchaseValidationDelegate delegate =
            (price, currency, productId, valid) -> answers.add(price + "," + currency + "," + productId + "," + valid);

    @Before
    public void startValidationServer() throws Exception {
        validationServer = new ValidationServer();
    }

    @After
    public void stopValidationServer() {
        validationServer.close();
    }

    /** Created as a game creates it, with its store and the purchaseValidation section of its settings. */
    private PurchaseValidationImpl purchaseValidation(String store, String section) throws Exception {
        JSONObject settings = new JSONObject("{\"purchaseValidation\": {" + section + "}}");
        return new PurchaseValidationImpl(new PublishingSDKAppInfo(activity), store, Utils.jsonKeyValueToMap(settings));
    }

    /**
     * Waits up to ten seconds for answers that need a server round trip; on timeout the test fails
     * with "no answer".
     */
    private String answer() throws InterruptedException {
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    @Test
    public void earlyAnswersComeAtOnceUntilTheFetchedConfigurationActivatesIt() throws Exception {
        // The fetched configuration turns validation on, but with a consent form it arrives only
        // after setConsent below.
        serveConfiguration("{\"purchaseValidation\": {\"active\": true}}");
        // With a consent form the configuration is fetched only once the game records consent.
        startSdk("\"consent\": {\"formType\": \"CONSENT\"}");
        PurchaseValidationImpl inactive = purchaseValidation("google", "\"active\": false, \"responseInCaseServiceNotActive\": false");
        inactive.validateReceiptAndReport(delegate, "token", null, null, null);
        // poll does not wait, so this answer came back during the call; null price, currency and
        // product all become NA.
        assertEquals("NA,NA,NA,false", answers.poll());
        // The amazon store is answered false at once, even with full purchase details.
        purchaseValidation("amazon", "").validateReceiptAndReport(delegate, "token", "0.99", "USD", "gems");
        assertEquals("0.99,USD,gems,false", answers.poll());
        PurchaseValidationImpl google = purchaseValidation("google", "");
        google.validateReceiptAndReport(delegate, "token", "0.99", "USD", null);
        // With validation left on, a null product id or an empty token is still answered at once
        // with false.
        assertEquals("0.99,USD,NA,false", answers.poll());
        google.validateReceiptAndReport(delegate, "", "0.99", null, "gems");
        assertEquals("0.99,NA,gems,false", answers.poll());
        // None of the four early answers reached the server.
        assertTrue(validationServer.hosts().isEmpty());

        ServiceManager.instance().getConsentInstructor().setConsent(ConsentType.PA);
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        // After the ready message, the fetched active setting overrides the object's own false, so
        // the same instance now calls the server.
        await(() -> unityMessages().contains("PSDK.OnPSDKReady()"));
        inactive.validateReceiptAndReport(delegate, "token", "0.99", "USD", "gems");
        // The server answered false because no receipt was verified; one request has reached it.
        assertEquals("0.99,USD,gems,false", answer());
        assertEquals(1, validationServer.hosts().size());
    }

    @Test
    public void theServerAnswerDecidesAndIsReported() throws Exception {
        serveConfiguration("{" + analyticsConfiguration("") + "}");
        startSdk("");
        // When the server fails, the answer falls back to this setting, true.
        PurchaseValidationImpl validation = purchaseValidation("google", "\"responseInCaseServerFailure\": true");
        validation.validateReceiptAndReport(delegate, "unpaid", "0.99", "USD", "gems");
        assertEquals("0.99,USD,gems,false", answer());
        // From here on the server accepts the receipt "paid".
        validationServer.verify("paid");
        validation.validateReceiptAndReport(delegate, "paid", "0.99", "USD", "gems");
        assertEquals("0.99,USD,gems,true", answer());
        // After replayResponses the same "paid" receipt is expected to be answered false.
        validationServer.replayResponses();
        validation.validateReceiptAndReport(delegate, "paid", "0.99", "USD", "gems");
        assertEquals("0.99,USD,gems,false", answer());
        // A 500 answer takes the fallback, true, and is logged as "no response" rather than "yes".
        validationServer.failWith(500);
        validation.validateReceiptAndReport(delegate, "paid", "0.99", "USD", "gems");
        assertEquals("0.99,USD,gems,true", answer());

        // One status per call, in call order.
        List<JSONObject> statuses = awaitRecords("receiptStatus", 4);
        String[] expected = {"no", "yes", "no", "no response"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], statuses.get(i).getJSONObject("params").getString("Status"));
        }
        List<JSONObject> valid = records("reportValidPurchase");
        // Only the server-verified answer counts as a valid purchase; the fallback true does not
        // add a record.
        assertEquals(1, valid.size());
        assertEquals("gems", valid.get(0).getJSONObject("params").getString("Product ID"));
    }

    @Test
    public void theAccountPicksItsHost() throws Exception {
        startSdk("");
        // Accounts paired with expected hosts: no account key and the unlisted "Another" both go
        // to rvs.example.
        String[][] accounts = {{null, "rvs.example"}, {"PrivoTec", "rvs-a.example"}, {"coco play", "rvs-b.example"},
                {"Sunstorm", "rvs-c.example"}, {"Another", "rvs.example"}};
        for (String[] account : accounts) {
            purchaseValidation("google", account[0] == null ? "" : "\"account\": \"" + account[0] + "\"")
                    .validateReceiptAndReport(delegate, "token", "0.99", "USD", "gems");
            // Waiting for the answer makes sure this call's request is the last host recorded.
            answer();
            List<String> hosts = validationServer.hosts();
            // The account name labels the failure; it is null for the first row.
            assertEquals(account[0], account[1], hosts.get(hosts.size() - 1));
        }
    }
}
