/*
 * Checks KalmanFilter only through update, reset and its getters: that it follows noisy readings
 * of a steady climb, and that reset lets the next reading take over the estimate.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class KalmanFilterTest {

	@Test
	public void followsSteadyClimbThroughNoise() {
		KalmanFilter filter = new KalmanFilter(0.01);
		// A fixed seed gives the same noise on every run, so the tolerances below can't fail at
		// random.
		Random noise = new Random(7);
		double reading = 0;
		for (int i = 1; i <= 100; i++) {
			// At i = 100 the reading is about 1000 + 1.5 × 100 × 0.5 = 1075, with noise of
			// standard deviation 0.5.
			reading = 1000 + 1.5 * i * 0.5 + 0.5 * noise.nextGaussian(); // climbing 1.5 per second, read every 0.5 s
			filter.update(reading, 0.25, 0.5);
		}
		assertEquals(1.5, filter.getXVel(), 0.3);
		assertEquals(reading, filter.getXAbs(), 2.0);
	}

	@Test
	public void firstReadingAfterResetAlmostReplacesValue() {
		KalmanFilter filter = new KalmanFilter();
		filter.update(50, 25, 1);
		filter.update(60, 25, 1);
		filter.reset();
		filter.update(500, 25, 1);
		assertEquals(500, filter.getXAbs(), 1e-3);
	}
}
