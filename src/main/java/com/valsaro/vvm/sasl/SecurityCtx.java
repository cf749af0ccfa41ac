package com.valsaro.vvm.sasl;

/**
 * Interface to the security context, depending on which implementation  
 * of the authentication mechanism is used. 
 */
interface SecurityCtx {

}
