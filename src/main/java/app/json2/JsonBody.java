/*
 * Sends one non-null value as a JSON HTTP body, optionally wrapped as the single field of an outer
 * object keyed by the root name. The constructor fixes the media type to JSON in UTF-8. writeTo
 * streams the value through a generator from the given factory, using the charset from that media
 * type.
 */
package app.json2;

import com.google.api.client.util.Preconditions;
import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;

public class JsonBody extends AbstractHttpContent {
    private final JsonFactory jsonFactory;
    private String rootName;
    private final Object value;
    
    public JsonBody(JsonFactory jsonFactory, Object value) {
        super("application/json; charset=UTF-8");
        this.jsonFactory = Preconditions.checkNotNull(jsonFactory);
        this.value = Preconditions.checkNotNull(value);
    }
    
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // getCharset comes from the media type passed to super, so the bytes are always written as
        // UTF-8.
        JsonGenerator jsonWriter = jsonFactory.createJsonGenerator(outputStream, getCharset());
        
        // Wrap the value in an object under the root name, if one is set
        if (rootName != null) {
            jsonWriter.writeStartObject();
            jsonWriter.writeFieldName(rootName);
        }
        
        jsonWriter.serialize(value);
        
        if (rootName != null) {
            jsonWriter.writeEndObject();
        }
        
        // Flushing pushes buffered output into the stream, and the stream itself is left open. For
        // example, with root name "data" and a value that serializes as {"a":1}, the output is
        // {"data":{"a":1}}.
        jsonWriter.flush();
    }

    /**
     * Returns this so calls can be chained. It must be called before writeTo to have an effect,
     * and null turns the wrapping off again.
     */
    public JsonBody setRootName(String rootName) {
        this.rootName = rootName;
        
        return this;
    }
}
