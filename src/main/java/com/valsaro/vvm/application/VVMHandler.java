/*
 * SAX handler for the server's SOC-code reply. startElement and endElement set flags that tell
 * characters which element's text it is reading. Success is marked by returnCode text of "200" or
 * by any socCode element, and the socCode attributes decide the PVVM free-trial and on-account
 * flags. Call isSuccess after parsing has finished.
 */
package com.valsaro.vvm.application;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the SOC code result returned by the VVM server.
 */
public class VVMHandler extends DefaultHandler {
    /**
     * Nothing here sets this back to false, so once either source marks success it stays true for
     * the rest of the document.
     */
    private boolean mIsSuccess = false;
    /**
     * Set between the start and end of returnCode so characters knows its text belongs to that
     * element; mInErrorMsg does the same for errorMsg.
     */
    private boolean mInReturnCode = false;
    private boolean mInErrorMsg = false;
    private String mErrorMsg;
    private boolean mHasPVM = false;
    private boolean mIsEligibleForFreeTrial = false;
    
    public boolean isSuccess() {
        return mIsSuccess;
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("returnCode")) {
            mInReturnCode = false;
        } else if (localName.equals("errorMsg")) {
            mInErrorMsg = false;
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (localName.equals("returnCode")) {
            mInReturnCode = true;
        } else if (localName.equals("errorMsg")) {
            mInErrorMsg = true;
        } else if (localName.equals("socCode")) {
            mIsSuccess = true;
            
            // Check if element is eligible and visual-voicemail & extract attribute information
            int nArrtibutes = attributes.getLength();
            
            boolean hasPVM = false;
            boolean isEligibleForFreeTrial = false;
            boolean existOnAccount = false;
            
            for (int i = 0; i < nArrtibutes; i++) {
                // Uses the qualified name first and falls back to the local name when a
                // namespace-aware parser leaves the qualified name empty.
                String attrName = attributes.getQName(i);
                
                if (TextUtils.isEmpty(attrName)) {
                    attrName = attributes.getLocalName(i);
                }
                
                String attrValue = attributes.getValue(i);
                
                if (attrName.equals("name")) {
                    // Check for eligibility and name attribute values
                    if (attrValue.equals("PVVM")) {
                        hasPVM = true;
                    } else {
                        // A name other than PVVM returns at once. Flags from any earlier socCode
                        // stay as they were, though mIsSuccess is already true.
                        return;
                    }
                } else if(attrName.equals("eligibleForFreeTrial")){
                    if(attrValue.equals("Y")){
                        isEligibleForFreeTrial = true;
                    } else {
                        isEligibleForFreeTrial = false;
                    }
                } else if(attrName.equals("existsontheaccount")){
                    if(attrValue.equals("Y")){
                        existOnAccount = true;
                    } else {
                        existOnAccount = false;
                    }
                }
            }
            
            // Both flags also require the PVVM name, so attribute order does not matter. Example:
            // name="PVVM" eligibleForFreeTrial="Y" existsontheaccount="N" gives free-trial true
            // and on-account false.
            mIsEligibleForFreeTrial = isEligibleForFreeTrial && hasPVM;
            mHasPVM = existOnAccount && hasPVM;
        }
    }
    
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (mInReturnCode) {
            // Each text chunk is compared with "200" as it arrives; inside errorMsg a chunk
            // replaces mErrorMsg.
            if (String.valueOf(ch, start, length).equals("200")) {
                mIsSuccess = true;
            }
        } else if (mInErrorMsg) {
            mErrorMsg = String.valueOf(ch, start, length);
        }
    }
}
