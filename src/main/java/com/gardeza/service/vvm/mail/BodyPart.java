package com.gardeza.service.vvm.mail;

/**
 * Declares nothing of its own. Everything comes from Part.
 */
public abstract class BodyPart implements Part {

}
