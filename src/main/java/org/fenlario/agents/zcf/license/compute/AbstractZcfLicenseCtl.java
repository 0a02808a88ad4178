/*
 * Gives a ZCF license client two kinds of helper: JSON files that are written, read and deleted
 * under the folder a subclass names, and HTTP requests to one server whose host, port and scheme
 * are set through the with... setters. Every request helper funnels into call. call builds the URI
 * from those fields, sends the request through the instance's RestTemplate and turns the answer or
 * the failure into an ErrorableValue. The file helpers and call report failure as an ErrorCode
 * instead of throwing. The setters must run before the first request, because call reads the
 * fields as they stand at that moment.
 */
package org.fenlario.agents.zcf.license.compute;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.fenlario.agents.zcf.license.ZcfLicenseErrors;
import org.fenlario.core.Platform;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.ErrorableValue;
import org.fenlario.header.errorcode.SysErrors;
import org.fenlario.utils.logging.CLogger;

/**
 * REST client of a ZCF license server and the JSON file store under getBaseFolder().
 * <p>
 * Bodies go through Gson, so the @SerializedName names are the ones on the wire. A non-2xx answer
 * is SysErrors.HTTP_ERROR carrying the status and the body, with the Spring HttpStatus as opaque
 * "http.code"; a failed connection is HTTP_ERROR without it.
 */
public abstract class AbstractZcfLicenseCtl {
    /**
     * One Gson instance serves both the files and the wire bodies, so a file holds the same field
     * names as the server's JSON.
     */
    private static final Gson gson = new Gson();
    // getWithErrorCode tries a failed connection this many times in all, a second apart.
    private static final int GET_CONNECT_ATTEMPTS = 3;

    /**
     * exchange always asks this template for byte[], so call itself decides whether and how to
     * parse the body.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * call reads these three on every request; until they are set they keep their Java defaults of
     * null, 0 and false.
     */
    private String remoteManagementIp;
    private int remotePort;
    private boolean https;

    /**
     * call uses the logger only to warn before it retries a failed connection.
     */
    public abstract CLogger getLogger();

    /**
     * prepareClientFolder creates this folder, and it also names the folder in its error when that
     * fails.
     */
    protected abstract String getBaseFolder();

    public void withRemoteManagementIp(String remoteManagementIp) {
        this.remoteManagementIp = remoteManagementIp;
    }

    public void withRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * The flag only switches the scheme between http and https; the port stays whatever
     * withRemotePort set.
     */
    public void withHttps(boolean https) {
        this.https = https;
    }

    // ==================== local files ====================

    public ErrorCode prepareClientFolder() {
        // createDirectories also creates missing parents and succeeds when the folder already
        // exists, so a repeated call is no error; null means success.
        try {
            Files.createDirectories(Paths.get(getBaseFolder()));
            return null;
        } catch (IOException e) {
            return Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                    "failed to create the folder %s", getBaseFolder()).withException(e);
        }
    }

    protected ErrorCode writeJsonFile(Path path, Object value) {
        try {
            // Files.write with no options creates or truncates the file, so earlier content is
            // replaced whole. The parent folder must already exist, otherwise this ends in
            // ZCF_LOCAL_LICENSE_ERROR.
            Files.write(path, gson.toJson(value).getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (IOException e) {
            return Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                    "failed to write %s", path).withException(e);
        }
    }

    protected <T> ErrorableValue<T> readJsonFile(Path path, Class<T> clazz) {
        return readJson(path, clazz);
    }

    /**
     * The list reader takes a full generic Type because a Class cannot carry the element type of a
     * list.
     */
    protected <T> ErrorableValue<List<T>> readJsonListFile(Path path, Type listType) {
        return readJson(path, listType);
    }

    // A file that does not exist is a successful null: the callers decide what its absence means.
    private <T> ErrorableValue<T> readJson(Path path, Type type) {
        // Checking existence first lets a missing file come back as success with null. A file that
        // disappears between this check and the read lands in the IOException branch instead.
        if (!Files.exists(path)) {
            return ErrorableValue.of(null);
        }
        try {
            String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            // Gson returns null for empty text, so an empty file also reads as a successful null.
            return ErrorableValue.of(gson.fromJson(text, type));
        } catch (IOException | JsonParseException e) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                    "failed to read %s", path).withException(e));
        }
    }

    // Deleting a file that does not exist is no error.
    protected ErrorCode deleteFile(Path path) {
        try {
            Files.deleteIfExists(path);
            return null;
        } catch (IOException e) {
            return Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                    "failed to delete %s", path).withException(e);
        }
    }

    // ==================== request parameters ====================

    // Form fields for postMultipartWithErrorCode: File values become file parts, others text parts.
    // The map stays mutable so callers can add optional parts.
    protected Map<String, Object> formMap(Object... keyValues) {
        return pairs(keyValues);
    }

    // Query parameters; a null value leaves its parameter out.
    protected Map<String, Object> queryMap(Object... keyValues) {
        Map<String, Object> query = pairs(keyValues);
        // Removing through values() edits the map itself: queryMap("site", null, "type", "Host")
        // gives {type=Host}. formMap keeps null values.
        query.values().removeIf(v -> v == null);
        return query;
    }

    private static Map<String, Object> pairs(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps by two over alternating key and value arguments, so callers must pass an even
        // count with String keys; an odd count fails on the missing last value. LinkedHashMap
        // keeps argument order, so parameters and parts go out in the order given; a repeated key
        // keeps its first position but takes its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    // ==================== http ====================

    protected <T> ErrorableValue<T> getWithErrorCode(String path, Class<T> clazz) {
        return getWithErrorCode(path, null, clazz);
    }

    protected <T> ErrorableValue<T> getWithErrorCode(String path, Map<String, Object> query, Class<T> clazz) {
        // Only these GETs retry a failed connection; every other request helper passes a single
        // attempt.
        return call(HttpMethod.GET, path, query, null, null, clazz, GET_CONNECT_ATTEMPTS);
    }

    protected <T> ErrorableValue<T> getWithErrorCodeWithoutRetry(String path, Class<T> clazz) {
        return call(HttpMethod.GET, path, null, null, null, clazz, 1);
    }

    protected ErrorableValue<byte[]> downloadBinary(String path) {
        // Passing byte[].class makes call hand back the raw body without Gson.
        return call(HttpMethod.GET, path, null, null, null, byte[].class, 1);
    }

    protected <T> ErrorableValue<T> postJsonWithErrorCode(String path, Object body, Class<T> clazz) {
        return postJsonWithErrorCode(path, body, null, clazz);
    }

    protected <T> ErrorableValue<T> postJsonWithErrorCode(String path, Object body, String requestId, Class<T> clazz) {
        // The body is serialized here, so call sees a String and sends it as JSON; a null body
        // becomes the JSON text null.
        return call(HttpMethod.POST, path, null, requestId, gson.toJson(body), clazz, 1);
    }

    protected <T> ErrorableValue<T> postMultipartWithErrorCode(String path, Map<String, Object> fields,
                                                               String requestId, Class<T> clazz) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // java.io.File values are wrapped in FileSystemResource, which Spring's form writer sends
        // as a file part; any other value becomes an ordinary part. The file is read when the
        // request is written, so it must still exist when call runs.
        fields.forEach((k, v) -> parts.add(k, v instanceof File ? new FileSystemResource((File) v) : v));
        return call(HttpMethod.POST, path, null, requestId, parts, clazz, 1);
    }

    protected <T> ErrorableValue<T> deleteWithErrorCode(String path, String requestId, Class<T> clazz) {
        return call(HttpMethod.DELETE, path, null, requestId, null, clazz, 1);
    }

    /**
     * A String body is sent as JSON, a MultiValueMap as multipart form data. A non-null requestId
     * travels as the Idempotency-Key header. Only a failed connection is tried again; an answer
     * from the server is final.
     */
    @SuppressWarnings("unchecked")
    private <T> ErrorableValue<T> call(HttpMethod method, String path, Map<String, Object> query,
                                       String requestId, Object body, Type type, int attempts) {
        // The URI is rebuilt on every call from the current host, port and https flag.
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance()
                .scheme(https ? "https" : "http").host(remoteManagementIp).port(remotePort).path(path);
        if (query != null) {
            query.forEach(builder::queryParam);
        }
        // encode() percent-encodes the built components, so a query value holding spaces or &
        // reaches the server as the text of one parameter.
        URI uri = builder.build().encode().toUri();

        HttpHeaders headers = new HttpHeaders();
        if (requestId != null) {
            headers.set("Idempotency-Key", requestId);
        }
        // The content type follows the body's Java type. A String is sent as JSON, any other
        // non-null body as multipart, and a null body gets no content type.
        if (body instanceof String) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        } else if (body != null) {
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        }

        // attempt counts from 1. With attempts 3, a connection failure is retried after attempts 1
        // and 2 and returned after attempt 3, with about two seconds of sleep in all.
        for (int attempt = 1; ; attempt++) {
            try {
                // Asking for byte[] keeps converters away from the body, so JSON parsing and its
                // errors stay in the Gson branch and its catch below.
                byte[] data = restTemplate.exchange(uri, method, new HttpEntity<>(body, headers), byte[].class).getBody();
                if (type == byte[].class) {
                    return ErrorableValue.of((T) data);
                }
                // an empty body gives a null result
                return ErrorableValue.of(gson.fromJson(data == null ? null : new String(data, StandardCharsets.UTF_8), type));
            } catch (RestClientResponseException e) {
                // RestTemplate's default handling throws a subtype of RestClientResponseException
                // for 4xx, 5xx and unknown status codes. The response body goes into the message
                // so the server's reason reaches the caller.
                ErrorCode err = Platform.err(SysErrors.HTTP_ERROR, "%s %s answered HTTP %d: %s",
                        method, uri, e.getRawStatusCode(), e.getResponseBodyAsString());
                // resolve gives null for a code the HttpStatus enum does not list. The error then
                // lacks http.code, just as a failed connection does.
                HttpStatus status = HttpStatus.resolve(e.getRawStatusCode());
                return ErrorableValue.ofErrorCode(status == null ? err : err.withOpaque("http.code", status));
            } catch (JsonParseException e) {
                // A 2xx answer whose body does not parse as the requested type is its own error
                // and is never retried.
                return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_ZCF_SERVER_RESPONSE,
                        "cannot parse the answer of %s %s", method, uri).withException(e));
            } catch (ResourceAccessException e) {
                // ResourceAccessException wraps I/O failures such as refused connections and
                // timeouts; this is the only branch that loops.
                ErrorCode err = Platform.err(SysErrors.HTTP_ERROR, "failed to connect for %s %s: %s",
                        method, uri, e.getMessage()).withException(e);
                if (attempt >= attempts) {
                    return ErrorableValue.ofErrorCode(err);
                }
                // The warning names the attempt that just failed, for example (1/3) and then
                // (2/3); the final failure is returned, not logged.
                getLogger().warn(String.format("%s, try again (%d/%d)", err.getReadableDetails(), attempt, attempts));
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ie) {
                    // Restoring the interrupt flag lets the calling thread still see the
                    // interrupt, and the connection error is returned at once without another try.
                    Thread.currentThread().interrupt();
                    return ErrorableValue.ofErrorCode(err);
                }
            }
        }
    }
}
