/*
 * Publishes audit-trail records as JSON strings to one message queue, which the constructor opens
 * through the injected QueueServerConnection. Every sendAuditTrailMessage overload returns at once
 * if the enabled flag is off. Otherwise it fills in app name, client and time, serialises the
 * record and puts it on the queue. The bean and map overloads check required fields first and drop
 * the record with a warning if any is missing. Send failures are logged, not thrown.
 */
package biz.teldeno.webmetrics.core.queue;

import biz.teldeno.webmetrics.core.queue.model.AuditTrailMessage;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * One instance per Guice injector, so the queue is created once and shared by every caller.
 */
@Singleton
public class AuditTrailQueue
{
    private static final Log log = new Log();

    /**
     * Not final, so setAuditTrailMessageQueue can replace the queue the constructor created.
     */
    private MessageQueue auditTrailMessageQueue;
    private final boolean auditTrailQueueEnabled;
    private final String auditTrailAppName;
    private final String auditTrailClient;
    private final ObjectMapper objectMapper;


    /**
     * Opens the channel and creates the queue even when auditing is disabled, passing true for
     * createQueue's prefix flag. Any failure becomes a RuntimeException, so building this object
     * fails when the queue server cannot be reached.
     */
    @Inject
    public AuditTrailQueue ( @Named ( "queue.audit_trail.appname" ) String auditTrailAppName,
                             @Named ( "queue.audit_trail.client" ) String auditTrailClient,
                             @Named ( "queue.audit_trail" ) String auditTrailQueueName,
                             @Named ( "queue.audit_trail.enabled" ) boolean auditTrailQueueEnabled,
                             QueueServerConnection queueServerConnection, ObjectMapper objectMapper )
    {
        this.objectMapper = objectMapper;

        this.auditTrailQueueEnabled = auditTrailQueueEnabled;
        this.auditTrailAppName = auditTrailAppName;
        this.auditTrailClient = auditTrailClient;

        QueueServerChannel rabbitChannel;
        try
        {
            rabbitChannel = queueServerConnection.getChannel();
            this.auditTrailMessageQueue = rabbitChannel.createQueue( auditTrailQueueName, true );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( "Failed to open RabbitMQ channel for sending user audit trail messages.", e );

        }
    }

    /**
     * Every later send uses the queue given here.
     */
    public void setAuditTrailMessageQueue( MessageQueue auditTrailMessageQueue )
    {
        this.auditTrailMessageQueue = auditTrailMessageQueue;
    }

    /**
     * Overwrites app_name, client and timestamp on the caller's message, replacing any values the
     * caller set.
     */
    public void sendAuditTrailMessage( AuditTrailMessage message )
    {
        if ( !auditTrailQueueEnabled )
        {
            return;
        }

        message.setApp_name( auditTrailAppName );
        message.setClient( auditTrailClient );
        message.setTimestamp( new Date() );

        // client was just set from configuration, so this fails only on a blank configured client
        // or a blank account id, username or action.
        if ( !verifyParams( message ) )
        {
            log.warn( "ERROR sendAuditTrailMessage, some required parameters are missing: <account_id, username, action, client>" );
            return;
        }

        try
        {
            // Jackson serialises the bean's properties; errors from serialising or putting are
            // logged at severe and not rethrown.
            String json = objectMapper.writeValueAsString( message );

            log.info( "Sending audit trail message by user [%s]: %s", message.getusername(), json );

            auditTrailMessageQueue.put( json );
        }
        catch ( Exception e )
        {
            log.severe( "Failed to send audit trail message", e );
        }

    }

    /**
     * StringUtils.isNotBlank rejects null, empty and whitespace-only strings.
     */
    private boolean verifyParams( AuditTrailMessage message )
    {
        return ( message != null
                   && StringUtils.isNotBlank( message.getAccount_id() )
                   && StringUtils.isNotBlank( message.getusername() )
                   && StringUtils.isNotBlank( message.getAction() )
                   && StringUtils.isNotBlank( message.getClient()
        ) );
    }


    /**
     * Adds app_name, client and timestamp to the caller's map, so the map must be modifiable. The
     * timestamp here is Date.toString() text, not a Date object as in the bean overload.
     */
    public void sendAuditTrailMessage( Map<String, String> params )
    {
        if ( !auditTrailQueueEnabled )
        {
            return;
        }

        params.put( "app_name", auditTrailAppName );
        params.put( "client", auditTrailClient );
        params.put( "timestamp", new Date().toString() );

        // Only checks that the keys are present, so null or empty values pass, unlike the bean
        // overload.
        if ( !verifyParams( params ) )
        {
            log.warn( "ERROR sendAuditTrailMessage, some required parameters are missing: <account_id, username, action, client>" );
            return;
        }

        // org.json builds one JSON field per map entry.
        JSONObject obj = new JSONObject( params );
        String json = obj.toString();

        log.info( "Sending audit trail message %s", params.get( "username" ) );

        try
        {
            auditTrailMessageQueue.put( json );

            log.info( json );
            log.info( "Message sent OK" );
        }
        catch ( Exception e )
        {
            // Logged at warn level; the bean overload logs the same failure at severe.
            log.warn( "Failed to send audit trail message", e );
        }
    }

    /**
     * Checks presence only; the values are not inspected.
     */
    private boolean verifyParams( Map<String, String> params )
    {
        return ( params != null
                   && params.containsKey( "account_id" )
                   && params.containsKey( "username" )
                   && params.containsKey( "action" )
                   && params.containsKey( "client" )
        );
    }


    /**
     * Builds the bean from separate arguments without a required-field check, so blank values are
     * sent as they are. Any failure, including serialisation, is logged as a warning.
     */
    @Deprecated
    public void sendAuditTrailMessage( String accountId, String userName, String action, String resourceType, String resourceId, String resourceName )
    {
        try
        {
            if ( !auditTrailQueueEnabled )
            {
                return;
            }

            AuditTrailMessage msg = new AuditTrailMessage();
            msg.setClient( auditTrailClient );
            msg.setApp_name( auditTrailAppName );
            msg.setAccount_id( accountId );
            msg.setusername( userName );
            msg.setAction( action );
            msg.setResource_type( resourceType );
            msg.setResource_id( resourceId );
            msg.setResource_name( resourceName );
            msg.setTimestamp( new Date() );

            String json = objectMapper.writeValueAsString( msg );

            log.info( "Sending audit trail message %s", userName );

            auditTrailMessageQueue.put( json );

            log.info( json );
            log.info( "Message sent OK" );
        }
        catch ( Exception e )
        {
            log.warn( "Failed to send audit trail message", e );
        }
    }
}
