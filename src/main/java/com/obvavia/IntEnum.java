/*
 * Contract for enum-like types that map to an int code, looked up by IntEnumUtil.
 */
package com.obvavia;

public interface IntEnum
{
	int toInt();
}
