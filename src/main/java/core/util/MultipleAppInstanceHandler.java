package core.util;

/**
 * Consulted by CoreStarter when another instance of the application is already running.
 */
public interface MultipleAppInstanceHandler
{
   /** True lets this second instance start; false makes it exit. */
   public boolean checkIfMultipleInstancesShouldBeAllowed();
}
