/*
 * Fires once a weighted count of in-range values that follow each other quickly reaches three, at
 * most once per thirty seconds; an out-of-range value clears the count.
 */
package com.renmelio.util;

public class RangeRateLimiter<T extends Comparable<? super T>> {
  
  private T lower, upper;
  private long lastEventTime;
  private long windowMs; // maxWindow
  private long burstWindowMs; // minWindow
  private int threshold; // Minimum to trigger
  private int hitCount;  
  private long lastFireTime;
  private long cooldownMs;
  
  public RangeRateLimiter(T value1, T value2) {
    resetDefaults();
    // Either argument order works; equal bounds give an empty range that never triggers.
    if (value1.compareTo(value2) < 0) {
      this.lower = value1;
      this.upper = value2;
    }
    else {
      this.lower = value2;
      this.upper = value1;
    }
  }
  
  private void resetDefaults() {
    lastEventTime = 0;
    windowMs = 3000;
    burstWindowMs = 1000;
    threshold = 3;
    hitCount = 0;
    lastFireTime = 0;
    cooldownMs = 30000;
  }
  
  /**
   * Triggers only when values inside [lower, upper) arrive in quick
   * succession, and at most once per cooldown period.
   */
  public boolean shouldTrigger(T value) {
    if (value.compareTo(lower) < 0 || value.compareTo(upper) >= 0) {
      hitCount = 0;
      return false;
    }
    
    long now = System.currentTimeMillis();
    long elapsed = now - lastEventTime;
    
    // Two values 500 ms apart count 1 then 3 and fire; three values 2 s apart count 1, 2, 3.
    if (elapsed <= burstWindowMs) {
      hitCount += 2;
    } else if (elapsed <= windowMs) {
      hitCount += 1;
    } else {
      hitCount = 1;
    }
    lastEventTime = now;
    
    if (hitCount >= threshold && 
        now - lastFireTime >= cooldownMs) {
      lastFireTime = now;
      hitCount = 0;
      return true;
    }
    return false;
  }
}
