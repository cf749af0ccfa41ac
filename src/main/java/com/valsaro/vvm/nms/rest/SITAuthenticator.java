package com.valsaro.vvm.nms.rest;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.sit.SITController;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Authenticator responsible for retrying HTTP requests with added NMS
 * authentication header for SIT.
 *
 * It will make max 2 attempts and then return null to interrupt any further
 * attempts.
 *
 */
public class SITAuthenticator extends BaseAuthenticator implements Authenticator {

	private static final String TAG = SITAuthenticator.class.getSimpleName();
	private static final int MAX_ATTEMPTS = 2;

	private int attempts = 0;
	private Listener listener;
	private SITController sitController;

	/**
	 * @param sitController in order to fetch new SIT token
	 * @param listener in order to notify others on successfully fetched new SIT token
	 */
	public SITAuthenticator(SITController sitController, Listener listener) {
		this.sitController = sitController;
		this.listener = listener;
	}


	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		// The counter is seeded from this request's own chain of prior responses and is checked
		// under the lock, so each request gets its own attempts.
		synchronized (this) {
			attempts = priorResponseCount(response);
			if(hasAttemptsLimitExeeded()){
				return null;
			}
		}
		dumpResponse(response);
		// Blocks the OkHttp thread until the token request reports success or failure, so the
		// rebuilt request can use the new token.
		refreshSitToken();
		VVMLog.d(TAG, "Trying to authenticate with refreshed SIT token");
		// Only the first Authorization header is removed; the token and service name are then
		// added as two separate Authorization headers.
		return response
				.request()
				.newBuilder()
				.removeHeader("Authorization")
				.addHeader("Authorization", getTokenHeaderValue())
				.addHeader("Authorization", getServiceNameHeaderValue())
				.build();
	}

	
	/**
	 * @return <b>true</b> if max number of attempts reached
	 */
	private boolean hasAttemptsLimitExeeded(){
		// With MAX_ATTEMPTS of 2, calls one and two retry, call three returns null and sets the
		// counter back to 0.
		attempts++;
		if(attempts > MAX_ATTEMPTS){
			attempts = 0;
			return true;
		}
		return false;
	}


	private static int priorResponseCount(Response response) {
		int count = 0;
		while ((response = response.priorResponse()) != null) {
			count++;
		}
		return count;
	}


	private void dumpResponse(Response response) {
		VVMLog.d(TAG, "Server error encountered while authenticating, please see below:");
		VVMLog.d(TAG, response.protocol() + " " + response.code() + " " + response.message());
		for (String name : response.headers().names()) {
			VVMLog.d(TAG, name + ": " + response.header(name));
		}
		try{
			// Reading the body consumes it; this response is not used again after the log.
			VVMLog.d(TAG, response.body().string());
		}catch(NullPointerException|IOException npe){
			VVMLog.d(TAG, "Unable to read response message, " + npe.getMessage(), npe);
		}
		VVMLog.d(TAG, "Client will try again with new SIT token.");
	}

	public void refreshSitToken() {
		VVMLog.d(TAG, "Starting refreshing SIT token");
		// Counted down once by success, error or connection error; onMsisdn does not release it,
		// so the wait goes on if only that fires.
		final CountDownLatch sitLatch = new CountDownLatch(1);
		sitController.requestSessionInstanceToken(null, new SITController.Listener() {
			@Override
			public void onSuccess(final String token) {
				setAuthToken(token);
				if (listener != null) {
					listener.onNewSITToken(token);
				}
				VVMLog.d(TAG, "SIT token refreshed");
				sitLatch.countDown();
			}

			@Override
			public void onError(String m) {
				VVMLog.d(TAG, "Unable to refresh SIT token, error message: " + m);
				sitLatch.countDown();
			}

			@Override
			public void onConnectionError(String m) {
				VVMLog.d(TAG, "Unable to refresh SIT token, error message: " + m);
				sitLatch.countDown();
			}

			@Override
			public void onMsisdn(String msisdn) {
				VVMLog.d(TAG, "onMsisdn");
			}
		}, true);

		try {
			sitLatch.await();
		} catch (InterruptedException ie) {
			VVMLog.d(TAG, "Failed to await while refreshing SIT Token", ie);
			// Restores the interrupt flag; the request is still retried with whatever token is
			// current.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Listener for successfully fetched new SIT token.
	 */
	public interface Listener {
		/**
		 * Called when new SIT token from REST API was fetched.
		 *
		 * @param sitToken
		 *            freshly generated SIT token
		 */
		void onNewSITToken(String sitToken);
	}
}
