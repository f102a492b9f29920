/*
 * A request under a BaseQuery that sends value as a JSON body, when value is non-null, and turns a
 * failed response into an ApiException using the parent's config.
 */
package app.query;

import base.Request;
import transport.Response;

import app.error.ApiException;

import app.json2.JsonBody;

public abstract class KeyedQuery extends Request {
  private final Object value;

  protected KeyedQuery(final BaseQuery parent,
      final String name,
      final String path,
      final Object value,
      final Class responseClass) {
    super(parent,
        name,
        path,
        value != null ? new JsonBody(parent.getConfig(), value).setRootName(
            !parent.getParams().getFields().isEmpty() ? "data" : null) : null,
        responseClass);
    this.value = value;
  }

  public BaseQuery getParentQuery() {
    return (BaseQuery) super.getParent();
  }

  @Override protected ApiException buildRequest(final Response response) {
    return ApiException.fromResponse(getParentQuery().getConfig(), response);
  }

  public KeyedQuery withArgument(final String param, final Object value) {
    return (KeyedQuery) super.putArgument(param, value);
  }
}
