package com.valsaro.vvm.nms.rest.security;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.nms.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Responsible for reading security configuration XML.<br>
 * <br>
 * It is able to read whole configuration.<br>
 * Is also able to partially read:
 * <ul>
 * <li>a set of Root Certificates, {@link #certificates}</li>
 * <li>a set of URLs, {@link #urls}</li>
 * </ul>
 *
 */
public class SecurityConfigReader {

	public static final String ROOT_TAG = "root";
	public static final String URL_TAG = "url";

	List<String> certificates = new ArrayList<>(8);
	List<String> urls = new ArrayList<>(8);

	private final Context context;

	public SecurityConfigReader(Context context) {
		this.context = context;
	}

	public void loadFromXml() throws IOException, XmlPullParserException {
		XmlResourceParser parser = context.getResources().getXml(R.xml.root_ca);
		// Holds the last start tag, so text goes to the tag that opened before it.
		String tagName = "";

		int eventType = parser.next();
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlResourceParser.START_TAG:
				tagName = parser.getName();
				checkUrlTag(parser, tagName);
				break;

			case XmlResourceParser.TEXT:
				// The text of root tags is collected as certificates.
				checkRootCertTag(parser, tagName);
				break;

			default:
				break;
			}

			eventType = parser.next();
		}

		// Not reached if parsing throws, so the parser stays open then.
		parser.close();
	}

	private void checkUrlTag(XmlResourceParser parser, String tagName) {
		if (!tagName.equals(URL_TAG)) {
			return;
		}

		// May be null when the tag has no name attribute; it is added anyway.
		String urlName = parser.getAttributeValue(null, "name");

		// add url to url List
		urls.add(urlName);
		if (Build.DEBUG) {
			VVMLog.v("VVM", "XML NAME : " + urlName);
		}

	}

	private void checkRootCertTag(XmlResourceParser parser, String tagName) {
		if (!tagName.equals(ROOT_TAG)) {
			return;
		}
		// add certificate to certificate List
		String certDerEncoded = parser.getText();

		certificates.add(certDerEncoded);
		if (Build.DEBUG) {
			VVMLog.v("VVM", "XML ROOT CA : " + certDerEncoded);
		}

	}
}
