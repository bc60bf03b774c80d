package ifs.fnd.remote;

import ifs.fnd.base.FndContext;

/**
 * The context a framework creates for each thread; it adds nothing to FndContext.
 */
public class FndRemoteContext extends FndContext
{
   private static final long serialVersionUID = 1L;
}
