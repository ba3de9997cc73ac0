package au.com.dorrodor.Common.AMQP;

/**
 * Represents an error using the factory, such as failing to get a connection from the pool.
 */
public class AMQPChannelException extends RuntimeException
{
    public AMQPChannelException(String message, Throwable cause)
    {
        // Unchecked, so pool and factory failures reach callers without a throws clause; the cause
        // is kept.
        super(message, cause);
    }

}
