/*
 * Splits maps, collections and sets into consecutive chunks of at most maxSize elements in the
 * input's iteration order, and picks a random element from a list.
 */
package biz.teldeno.webmetrics.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CollectionUtils {

    public static <K, V> List<Map<K, V>> split(Map<K, V> map, int maxSize) {
        List<Map<K, V>> list = new ArrayList<Map<K, V>>();
        Map<K, V> workingMap = new HashMap<K, V>();
        list.add(workingMap);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            workingMap.put(entry.getKey(), entry.getValue());
            // A new chunk is opened as soon as one fills, so an input whose size is a multiple of
            // maxSize ends with an empty map: 4 entries with maxSize 2 give sizes 2, 2, 0.
            if (workingMap.size() >= maxSize) {
                workingMap = new HashMap<K, V>();
                list.add(workingMap);
            }
        }
        return list;
    }

    public static <T> List<Collection<T>> split(Collection<T> input, int maxSize) {
        List<Collection<T>> list = new ArrayList<Collection<T>>();
        int i = 1;
        List<T> workingList = new ArrayList<T>(maxSize);
        list.add(workingList);
        for (T t : input) {
            // The counter is the next slot, so a chunk is opened only when another element
            // arrives: 5 items with maxSize 2 give 2, 2, 1, and empty input gives one empty chunk.
            if (i > maxSize) {
                i = 1;
                workingList = new ArrayList<T>(maxSize);
                list.add(workingList);
            }
            i++;
            workingList.add(t);
        }
        return list;
    }

    public static <T> List<Set<T>> split(Set<T> input, int maxSize) {
        int i = 1;
        List<Set<T>> list = new ArrayList<Set<T>>();
        Set<T> ids = new HashSet<T>();
        list.add(ids);
        for (T t : input) {
            if (i > maxSize) {
                i = 1;
                ids = new HashSet<T>();
                list.add(ids);
            }
            i++;
            ids.add(t);
        }
        return list;
    }

    public static <T> T getRandomItem(List<T> list) {
        if (list.isEmpty()) {
            throw new IllegalArgumentException("Unable to get random item from list because list is empty");
        }
        int randomIndex = new Random().nextInt(list.size());
        return list.get(randomIndex);
    }

}
