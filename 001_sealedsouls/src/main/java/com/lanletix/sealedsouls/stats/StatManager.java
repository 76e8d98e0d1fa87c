/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanletix.sealedsouls.stats;

public class StatManager {

}
