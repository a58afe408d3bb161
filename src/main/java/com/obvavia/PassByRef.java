package com.obvavia;

/**
 * Wrapper to pass values by reference.
 * @param <T> the type of the contained value.
 */
public class PassByRef <T>
{
    /**
     * The value of the contained object.
     */
    public T value;

    /**
     * Constructor.
     */
    public PassByRef()
    {
    }

    /**
     * Constructor.
     */
    public PassByRef(T value)
    {
        this.value = value;
    }

    /**
     * Checks if this class currently has a value.
     * @return True if it has a value, false otherwise.
     */
    public boolean hasValue()
    {
        return this.value != null;
    }
}
