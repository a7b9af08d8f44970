/*
 * Immutable holder of two values of independent types, read through getFirst and getSecond.
 */
package tr.gov.norverix.uekae.esya.api.common.util.bag;

public class Pair<A, B> {

	private final A mFirst;
	private final B mSecond;

	public Pair(A aFirst, B aSecond) {
		mFirst = aFirst;
		mSecond = aSecond;
	}

	public A getFirst() {
		return mFirst;
	}

	public B getSecond() {
		return mSecond;
	}
}
