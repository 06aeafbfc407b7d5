/*
 * Single checked exception type for Connector failures, carrying an optional message and cause.
 */
package nlk.adminservice.gui;

public class ConnectorXcp extends Exception
{
  public ConnectorXcp()
  {
    super();
  }

  public ConnectorXcp(String msg)
  {
    super(msg);
  }

  public ConnectorXcp(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
