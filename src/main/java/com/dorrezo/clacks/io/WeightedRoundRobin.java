package com.dorrezo.clacks.io;

import com.dorrezo.clacks.ClacksException;

import java.util.Arrays;

/**
 * A Weighted Round Robin scheduler for selecting out integers from a monotonically
 * increasing contiguous space of integers as required by selector contract.
 */
public class WeightedRoundRobin implements Selector {
	private final double[] norms;
	private final double[] spend;
	private final double increment;
	private final int n;
	private int ptr;

	public WeightedRoundRobin(final int[] weights) {
		this.n = weights.length;

		assertPreconditions(weights);

		norms = new double[n];
		spend = new double[n];
		increment = 1;
		computeNorms(weights);
		ptr = 0;
	}

	@Override
	public int select() {
		// Each index is returned norms[ptr] times in a row. For example, weights {2,4} give norms
		// {1,2} and the sequence 0,1,1,0,1,1.
		if ((spend[ptr] + increment) > norms[ptr]) {
			spend[ptr] = 0;
			ptr = ((ptr + 1) % n);
		}
		spend[ptr] += increment;
		return ptr;
	}

	private void assertPreconditions(final int[] weights) {
		if (n == 0) {
			throw new ClacksException("Zero-length weights are not permitted");
		}

		// disallow all non-positive weights
		for (final int w : weights) {
			if (w < 1) {
				throw new ClacksException(String.format("Non-positive weights are not handled: %s", Arrays.toString(weights)));
			}
		}
	}

	private void computeNorms(final int[] weights) {
		int gcd = weights[0];
		// Weights are all at least 1, so gcd stays positive.
		for (int i = 1; i < n && gcd > 0; i++) {
			gcd = computeGCD(gcd, weights[i]);
		}

		for (int j = 0; j < n; j++) {
			// The division is exact because gcd divides every weight.
			norms[j] = weights[j] / gcd;
			spend[j] = 0;
		}
	}

	/**
	 * This is a binary GCD for non-negative inputs, and equal inputs return immediately.
	 */
	private int computeGCD(final int x, final int y) {
		if (x == y || x == 0) {
			return y;
		} else if (y == 0) {
			return x;
		}

		int v = x;
		int w = y;
		int k = 0;

		// divide based on powers of 2
		while (((v | w) & 1) == 0) {
			v >>= 1;
			w >>= 1;
			++k;
		}

		// divide by remaining powers of two
		while ((v & 1) == 0) {
			v >>= 1;
		}

		do {
			// divide by powers of two
			while ((w & 1) == 0) {
				w >>= 1;
			}

			// keep v as the smaller of the two values
			if (v > w) {
				final int t = v;
				v = w;
				w = t;
			}

			// continually subtract the smaller
			// value from the larger value
			w -= v;
		} while (w != 0);

		return v << k;
	}
}
