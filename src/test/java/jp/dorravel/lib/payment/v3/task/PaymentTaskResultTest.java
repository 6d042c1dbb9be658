/*
 * Checks how PaymentTaskResult and IabResult map codes: the display message for each code, the
 * fallback codes for an unlisted HTTP status and for ofError, and the PaymentState result each
 * answer records. The expected texts are what the string resources resolve to in this test setup.
 */
package jp.dorravel.lib.payment.v3.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.v3.IabResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTaskResultTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachCodeGivesItsMessage() {
		assertEquals("billing status 7 already owned", new IabResult(7, "").getDisplayMessage(context));
		assertEquals("iabhelper status 1003 signature",
				PaymentTaskResult.ofIabResult(new IabResult(-1003, "")).getDisplayMessage(context));
		assertEquals("http status 403", PaymentTaskResult.ofHttpStatus(403).getDisplayMessage(context));
		// An HTTP status without its own message, such as 302, becomes response 600 with the
		// message "302 UNKNOWN ERROR" and the generic "http status xxx" text.
		PaymentTaskResult unknown = PaymentTaskResult.ofHttpStatus(302);
		assertEquals(600, unknown.getResponse());
		assertEquals("302 UNKNOWN ERROR", unknown.getMessage());
		assertEquals("http status xxx", unknown.getDisplayMessage(context));
		assertEquals("billing error general message", new IabResult(9, "").getDisplayMessage(context));
	}

	@Test
	public void ofErrorCarriesTheCallersPlace() {
		PaymentTaskResult result = PaymentTaskResult.ofError("broken");
		// ofError uses response 700 and appends the caller's class, method and file to the
		// message, so the message names this test method.
		assertEquals(700, result.getResponse());
		assertTrue(result.getMessage(), result.getMessage().startsWith("broken " + getClass().getName()
				+ "#ofErrorCarriesTheCallersPlace(PaymentTaskResultTest.java:"));
	}

	@Test
	public void successCancelAndFailureStates() {
		assertTrue(PaymentTaskResult.ofHttpStatus(200).isSuccess());
		assertEquals(PaymentState.RESULT_SUCCESS, PaymentTaskResult.ofHttpStatus(200).getState());
		assertTrue(PaymentTaskResult.ofHttpStatus(403).isFailure());
		assertEquals(PaymentState.RESULT_CANCEL, new IabResult(1, "").getState());
		assertEquals(PaymentState.RESULT_CANCEL, new IabResult(-1005, "").getState());
		// Code 7 is neither success nor cancel, so it is recorded as a failure.
		assertEquals(PaymentState.RESULT_FAILURE, new IabResult(7, "").getState());
		assertFalse(new IabResult(7, "").isCancelled());
	}
}
