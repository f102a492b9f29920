/*
 * Base for typed API requests built on KeyedQuery, with the usual query options declared as @Key
 * fields, the token one under the name oauth_token. The parent is narrowed to ApiClient, and
 * setFields and setParameter return the request so calls can be chained.
 */
package api;

import app.query.BaseQuery;
import app.query.KeyedQuery;

import mapping.Key;

public abstract class AbstractApiRequest<T> extends KeyedQuery<T> {
    @Key private String alt;
    @Key private String fields;
    @Key private String key;
    @Key("oauth_token") private String oauthToken;
    @Key private Boolean prettyPrint;
    @Key private String quotaUser;
    @Key private String userIp;

    public AbstractApiRequest(ApiClient client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    @Override
    public final ApiClient getRequest() {
        return (ApiClient) super.getParent();
    }

    public AbstractApiRequest setParameter(String name, Object value) {
        return (AbstractApiRequest) super.withArgument(name, value);
    }

    public AbstractApiRequest setFields(String fields) {
        this.fields = fields;
        return this;
    }

    /**
     * Delegates to getRequest, which reads super.getParent() rather than this override, so the
     * narrowed parent is returned without recursing.
     */
    @Override
    public BaseQuery getParent() {
        return getRequest();
    }
}
