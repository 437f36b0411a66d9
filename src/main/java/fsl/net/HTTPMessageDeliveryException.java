package fsl.net;

/**
 * Thrown when a Message sent over HTTP is not delivered properly.
 */
public class HTTPMessageDeliveryException extends MessageDeliveryException
{
  protected String description;
  
  public HTTPMessageDeliveryException(Address unreachable, String description)
  { super(unreachable);
    this.description = description;
  }
  
  public String getDescription()
  { return description; }
}
