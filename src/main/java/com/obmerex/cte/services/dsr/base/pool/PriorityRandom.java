package com.obmerex.cte.services.dsr.base.pool;

import java.util.Random;

public final class PriorityRandom {
	/**
	 * Picks an index at random, weighted by the given priorities.
	 * @param pri priority of each index
	 * @return int the chosen index
	 */
	public static int getRand(int[] pri) {
		int totalpri = 0;
		int currpri = 0;
		int ret = 0;
		int len = pri.length;
		// Index i wins with chance pri[i]/sum; for example, {1,3} picks index 1 three times in
		// four.
		for (int i = 0; i < len; i++) {
			totalpri += (pri[i] * 100);
		}
		Random r = new Random();
		// nextInt throws IllegalArgumentException when the total is not positive, as with an empty
		// or all-zero array.
		int randnum = r.nextInt(totalpri);
		for (int i = 0; i < len; i++) {
			currpri += (pri[i] * 100);
			if (randnum < currpri) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	

}
