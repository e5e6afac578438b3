// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.rest.service;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Talks JSON over HTTP to the sign-in server's user management resources under
 * BASE/rest/usermanagement/1/, signing in as the application with HTTP basic authentication.
 */
public class RestCrowdClient implements CrowdClient {

    private final ObjectMapper mapper = new ObjectMapper();
    private final String root;
    private final String authorization;

    public RestCrowdClient(ClientProperties properties) {
        String base = properties.getBaseURL();
        root = (base.endsWith("/") ? base : base + "/") + "rest/usermanagement/1/";
        String credentials = properties.getApplicationName() + ":" + properties.getApplicationPassword();
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    public UserWithAttributes getUserWithAttributes(String name) {
        JsonNode user = call("GET", "user?username=" + encode(name) + "&expand=attributes", null, false);
        if (user == null) {
            throw new UserNotFoundException("User <" + name + "> does not exist");
        }
        return new UserWithAttributes(text(user, "name"), text(user, "email"), text(user, "first-name"),
                text(user, "last-name"));
    }

    public List<Group> getGroupsForUser(String userName, int startIndex, int maxResults) {
        JsonNode answer = call("GET", "user/group/direct?username=" + encode(userName) + "&start-index=" + startIndex
                + "&max-results=" + maxResults, null, false);
        if (answer == null) {
            throw new UserNotFoundException("User <" + userName + "> does not exist");
        }
        List<Group> groups = new ArrayList<Group>();
        for (JsonNode group : answer.path("groups")) {
            groups.add(new Group(text(group, "name"), text(group, "description")));
        }
        return groups;
    }

    public void validateSSOAuthentication(String token, List<ValidationFactor> validationFactors) {
        ObjectNode body = mapper.createObjectNode();
        ArrayNode factors = body.putArray("validationFactors");
        for (ValidationFactor factor : validationFactors) {
            ObjectNode entry = factors.addObject();
            entry.put("name", factor.getName());
            entry.put("value", factor.getValue());
        }
        call("POST", "session/" + encode(token), body, true);
    }

    public User findUserFromSSOToken(String token) {
        JsonNode session = call("GET", "session/" + encode(token), null, true);
        return new User(text(session.path("user"), "name"));
    }

    /**
     * Sends one request. A 404 gives null, or InvalidAuthenticationException when the resource
     * is a session token; 401 and 403 and every other error status raise exceptions.
     */
    private JsonNode call(String method, String path, JsonNode body, boolean session) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    mapper.writeValue(out, body);
                }
            }
            int status = connection.getResponseCode();
            if (status == 404 && !session) {
                return null;
            }
            if (status == 404 || status == 400) {
                throw new InvalidAuthenticationException("The session token is not valid");
            }
            if (status == 401) {
                throw new InvalidAuthenticationException("The application was refused by the sign-in server");
            }
            if (status == 403) {
                throw new ApplicationPermissionException("The application may not call " + method + " " + path);
            }
            if (status / 100 != 2) {
                throw new OperationFailedException("The sign-in server answered " + status + " to " + method + " " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                return bytes.length == 0 ? mapper.createObjectNode() : mapper.readTree(new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            OperationFailedException failure = new OperationFailedException("Cannot reach the sign-in server: " + e);
            failure.initCause(e);
            throw failure;
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
