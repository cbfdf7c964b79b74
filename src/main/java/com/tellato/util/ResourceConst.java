/*
 * Declares a class with no fields or methods.
 */
package com.tellato.util;

public class ResourceConst {

}
