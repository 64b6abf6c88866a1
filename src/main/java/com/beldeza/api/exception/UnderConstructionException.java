/*
 * Checked exception that carries no fields or message of its own.
 */
package com.beldeza.api.exception;

public class UnderConstructionException extends Exception{
}
