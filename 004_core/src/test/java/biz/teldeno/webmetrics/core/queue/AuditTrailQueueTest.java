package biz.teldeno.webmetrics.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import biz.teldeno.webmetrics.core.queue.model.AuditTrailMessage;
import biz.teldeno.webmetrics.core.queue.rabbitmq.MQConnection;
import biz.teldeno.webmetrics.core.util.AuditUtils;

import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;

/**
 * Needs RabbitMQ on 127.0.0.1:5672 (guest/guest), started by .ci/setup.d/messaging.sh.
 */
public class AuditTrailQueueTest
{
    @Test
    public void changeFoundByAuditUtilsArrivesAsAuditTrailMessage() throws Exception
    {
        String name = "audit-" + UUID.randomUUID();
        ObjectMapper mapper = new ObjectMapper();
        MQConnection connection = new MQConnection( "127.0.0.1", "test", "guest", "guest", false );
        try
        {
            AuditTrailQueue auditTrail = new AuditTrailQueue( "wpm", "console", name, true, connection, mapper );

            JsonNode diff = AuditUtils.diffJSON( mapper.readTree( "{\"name\":\"Home\",\"interval\":5}" ),
                                                 mapper.readTree( "{\"name\":\"Home\",\"interval\":15}" ) );
            AuditTrailMessage sent = new AuditTrailMessage();
            sent.setAccount_id( "42" );
            sent.setusername( "ann" );
            sent.setAction( AuditTrailEvent.update.getAuditTrailEvent() );
            sent.setResource_type( "monitor" );
            sent.setOld_value( (ObjectNode) diff.get( "old_value" ) );
            sent.setNew_value( (ObjectNode) diff.get( "new_value" ) );
            auditTrail.sendAuditTrailMessage( sent );

            MessageQueue queue = connection.getQueue( name );
            // the publish went out on another channel: give the broker a moment to route it
            String json = queue.get();
            for ( int i = 0; json == null && i < 50; i++ )
            {
                Thread.sleep( 100 );
                json = queue.get();
            }
            assertNotNull( "no audit trail message on the queue", json );
            queue.ack();
            queue.close();

            AuditTrailMessage got = mapper.readValue( json, AuditTrailMessage.class );
            assertEquals( "wpm", got.getApp_name() );
            assertEquals( "console", got.getClient() );
            assertEquals( "ann", got.getusername() );
            assertEquals( "update", got.getAction() );
            assertNotNull( got.getTimestamp() );
            assertEquals( "{\"interval\":5}", got.getOld_value().toString() );
            assertEquals( "{\"interval\":15}", got.getNew_value().toString() );
        }
        finally
        {
            connection.delete( name );
            connection.close();
        }
    }
}
