/*
 * Declares a class with no members, so only the type itself can be referenced.
 */
package it.telvevia.user.constants;

public class PromoTypes {

}
