package app.http;

import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.UrlEncodedContent;

import java.io.IOException;

/**
 * Sends a request as POST and passes its real method in the
 * X-HTTP-Method-Override header when the method has to be overridden.
 */
public final class HttpMethodOverrideInterceptor implements HttpExecuteInterceptor, HttpRequestInitializer {

  private final boolean overrideAll;

  public HttpMethodOverrideInterceptor() { this(false); }

  /**
   * The public constructor passes false, so only long GETs and methods the transport lacks are
   * overridden.
   */
  HttpMethodOverrideInterceptor(boolean overrideAll) {
    this.overrideAll = overrideAll;
  }

  /**
   * Registers this interceptor on the request.
   */
  @Override
  public void initialize(HttpRequest request) {
    request.setInterceptor(this);
  }

  @Override
  public void intercept(HttpRequest request) throws IOException {
    if (!needsOverride(request)) {
      return;
    }

    // Read before setRequestMethod, because the header has to carry the method the caller asked for.
    String originalMethod = request.getRequestMethod();
    request.setRequestMethod("POST");
    request.getHeaders().set("X-HTTP-Method-Override", originalMethod);

    switch (originalMethod) {
      case "GET":
        // For GET, move the URL parameters into the request body.
        request.setContent(new UrlEncodedContent(request.getUrl().clone()));
        // Cleared only after cloning, because the body holds the copy; clearing first would send
        // an empty body.
        request.getUrl().clear();
        break;

      default:
        // Other methods get an empty body if they have none.
        if (request.getContent() == null) {
          request.setContent(new EmptyContent());
        }
        break;
    }
  }

  private boolean needsOverride(HttpRequest request) throws IOException {
    String method = request.getRequestMethod();

    // Never override POST, it is already what is needed.
    if (method.equals("POST")) {
      return false;
    }

    if (method.equals("GET")) {
      // Override GET if its URL is longer than 2048 characters.
      int QUERY_SIZE = 2048;
      if (request.getUrl().build().length() > QUERY_SIZE) {
        return true;
      }
    } else if (overrideAll) {
      // If asked to override all, do so.
      return true;
    }

    // Otherwise override only if the transport does not support the method.
    return !request.getTransport().supportsMethod(method);
  }
}
