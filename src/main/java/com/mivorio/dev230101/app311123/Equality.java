package com.mivorio.dev230101.app311123;

final class Equality {
	private Equality() {
	}

	/**
	 * Null-safe equals: two nulls are equal, a null and a non-null are not.
	 */
	static boolean	equal(final Object a, final Object b) {
		return ((a == b) ||
				((a != null) && a.equals(b)));
	}
}
