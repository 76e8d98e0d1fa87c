/*
 * Declares an empty public class in the effects package, with no fields or methods.
 */
package com.lanletix.sealedsouls.effects;

public class BuffManager {
}
