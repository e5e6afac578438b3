/*
 * Joins two iterators into one that yields everything from the first, then everything from the
 * second.
 */
package biz.teldeno.webmetrics.core.util;

import java.util.Iterator;
import java.util.Objects;

public class IteratorUtils {

    public static <T> Iterator<T> concat(final Iterator<T> iterA, final Iterator<T> iterB) {
        Objects.requireNonNull(iterA, "first iterator must not be null");
        Objects.requireNonNull(iterB, "second iterator must not be null");
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return iterA.hasNext() || iterB.hasNext();
            }

            @Override
            public T next() {
                // Draws from the first until it is exhausted; once both are, next throws whatever
                // the second iterator throws.
                return iterA.hasNext() ? iterA.next() : iterB.next();
            }

            @Override
            public void remove() {
                // removal is ignored
            }
        };
    }

}
