/*
 * Names three kinds of special folder as enum constants.
 */
package com.obvavia;

public enum SpecialFolder
{
    TEMP,
    CACHE,
    DOCUMENTS;
}
