package ifs.fnd.record;

/**
 * A plug-in that handles custom fields, handed to the framework by its caller.
 */
public interface IFndCustomFieldProvider
{
}
