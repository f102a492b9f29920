package app.json2;

import app.common.Checks;
import app.http.AbstractContent;
import app.jsonstream.JsonStreamFactory;
import app.jsonstream.JsonStreamWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request body that writes one value as JSON, optionally wrapped as the only field of an object.
 */
public class JsonBody extends AbstractContent {
    private final JsonStreamFactory jsonFactory;
    private String rootName;
    private final Object value;
    
    public JsonBody(JsonStreamFactory jsonFactory, Object value) {
        super("application/json; charset=UTF-8");
        this.jsonFactory = Checks.checkNotNull(jsonFactory);
        this.value = Checks.checkNotNull(value);
    }
    
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The writer uses the charset taken from the content type passed to the superclass.
        JsonStreamWriter jsonWriter = jsonFactory.newJsonWriter(outputStream, getCharset());
        
        // Wrap the value in an object under the root name, if one is set
        if (rootName != null) {
            jsonWriter.beginObject();
            jsonWriter.name(rootName);
        }
        
        // Example: with root name "note" the output is {"note": <value>}; with no root name it is
        // the bare value.
        jsonWriter.writeObject(value);
        
        if (rootName != null) {
            jsonWriter.endObject();
        }
        
        // Flushes buffered output to the stream, which is left open.
        jsonWriter.flush();
    }

    public JsonBody setRootName(String rootName) {
        this.rootName = rootName;
        
        return this;
    }
}
