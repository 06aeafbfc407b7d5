package nlk.mom;

import nlk.base.ResourceInfo;

/**
 * This can be extended to implement customized folder recursers.
 * Declares the hooks used for depth first recursion into a folder in MOM.
 * Not to be used by normal applications; use FolderRecurser instead.
 */
public abstract class AbstractFolderRecurser
{

    /**
     * Called to visit the rInfo resource.
     * This is extended in subclasses to do useful actions.
     * @param rInfo The resource info object to visit.
     */
    protected abstract void visitResource(ResourceInfo rInfo);


    /**
     * Called after returning from a folder.
     */
    protected abstract void returnedFromRecursion();


    /**
     * Starts the recursion; called by subclasses when the job is ready to be started.
     */
    protected abstract void startRecursion(String progressMsg);

}
