/*
 * Adds a User-Agent header to each request passing through the OkHttp chain, then proceeds with
 * it. The value is built from the app's package name and version name, the device model and the
 * SDK level. If building it fails, the request goes on unchanged.
 */
package com.valsaro.vvm.nms.rest;

import android.content.Context;
import android.os.Build;

import com.valsaro.vvm.application.VVMLog;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Responsible for adding User-Agent header to outcoming requests.
 *
 *
 */
public class UserAgentInterceptor implements Interceptor {

	private static final String TAG = UserAgentInterceptor.class.getSimpleName();
	private static final String USER_AGENT_HEADER = "User-Agent";
	/**
	 * Gives name/version (model; sdk), e.g. package com.x at version 1.2 on model M with SDK 28
	 * yields com.x/1.2 (M; 28).
	 */
	private static final String USER_AGENT_VALUE_PATTERN = "%1$s/%2$s (%3$s; %4$d)";

	private Context context;

	public UserAgentInterceptor(Context context) {
		this.context = context;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		try {
			String packageName = context.getPackageName();
			String appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			String model = Build.MODEL;
			int sdkVersion = Build.VERSION.SDK_INT;
			String userAgent = String.format(Locale.getDefault(), USER_AGENT_VALUE_PATTERN, packageName, appVersion, model,
					sdkVersion);
			VVMLog.d(TAG, "Adding header: " + USER_AGENT_HEADER + ", " + userAgent);
			// addHeader appends rather than replaces, so a User-Agent already on the request is
			// kept beside this one.
			request = request.newBuilder().addHeader(USER_AGENT_HEADER, userAgent).build();
		} catch (Exception e) {
			// Any failure is only logged, since the header is optional.
			VVMLog.d(TAG, "Unable to add an optional header " + USER_AGENT_HEADER + ": " + e.getMessage(), e);
		}
		return chain.proceed(request);
	}
}
