/*
 * Base for queries whose parameters are a QueryConfig built from a parent CursorDaoBase. The
 * builder uses fetchResult to decide whether the config lists the "data" and "error" fields, and
 * KeyedQuery checks that list to choose the root name of a request body. getConfig turns the
 * stored params back into a CursorDaoBase.
 */
package app.query;

import base.Query;
import transport.Client;
import transport.StringDecoder;

import dao.CursorDaoBase;
import dao.QueryConfig;

import java.util.Arrays;
import java.util.Collections;

public abstract class BaseQuery extends Query {

  protected BaseQuery(final BaseQuery.Builder builder) {
    super(builder);
  }

  /**
   * Calls build() on the params each time it is called; the result is not kept.
   */
  public final CursorDaoBase getConfig() {
    return getParams().build();
  }

  @Override public QueryConfig getParams() {
    return (QueryConfig) super.getParams();
  }

  public static abstract class Builder extends Query.Builder {
    protected Builder(final Client client,
        final CursorDaoBase parent,
        final String filter,
        final String name,
        final StringDecoder cache,
        final boolean fetchResult) {
      super(client,
          filter,
          name,
          // Responses are unwrapped from "data" / "error" only when requested.
          new QueryConfig.Builder(parent).withFields(fetchResult
              ? Arrays.asList("data", "error")
              : Collections.<String>emptySet()).build(),
          cache);
    }

    /**
     * Each with* method casts the result of the inherited setter. This throws ClassCastException
     * unless that setter returns a BaseQuery.Builder.
     */
    public BaseQuery.Builder withName(final String name) {
      return (BaseQuery.Builder) super.setName(name);
    }

    public BaseQuery.Builder withCache(final StringDecoder decoder) {
      return (BaseQuery.Builder) super.setCache(decoder);
    }

    public BaseQuery.Builder withPath(final String path) {
      return (BaseQuery.Builder) super.setPath(path);
    }

    public BaseQuery.Builder withFilter(final String filter) {
      return (BaseQuery.Builder) super.setFilter(filter);
    }
  }
}
