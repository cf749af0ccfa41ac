/*
 * SAX handler that fills one ProvisioningApiResponse while a provisioning XML document is parsed;
 * getParsedResponse returns that response afterwards. startElement and endElement switch the
 * inReturnCode and inErrorMsg flags so that characters knows where to store text, and a returnCode
 * of "200" sets isSuccess. A socCode element also sets isSuccess. If its name attribute is PVVM,
 * the element's free-trial and existing-service attributes are copied into the response. The
 * response is created once and never reset, so each parse needs a new handler.
 */
package com.valsaro.vvm.application.provisioning;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The android implementation of the default SAX handler does nothing. Here, we override
 * the extra methods we care about, which in this case are:
 * 1) startElement
 * 2) endElement
 * 3) characters
 */
public class VVMHandler extends DefaultHandler {

	private final ProvisioningApiResponse mParsedResponse;
	
	public VVMHandler() {
		mParsedResponse = new ProvisioningApiResponse();
	}
	
	public ProvisioningApiResponse getParsedResponse() {
		return mParsedResponse;
	}
	
	@Override
	public void endElement(String namespaceURI, String theName, String qName) throws SAXException
	{
		// Clearing the flag ends text capture, so text after the closing tag is not written into
		// returnCode or errorMsg.
		if (theName.equals(ProvisioningApiContract.TAG_RETURN_CODE)){
			mParsedResponse.inReturnCode = false;
		}
		else if (theName.equals(ProvisioningApiContract.TAG_ERROR_MESSAGE)) {
			mParsedResponse.inErrorMsg = false;
		}
	}

	private static final String soccodeTagLiteral = "socCode";
	private static final String voicePVMLiteral = "PVVM";

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals(ProvisioningApiContract.TAG_RETURN_CODE)) {
			mParsedResponse.inReturnCode = true;
		}
		else if (localName.equals(ProvisioningApiContract.TAG_ERROR_MESSAGE)) {
			mParsedResponse.inErrorMsg = true;
		}
		else if (localName.equals(soccodeTagLiteral)) {		
			
			// Set at every socCode, including one the loop below leaves through the early return.
			// A later returnCode text can still overwrite it.
			mParsedResponse.isSuccess = true;
			
			// We found a socCode tag... determine if it is the PVVM service
			String personalAttribute = "name";
			String personalAttrValue = voicePVMLiteral;
			String freeTrialAttr = "eligibleForFreeTrial";
            String freeTrialAttrValue = "Y";
            String hasPvmAttr = "existsontheaccount";
            String hasPvmAttrValue = "Y";
			int numAttrs = attributes.getLength();			
			boolean isPertinentAttribute = false;
            boolean isEligibleForFreeTrial = false;
            boolean hasPVVM = false;
			for (int i = 0; i < numAttrs; i++) {
				String attributeTag = attributes.getQName(i);				
				// Prefers the qualified name and falls back to the local name when the qualified
				// name is empty.
				if (TextUtils.isEmpty(attributeTag)) {
					attributeTag = attributes.getLocalName(i);
				}
				String attributeValue = attributes.getValue(i);
				
				// Any name other than PVVM returns at once and leaves the response fields from
				// earlier elements unchanged. Attributes read before name don't matter, because
				// results are written only after the loop.
				if (attributeTag.equals(personalAttribute)) {
					if (attributeValue.equals(personalAttrValue)) {
						isPertinentAttribute = true;
					} else {
						// early return, we don't care about this socCode element
						return;
					}
				}
				else if (attributeTag.equals(freeTrialAttr)) {
                    isEligibleForFreeTrial = attributeValue.equals(freeTrialAttrValue);
                } 
                else if (attributeTag.equals(hasPvmAttr)) {
                	hasPVVM = attributeValue.equals(hasPvmAttrValue);
                } 
			}
			
            // Both flags require name="PVVM". For example, name=PVVM, eligibleForFreeTrial=Y and
            // existsontheaccount=N give true and false. A socCode with no name attribute writes
            // false to both, overwriting an earlier PVVM result.
            mParsedResponse.isEligibleForFreeTrial = isPertinentAttribute && isEligibleForFreeTrial;
            mParsedResponse.hasPVM = isPertinentAttribute && hasPVVM;

		} // end else if
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (mParsedResponse.inReturnCode) {
			// The text is compared exactly with "200": "200" sets isSuccess true, while "500" or
			// "200" padded with whitespace sets it false.
			mParsedResponse.returnCode = String.valueOf(ch, start, length);
			mParsedResponse.isSuccess = ProvisioningApiContract.RETURN_CODE_VALUE_SUCCESS.equals(mParsedResponse.returnCode);
		}
		else if (mParsedResponse.inErrorMsg) {
			// errorMsg holds the text passed to the most recent call made inside the errorMsg
			// element.
			mParsedResponse.errorMsg = String.valueOf(ch, start, length);
		}
	}

}
