package com.dorrezo.clacks.schedule;

/**
 * A solution instance is a dense (i.e., two-dimensional) representation of a linear assignment problem.
 */
public class Solution {

	/**
	 * M is the number of sacks (rows) and N the number of item types (columns).
	 */
	public final int M;
	public final int N;
    
	/**
	 * Every cell returns to this value on reset. set does not enforce it as a minimum.
	 */
	private final int floor;
	
	/**
	 * X[i, j] is the number of items of item type j stored in sack index i.
	 */
	private final int[][] X;

	/**
	 * Standard solution of size M by N.
	 * @param M
	 * @param N
	 */
	public Solution(int M, int N) {
		this(M, N, 0);
	}
		
    /**
     * Solution instance with a floor or lower-bound value.
     * @param M
     * @param N
     * @param floor
     */
	public Solution(int M, int N, int floor) {
		// Zero or negative sizes are rejected, so rows and columns always exist.
		if (M <= 0 || N <= 0) {
			throw new IllegalArgumentException(String.format("Matrix dimensions must be positive: [%d, %d]", M, N));
		}
		
		this.M = M;
		this.N = N;
		this.floor = floor;
		
		this.X = new int[M][N];
		reset();
	}

    /**
     * Reset all the values in the solution to the floor value. Default value is zero.
     */
	public void reset() {
		for (int i = 0; i < M; i++) {
			for (int j = 0; j < N; j++) {
				X[i][j] = floor;
			}
		}
	}

	/**
	 * Sum of quantities placed in the i-th sack.
	 * This value must be compared to capacity to determine feasibility of solution.
	 * @param i a sack index
	 * @return sum of quantities in a sack represented by the row index
	 */
	public int rowSum(int i) {
		int s = 0;
		for (int j = 0; j < N; j++) {
			s += X[i][j];
		}
		return s;
	}
	
    /**
     * Total number of items of a certain type.
     * @param j item index
     * @return sum of quantities of item type j over all sacks
     */
	public int columnSum(int j) {
		int s = 0;
		for (int i = 0; i < M; i++) {
			s += X[i][j];
		}
		return s;
	}
	
    /**
     * Returns the number of Items in sack i of type j.
     * @param i sack index
     * @param j item index
     * @return number of items of type j in sack i
     */
	public int get(int i, int j) {
		return X[i][j];
	}
	
    /**
     * Setter.
     * @param i sack index
     * @param j item index
     * @param v allocation quantity
     */
	public void set(int i, int j, int v) {
		// There is no check against the floor or any capacity here. Callers check feasibility
		// through rowSum.
		X[i][j] = v;
	}
	
	@Override
	public String toString() {
		String block = "";
		for (int i = 0; i < M; i++) {
			String row = "";
			for (int j = 0; j < N; j++) {
				// Each cell is right-aligned in 8 characters. Cells 3 and 12 print as "|       3
				// 12 |".
				row += String.format("%8d", X[i][j]);
			}
			block += String.format("|%s |%s", row, System.lineSeparator());
		}
		return block;
	}
}
