/*
 * Plain data holder bound from JSON by Jackson. The keys "queue", "agentconfig" and "type" fill
 * queueName, agentConfig and queueType through the annotated setters, while location and browsers
 * use their own names. Input carrying "_id" or "agent-config" is accepted, and those keys are
 * dropped instead of failing the read.
 */
package biz.teldeno.webmetrics.core.queue;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties({"_id", "agent-config"})
public class RunnerQueue {

    private String queueName;
    private String agentConfig;
    private String location;
    private String queueType;
    private List<String> browsers;

    public String getQueueName() {
        return queueName;
    }

    @JsonProperty("queue")
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getAgentConfig() {
        return agentConfig;
    }

    @JsonProperty("agentconfig")
    public void setAgentConfig(String agentConfig) {
        this.agentConfig = agentConfig;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getQueueType() {
        return queueType;
    }

    @JsonProperty("type")
    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public List<String> getBrowsers() {
        return browsers;
    }

    public void setBrowsers(List<String> browsers) {
        this.browsers = browsers;
    }
}
