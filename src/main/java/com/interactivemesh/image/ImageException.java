/*
 * Unchecked exception with a message, a cause or both; only code in this package can construct it.
 */
package com.interactivemesh.image;

public final class ImageException extends RuntimeException
{
    ImageException( final String message )
    {
        super( message );
    }

    ImageException( final String message, final Throwable e )
    {
        super( message, e );
    }

    ImageException( final Throwable e )
    {
        super( e );
    }
}
