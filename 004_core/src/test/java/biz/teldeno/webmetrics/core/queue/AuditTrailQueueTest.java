package biz.teldeno.webmetrics.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import biz.teldeno.webmetrics.core.queue.model.AuditTrailMessage;
import biz.teldeno.webmetrics.core.queue.model.AuditTrailMessageBuilder;
import biz.teldeno.webmetrics.core.queue.rabbitmq.MQConnection;
import biz.teldeno.webmetrics.core.util.AuditUtils;

import java.util.Iterator;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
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
            AuditTrailMessageBuilder builder = AuditTrailMessageBuilder.create().withAccountId( "42" ).withUsername( "ann" )
                .withAction( AuditTrailEvent.update ).withResource( "monitor", "7", "Home" );
            Iterator<String> changed = diff.get( "old_value" ).getFieldNames();
            while ( changed.hasNext() )
            {
                String field = changed.next();
                builder.withOldNew( field, diff.get( "old_value" ).get( field ), diff.get( "new_value" ).get( field ) );
            }
            AuditTrailMessage sent = builder.build();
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
            assertEquals( "Home", got.getResource_name() );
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

    @Test
    public void aClonedBuildersChangesStayItsOwn()
    {
        AuditTrailMessageBuilder builder = AuditTrailMessageBuilder.create().withOldNew( "name", "Home", "Start" );
        AuditTrailMessageBuilder copy = (AuditTrailMessageBuilder) builder.clone();
        copy.withOldNew( "interval", 5, 15 );
        assertEquals( "{\"name\":\"Home\"}", builder.build().getOld_value().toString() );
        assertEquals( "{\"name\":\"Home\",\"interval\":5}", copy.build().getOld_value().toString() );
        assertNull( AuditTrailMessageBuilder.create().build().getOld_value() );
    }
}
