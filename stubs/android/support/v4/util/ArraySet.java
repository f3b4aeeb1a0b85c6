// Stand-in for the support library's ArraySet: a Set kept in an array list.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

	private final ArrayList<E> elements = new ArrayList<E>();

	@Override
	public boolean add(E element) {
		if (elements.contains(element))
			return false;
		return elements.add(element);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
