/*
 * Declares a public class in this package with no members of its own.
 */
package com.beldeza.Component;

public class SubTextView {
}
