/*
 * Fills one ProvisioningApiResponse from SAX callbacks, returned by getParsedResponse after
 * parsing. startElement and endElement raise and clear the inReturnCode and inErrorMsg flags, and
 * characters uses them to choose which field takes the text. A socCode element marks success and,
 * when named PVVM, sets the trial and account flags.
 */
package com.gardeza.service.vvm.provisioning;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class introduces methods for parsing XML response
 * by setting and implementing such callback methods as
 * startElement, endElement, characters.
 */
public class VVMHandler extends DefaultHandler {

    /**
     * Never reset, so fields from an earlier parse persist if the handler is reused.
     */
    private final ProvisioningApiResponse mParsedResponse = new ProvisioningApiResponse();

    public ProvisioningApiResponse getParsedResponse() {
        return mParsedResponse;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.equals("returnCode")) {
            mParsedResponse.inReturnCode = true;
        } else if (localName.equals("errorMsg")) {
            mParsedResponse.inErrorMsg = true;
        } else if (localName.equals("socCode")) {
            // Set before attributes are read, so it stays true even when the soc is not PVVM; a
            // later returnCode text overwrites it.
            mParsedResponse.isSuccess = true;

            //read list of attributes and get its values
            boolean isPVMSoc = false;
            boolean isEligibleForFreeTrial = false;
            boolean socExists = false;
            final int attrLength = attributes.getLength();
            for (int i = 0; i < attrLength; ++i) {
                String attrName = attributes.getQName(i);
                if (TextUtils.isEmpty(attrName)) {
                    // Uses the local name when the qualified name is empty.
                    attrName = attributes.getLocalName(i);
                }
                final String attrValue = attributes.getValue(i);

                // Attributes are read in order, so flags seen before a non-PVVM name are dropped;
                // a socCode with no name attribute writes both flags false.
                if (attrName.equals("name")) {
                    if (attrValue.equals("PVVM")) {
                        isPVMSoc = true;
                    } else {
                        // not the PVVM soc: leave the parsed flags untouched
                        return;
                    }
                } else if (attrName.equals("eligibleForFreeTrial")) {
                    isEligibleForFreeTrial = attrValue.equals("Y") ? true : false;
                } else if (attrName.equals("existsontheaccount")) {
                    socExists = attrValue.equals("Y") ? true : false;
                }
            }//for (int i = 0; i < attrLength; ++i)
            
            // Example: name=PVVM, eligibleForFreeTrial=Y, existsontheaccount=N gives
            // isEligibleForFreeTrial true and hasPVM false.
            mParsedResponse.isEligibleForFreeTrial = isEligibleForFreeTrial && isPVMSoc;
            mParsedResponse.hasPVM = socExists && isPVMSoc;
        }//if(localName.equals("returnCode")) {...} else {...}
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("returnCode")) {//return code can either be 200 or failure code
            mParsedResponse.inReturnCode = false;
        } else if (localName.equals("errorMsg")) {
            mParsedResponse.inErrorMsg = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (mParsedResponse.inReturnCode) {
            // Each text chunk replaces returnCode, and isSuccess becomes true only for exactly
            // "200".
            mParsedResponse.returnCode = String.valueOf(ch, start, length);
            mParsedResponse.isSuccess = ("200".equals(mParsedResponse.returnCode));
        } else if (mParsedResponse.inErrorMsg) {
            mParsedResponse.errorMsg = String.valueOf(ch, start, length);
        }
    }
}
