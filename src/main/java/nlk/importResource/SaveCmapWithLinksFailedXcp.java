package nlk.importResource;

import edu.cyverix.exception.GenericXcp;

import java.util.Vector;

/**
 * Saving a map together with the resources it links to did not complete: some of the linked
 * resources could not be copied. Carries the exceptions of the copies that failed and the
 * ResourceInfos of the copies that were written.
 */
public class SaveCmapWithLinksFailedXcp extends GenericXcp
{
   public SaveCmapWithLinksFailedXcp(Vector exceptions, Vector destRIs)
   {
      super(buildMessage(exceptions, destRIs));
      _exceptions = exceptions;
      _destRIs = destRIs;
      // Only the first failure becomes the cause; all of them stay in _exceptions. An element that
      // is not a Throwable sets no cause.
      if (exceptions != null && !exceptions.isEmpty() && exceptions.firstElement() instanceof Throwable)
         initCause((Throwable)exceptions.firstElement());
   }

   private static String buildMessage(Vector exceptions, Vector destRIs)
   {
      // A null vector counts as zero.
      int failed = (exceptions == null) ? 0 : exceptions.size();
      int copied = (destRIs == null) ? 0 : destRIs.size();
      StringBuilder sb = new StringBuilder("Saving the map with its linked resources failed: ");
      sb.append(failed).append(" resource(s) could not be copied, ").append(copied).append(" copied");
      // failed > 0 means exceptions is non-null and non-empty here.
      if (failed > 0 && exceptions.firstElement() instanceof Throwable)
         sb.append(" (").append(((Throwable)exceptions.firstElement()).getMessage()).append(')');
      return sb.toString();
   }

   /** The exceptions of the linked resources that could not be copied (may be null). */
   public final Vector _exceptions;
   /** The ResourceInfos of the linked resources that were copied (may be null). */
   public final Vector _destRIs;
}
