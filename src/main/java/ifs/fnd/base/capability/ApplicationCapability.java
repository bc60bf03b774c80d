package ifs.fnd.base.capability;

/**
 * The capabilities an application may support. The base context supports none.
 */
public enum ApplicationCapability
{
}
