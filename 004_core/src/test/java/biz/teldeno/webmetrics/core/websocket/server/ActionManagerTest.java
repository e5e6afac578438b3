package biz.teldeno.webmetrics.core.websocket.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import biz.teldeno.webmetrics.core.websocket.SubscriberData;
import biz.teldeno.webmetrics.core.websocket.TimeData;
import biz.teldeno.webmetrics.core.websocket.TimeSeriesRequest;
import biz.teldeno.webmetrics.core.websocket.WebSocketException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ActionManagerTest
{
    static TimeSeriesRequest request()
    {
        try
        {
            return new TimeSeriesRequest( new JSONObject( "{\"subscriberId\":\"s1\",\"frequency\":\"0\",\"lastUpdateTime\":\"100\"}" ) );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    public static class ResponseTimes extends TimeSeriesDataSource
    {
        public ResponseTimes()
        {
            super( request() );
        }

        public String getYUnit()
        {
            return "ms";
        }

        public String getYType()
        {
            return "long";
        }

        public String getYLabel()
        {
            return "Response time";
        }

        public List<TimeData> getTimeDataList( long lastUpdateTimeEpoch )
        {
            return Arrays.asList( new TimeData( lastUpdateTimeEpoch + 100, 250 ), new TimeData( lastUpdateTimeEpoch + 200, 310 ) );
        }
    }

    @Test
    public void pushesTimeSeriesUpdatesToTheRemote() throws Exception
    {
        final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
        Remote remote = new Remote()
        {
            public Future<Void> sendStringByFuture( String message )
            {
                sent.add( message );
                return CompletableFuture.completedFuture( null );
            }

            public boolean sendString( String text )
            {
                return sent.add( text );
            }

            public boolean isClosed()
            {
                return false;
            }

            public void close()
            {
            }
        };
        DataSourceMapper.getInstance().addDataSourceClass( "responseTimes", ResponseTimes.class.getName() );
        SubscriberData subscriber = new SubscriberData();
        subscriber.setCategory( "responseTimes" );
        subscriber.setSubscriberId( "s1" );
        ActionManager manager = new ActionManager( remote );
        manager.subscribe( subscriber );
        ActionManagerHolder.getInstance().register( manager );
        try
        {
            ActionManagerHolder.getInstance().sendToAllPeers();

            String update = sent.poll( 20, TimeUnit.SECONDS );
            assertNotNull( "no update pushed", update );
            JSONObject json = new JSONObject( update );
            assertEquals( "s1", json.getString( "subscriberId" ) );
            assertEquals( 300, json.getLong( "lastUpdateTime" ) );
            JSONObject data = json.getJSONObject( "data" );
            assertEquals( "ms", data.getString( "yUnit" ) );
            JSONArray points = data.getJSONArray( "value" );
            assertEquals( 2, points.length() );
            assertEquals( 200, points.getJSONObject( 0 ).getLong( "epoch" ) );
            assertEquals( 310, points.getJSONObject( 1 ).getInt( "value" ) );
        }
        finally
        {
            ActionManagerHolder.getInstance().deregister( manager );
        }
    }

    @Test
    public void aSubscribeThatFailsLeavesNoSubscription()
    {
        SubscriberData subscriber = new SubscriberData();
        subscriber.setCategory( "noSuchCategory" );
        subscriber.setSubscriberId( "s2" );
        ActionManager manager = new ActionManager( null );
        try
        {
            manager.subscribe( subscriber );
            fail( "subscribed to an unknown category" );
        }
        catch ( WebSocketException expected )
        {
        }
        assertFalse( manager.subscriberDataMap.containsKey( "s2" ) );
    }
}
