/*
 * Unchecked exception thrown by releaseRef when an object whose count already reached zero is
 * released again.
 */
package com.obvavia;

public class ObjectDisposedException extends RuntimeException
{
}
