/*
 * Adds nothing to Part, so concrete subclasses must supply every Part method.
 */
package com.valsaro.vvm.application.mail;

public abstract class BodyPart implements Part {

}
