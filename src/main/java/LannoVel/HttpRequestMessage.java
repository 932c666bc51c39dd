package LannoVel;

/**
 * One request, made from the settings of its context.
 */
public class HttpRequestMessage
{
  private final HttpTestContext context;

  public HttpRequestMessage(HttpTestContext context)
  {
    this.context = context;
  }

  public HttpTestContext getContext()
  {
    return context;
  }
}
