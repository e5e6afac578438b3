// Stand-in for the sign-in service client library, which no registry serves.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.integration.rest.service.RestCrowdClient;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

/**
 * Makes clients that reach the sign-in server over its REST interface.
 */
public class RestCrowdClientFactory {

    public CrowdClient newInstance(ClientProperties clientProperties) {
        return new RestCrowdClient(clientProperties);
    }
}
