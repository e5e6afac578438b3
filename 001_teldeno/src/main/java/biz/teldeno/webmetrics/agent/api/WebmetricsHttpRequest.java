package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.io.ClonedInputStream;
import biz.teldeno.wpm.api.Bytes;
import biz.teldeno.wpm.api.DataFile;
import biz.teldeno.wpm.api.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A request of {@link WebmetricsHttpClient}: a script builds it up (headers, parameters, body,
 * file uploads) and sends it with {@link #execute()}.  The checks of the response (expected
 * status, text, redirect location) travel with it.  For a request relayed by the proxy, the
 * browser's body is read from the request input stream and the response goes to the output
 * stream, with the {@link RequestCallback} told of its parts.
 * <p>
 * Parameters go into a form body when the method carries a body and nothing else fills it,
 * otherwise into the query string.  When content is captured, a body the parameters did not make
 * (they are recorded as parameters already) is sent through a {@link ClonedInputStream}, whose
 * copy is then available from {@link #getCopy()}.
 */
public class WebmetricsHttpRequest implements HttpRequest {

    private HttpRequestBase method;
    private final WebmetricsHttpClient client;
    private int expectedStatusCode;
    private String expectedLocation;
    private String verificationText;
    private final boolean captureContent;
    private RequestCallback requestCallback;
    private OutputStream outputStream;
    private InputStream requestInputStream;
    private final List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
    private byte[] body;
    private String bodyContentType;
    private final List<FileUpload> fileUploads = new ArrayList<FileUpload>();
    private boolean multiPart;
    /**
     * Set once the parameters are in the query, so a second addBodyToRequest does not add them
     * again.
     */
    private boolean queryParametersAdded;
    /**
     * Filled only when content is captured and a body other than the form is sent.
     */
    private ByteArrayOutputStream copy;

    private static class FileUpload {
        final String paramName;
        final DataFile file;
        final String contentType;

        FileUpload(String paramName, DataFile file, String contentType) {
            this.paramName = paramName;
            this.file = file;
            this.contentType = contentType;
        }
    }

    public WebmetricsHttpRequest(HttpRequestBase method, WebmetricsHttpClient client, int expectedStatusCode,
            boolean captureContent) {
        this.method = method;
        this.client = client;
        this.expectedStatusCode = expectedStatusCode;
        this.captureContent = captureContent;
    }

    public HttpRequestBase getMethod() {
        return method;
    }

    public void setMethod(HttpRequestBase method) {
        this.method = method;
    }

    @Override
    public String getUrl() {
        return method.getURI().toString();
    }

    public String getVerificationText() {
        return verificationText;
    }

    @Override
    public void setVerificationText(String verificationText) {
        this.verificationText = verificationText;
    }

    public int getExpectedStatusCode() {
        return expectedStatusCode;
    }

    public void setExpectedStatusCode(int expectedStatusCode) {
        this.expectedStatusCode = expectedStatusCode;
    }

    public String getExpectedLocation() {
        return expectedLocation;
    }

    public void setExpectedLocation(String expectedLocation) {
        this.expectedLocation = expectedLocation;
    }

    public RequestCallback getRequestCallback() {
        return requestCallback;
    }

    public void setRequestCallback(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    /**
     * @return where the response body is copied to; null to keep it in memory for the response
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * @return the body of a relayed request as the client (browser) sends it, or null
     */
    public InputStream getRequestInputStream() {
        return requestInputStream;
    }

    public void setRequestInputStream(InputStream requestInputStream) {
        this.requestInputStream = requestInputStream;
    }

    public List<NameValuePair> getRequestParameter() {
        return requestParameters;
    }

    /**
     * @return the body as it was sent, when content is captured; else null
     */
    public ByteArrayOutputStream getCopy() {
        return copy;
    }

    @Override
    public void addRequestHeader(String header, String value) {
        // Any header of the same name is kept, and both are sent.
        method.addHeader(header, value);
    }

    @Override
    public void appendRequestHeader(String header, String value) {
        // setHeader replaces the first header of that name, or adds one when there is none.
        method.setHeader(header, value);
    }

    @Override
    public void addRequestHeaders(NativeObject js) {
        for (Map.Entry<String, String> entry : toStrings(js)) {
            addRequestHeader(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void removeHeader(String headerName) {
        method.removeHeaders(headerName);
    }

    @Override
    public boolean hasHeader(String headerName) {
        return method.containsHeader(headerName);
    }

    @Override
    public void addRequestParameter(String name, String value) {
        requestParameters.add(new BasicNameValuePair(name, value));
    }

    @Override
    public void addRequestParameters(NativeObject js) {
        for (Map.Entry<String, String> entry : toStrings(js)) {
            addRequestParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Entries follow the object's ids. A null object gives none.
     */
    private static List<Map.Entry<String, String>> toStrings(NativeObject js) {
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();
        if (js == null) {
            return entries;
        }
        for (Object id : js.getIds()) {
            // Array-like objects have Integer ids and are looked up by index, the rest by name.
            // E.g. {a: 1} gives a=1, and ["x"] gives 0=x.
            Object value = id instanceof Integer ? js.get((Integer) id, js) : js.get(id.toString(), js);
            // null and undefined become a null value rather than the text "undefined".
            String text = (value == null || value instanceof Undefined) ? null
                    : Context.toString(value);
            entries.add(new AbstractMap.SimpleEntry<String, String>(id.toString(), text));
        }
        return entries;
    }

    @Override
    public void setRequestBody(Object body, String contentType, String charset) {
        // A Java object passed from the script arrives wrapped. Unwrapping it lets byte[] and
        // Bytes be recognized.
        if (body instanceof Wrapper) {
            body = ((Wrapper) body).unwrap();
        }
        // An unknown charset name throws here, whatever the body. Text bodies default to UTF-8.
        Charset cs = charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8;
        if (body == null) {
            this.body = null;
        } else if (body instanceof byte[]) {
            this.body = (byte[]) body;
        } else if (body instanceof Bytes) {
            this.body = ((Bytes) body).toByteArray();
        } else {
            this.body = Context.toString(body).getBytes(cs);
        }
        // The charset is added unless the type names one already, e.g. application/json with UTF-8
        // gives application/json; charset=UTF-8.
        if (contentType == null) {
            bodyContentType = null;
        } else if (charset != null && !contentType.toLowerCase().contains("charset=")) {
            bodyContentType = contentType + "; charset=" + charset;
        } else {
            bodyContentType = contentType;
        }
    }

    @Override
    public void setRequestBody(Object body) {
        setRequestBody(body, null, null);
    }

    @Override
    public void setRequestBodyAsBase64EncodedBytes(String base64bytes) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        setRequestBody(Base64.getMimeDecoder().decode(base64bytes));
    }

    @Override
    public WebmetricsHttpResponse execute() {
        return client.execute(this);
    }

    @Override
    public void addFileUpload(String paramName, DataFile file) {
        addFileUpload(paramName, file, null);
    }

    @Override
    public void addFileUpload(String paramName, DataFile file, String contentType) {
        fileUploads.add(new FileUpload(paramName, file, contentType));
    }

    @Override
    public void makeMultiPart() {
        multiPart = true;
    }

    /**
     * Puts the parameters, body or file uploads (or the relayed body) into the request, just
     * before it is sent.  Called again for each redirect that is followed; query parameters are
     * added only the first time.
     */
    public void addBodyToRequest() throws IOException {
        // Only entity-enclosing methods such as POST and PUT carry a body. For the rest,
        // parameters can only go into the query.
        boolean carriesBody = method instanceof HttpEntityEnclosingRequestBase;
        // Parameters fill the body only when neither a relayed body nor a set body takes its
        // place.
        boolean parametersInBody = carriesBody && requestInputStream == null && body == null;

        // The flag keeps the query unchanged on every call after the first, e.g. for a followed
        // redirect.
        if (!parametersInBody && !requestParameters.isEmpty() && !queryParametersAdded) {
            queryParametersAdded = true;
            addParametersToQuery();
        }
        if (!carriesBody) {
            return;
        }
        HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase) method;

        // A relayed body wins over anything the script set.
        if (requestInputStream != null) {
            request.setEntity(relayedEntity());
            return;
        }

        byte[] content;
        String contentType;
        boolean formOfParameters = false;
        // Order of precedence: multipart (file uploads or makeMultiPart), then the set body, then
        // the form of parameters. With none of them no entity is set.
        if (multiPart || !fileUploads.isEmpty()) {
            HttpEntity multipart = multipartEntity();
            // Written into memory, so its length is known and it is handled like any other body.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            multipart.writeTo(bytes);
            content = bytes.toByteArray();
            contentType = multipart.getContentType().getValue();
        } else if (body != null) {
            content = body;
            contentType = bodyContentType;
        } else if (!requestParameters.isEmpty()) {
            // Parameters are form-encoded as UTF-8, e.g. a=1 and b=x y give a=1&b=x+y.
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(requestParameters, StandardCharsets.UTF_8);
            content = IOUtils.toByteArray(form.getContent());
            contentType = form.getContentType().getValue();
            formOfParameters = true;
        } else {
            return;
        }

        AbstractHttpEntity entity;
        // A form is not copied, since its parameters are recorded as parameters already. The copy
        // fills as the entity is sent.
        if (captureContent && !formOfParameters) {
            ClonedInputStream cloned = new ClonedInputStream(new ByteArrayInputStream(content));
            copy = cloned.getOutput();
            // The length is given, so the body is sent with a Content-Length rather than chunked.
            entity = new InputStreamEntity(cloned, content.length);
        } else {
            entity = new ByteArrayEntity(content);
        }
        // A set body without a content type is sent without one.
        if (contentType != null) {
            entity.setContentType(contentType);
        }
        request.setEntity(entity);
    }

    /**
     * The parameters go before any fragment, encoded as UTF-8 and appended after any query already
     * there.
     */
    private void addParametersToQuery() {
        URI uri = method.getURI();
        String query = URLEncodedUtils.format(requestParameters, StandardCharsets.UTF_8);
        String rawQuery = uri.getRawQuery();
        String url = uri.toString();
        int fragment = url.indexOf('#');
        String beforeFragment = fragment >= 0 ? url.substring(0, fragment) : url;
        String afterFragment = fragment >= 0 ? url.substring(fragment) : "";
        String separator = rawQuery == null ? "?" : (rawQuery.isEmpty() ? "" : "&");
        try {
            method.setURI(new URI(beforeFragment + separator + query + afterFragment));
        } catch (URISyntaxException e) {
            // The joined text is not a valid URI; it is rethrown unchecked with the url.
            throw new IllegalArgumentException("Cannot add parameters to " + url, e);
        }
    }

    /**
     * Each parameter becomes a text part, then each upload becomes a file part.
     */
    private HttpEntity multipartEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (NameValuePair parameter : requestParameters) {
            // A null value becomes an empty text part.
            builder.addTextBody(parameter.getName(), parameter.getValue() == null ? "" : parameter.getValue(),
                    ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        }
        for (FileUpload upload : fileUploads) {
            byte[] bytes;
            if (upload.file instanceof StreamableContent) {
                InputStream in = ((StreamableContent) upload.file).getInputStream();
                // The stream is closed whether or not reading fails.
                try {
                    bytes = IOUtils.toByteArray(in);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            } else {
                // Other files are read as text and sent as UTF-8.
                bytes = upload.file.readContents().getBytes(StandardCharsets.UTF_8);
            }
            // Only a DataFileImpl has a file name; for any other file the parameter name is used
            // as the file name.
            String fileName = upload.file instanceof DataFileImpl
                    ? ((DataFileImpl) upload.file).getFile().getName() : upload.paramName;
            // ContentType.parse throws on a malformed type. Without a type the part is
            // application/octet-stream.
            ContentType type = upload.contentType != null ? ContentType.parse(upload.contentType)
                    : ContentType.DEFAULT_BINARY;
            builder.addBinaryBody(upload.paramName, bytes, type, fileName);
        }
        return builder.build();
    }

    /**
     * The body of a relayed request, as long as its Content-Length says, or chunked; null when
     * the request has neither.  The framing headers are taken off the request, as the client
     * sets them from the entity.
     */
    private HttpEntity relayedEntity() {
        long length;
        Header contentLength = method.getFirstHeader(HTTP.CONTENT_LEN);
        Header transferEncoding = method.getFirstHeader(HTTP.TRANSFER_ENCODING);
        // Content-Length wins when both headers are present. A value that is not a number throws
        // NumberFormatException.
        if (contentLength != null) {
            length = Long.parseLong(contentLength.getValue().trim());
        } else if (transferEncoding != null && HTTP.CHUNK_CODING.equalsIgnoreCase(transferEncoding.getValue().trim())) {
            // A length of -1 tells InputStreamEntity the length is unknown, so the body goes out
            // chunked.
            length = -1;
        } else {
            // With neither header the relayed request has no body, and setEntity(null) leaves it
            // without one.
            return null;
        }
        // HttpClient sets these from the entity and throws a ProtocolException when the request
        // carries them already.
        method.removeHeaders(HTTP.CONTENT_LEN);
        method.removeHeaders(HTTP.TRANSFER_ENCODING);

        InputStream in = requestInputStream;
        // The copy fills as the body is streamed to the server.
        if (captureContent) {
            ClonedInputStream cloned = new ClonedInputStream(in);
            copy = cloned.getOutput();
            in = cloned;
        }
        InputStreamEntity entity = new InputStreamEntity(in, length);
        // The browser's content type is passed on; without one the entity has none.
        Header contentType = method.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        if (contentType != null) {
            entity.setContentType(contentType.getValue());
        }
        return entity;
    }
}
