// Stand-in for the platform class kd.bos.xdb.util.ConcurrentHashSet: a thread-safe hash set.
package kd.bos.xdb.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Set<E> set = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
