package com.norretro.ttlivetrack24v2;

public class KalmanFilter {
	
	//Private member variables
	private double x_abs_;//estimated absolute
	private double x_vel_;//estimated absolute velocity
	private double p_abs_abs_;//elements of the error covariance matrix
	private double p_abs_vel_;
	private double p_vel_vel_;
	private double var_accel_;//variance acceleration
	
	//Default Constructor
	public KalmanFilter() {
		// Must run before reset(), because reset() copies var_accel_ into the velocity variance.
		setAccelerationVariance(1.0);
		reset();
	}
	
	//Constructor to set variance
	public KalmanFilter(double accel_variance) {
		// Set before reset() for the same reason: reset() reads var_accel_.
		setAccelerationVariance(accel_variance);
		reset();
	}
	
	//Reset state to "0"
	public void reset() {
		reset(0,0);
	}
	
	//Reset state to param
	public void reset(double x_abs_init) {
		reset(x_abs_init,0);
	}
	
	//Reset absolute position and velocity
	public void reset(double x_abs_init,double x_vel_init) {
		x_abs_ = x_abs_init;
		x_vel_ = x_vel_init;
		// A very large position variance makes the first gain nearly 1, so the first measurement
		// almost replaces the position. For example, with var_meas 25, k_abs is 1e10/(1e10+25),
		// which is about 1.
		p_abs_abs_ = 1e10;
		p_abs_vel_ = 0;
		p_vel_vel_ = var_accel_;		
	}
	
	public void setAccelerationVariance(double accel_variance) {
		var_accel_ = accel_variance;
	}
	
	// Update the filter based on a new measurement - Predict.
	public void update(double z_abs, double var_meas, double dt) {
		
		//Predict
		final double x_abs_pre = x_abs_ + dt * x_vel_;
		final double x_vel_pre = x_vel_;
		// Predicted covariance for a constant-velocity model, with noise scaled from var_accel_:
		// dt^4/4 on position, dt^3/2 on the cross term and dt^2 on velocity.
		final double p_abs_abs_pre = p_abs_abs_ + 2 * dt * p_abs_vel_ + dt * dt * p_vel_vel_ + dt * dt * dt * dt * var_accel_/4;
		final double p_abs_vel_pre = p_abs_vel_ + dt * p_vel_vel_ + dt * dt * dt * var_accel_/2;
		final double p_vel_vel_pre = p_vel_vel_ + dt * dt * var_accel_;
		
		//Correct
		final double e_abs = z_abs - x_abs_pre;
		
		//Innovation (or residual) covariance
		final double s = p_abs_abs_pre + var_meas;
		
		//Kalman Gain Matrix
		final double k_abs = p_abs_abs_pre * ( 1 / s );
		// Velocity is corrected only through the position and velocity cross-covariance. It is 0
		// right after reset, but the predict step adds dt*p_vel_vel_ whenever dt is not 0.
		final double k_vel = p_abs_vel_pre * ( 1 / s );
				
		//Final results - Update
		x_abs_ = x_abs_pre + k_abs * e_abs;
		x_vel_ = x_vel_pre + k_vel * e_abs;		
		// Every update reads the _pre copies, so overwriting the fields in any order leaves the
		// other results unchanged.
		p_abs_abs_ = p_abs_abs_pre - k_abs * p_abs_abs_pre;
		p_abs_vel_ = p_abs_vel_pre - k_abs * p_abs_vel_pre;
		p_vel_vel_ = p_vel_vel_pre - k_vel * p_abs_vel_pre;
	}
	
	//Return the current absolute position
	public double getXAbs() { return x_abs_; }	
	
	//Return the current velocity estimate
	public double getXVel() { return x_vel_; }
	
	//Return the current covariance at element (0, 0).This element is proportional to the
	//expected error variance of the most recent estimate of filtered absolutes.
	public double getCovAbsAbs() { return p_abs_abs_; }	
	
	//Return the current covariance at element (0, 1). This element is the
	//covariance between the absolute and velocity estimates.
	public double getCovAbsVel() { return p_abs_vel_; }
	
	//Return the current covariance at element (1, 1). This element is proportional to the
	//expected error variance of the most recent estimate of filtered velocities.
	public double getCovVelVel() { return p_vel_vel_; }	
	
}
