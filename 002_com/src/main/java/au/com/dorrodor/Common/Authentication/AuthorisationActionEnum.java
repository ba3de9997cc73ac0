package au.com.dorrodor.Common.Authentication;

// An enumerated list for objects that define a simple
// data access action; read, write, or delete.
public enum AuthorisationActionEnum
{
    /**
     * The action passed when resolving the roles required for a context.
     */
    READ, WRITE, DELETE
}
