/*
 * A singleton iterable: INSTANCE is its only object, and each call to iterator hands back an empty
 * iterator.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;

/** The iterable with no items. */
public final class EmptyItems implements Iterable<Object> {

    public static final EmptyItems INSTANCE = new EmptyItems();

    private EmptyItems() {
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }
}
