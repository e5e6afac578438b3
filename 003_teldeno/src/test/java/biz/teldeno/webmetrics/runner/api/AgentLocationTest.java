package biz.teldeno.webmetrics.runner.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AgentLocationTest
{
    @Test
    public void theComparatorSortsAscendingUnlessDescendingIsSet()
    {
        AgentLocation b = AgentLocation.valueOf("b");
        AgentLocation a = AgentLocation.valueOf("a");
        List<AgentLocation> list = Arrays.asList(b, a);
        AgentLocation.AgentLocationComparator comparator = new AgentLocation.AgentLocationComparator();
        list.sort(comparator);
        assertEquals(Arrays.asList(a, b), list);
        comparator.descending = true;
        list.sort(comparator);
        assertEquals(Arrays.asList(b, a), list);
    }
}
