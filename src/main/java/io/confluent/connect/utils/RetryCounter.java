package io.confluent.connect.utils;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Counts failed attempts and waits between them: an exponentially growing back-off, capped, with full
 * jitter. Once the retries are spent, {@link #backoffAfterFailedAttempt()} throws
 * {@link RetryCounterException}.
 */
public class RetryCounter {
  private final long initialBackoffMs;
  private final int maxRetries;
  private final long maxBackoffMs;
  private int failedAttempts;

  private RetryCounter(long initialBackoffMs, int maxRetries, long maxBackoffMs) {
    this.initialBackoffMs = initialBackoffMs;
    this.maxRetries = maxRetries;
    this.maxBackoffMs = maxBackoffMs;
  }

  /**
   * @param initialBackoff the longest wait after the first failure, in {@code unit}
   * @param maxRetries how many failed attempts are retried
   * @param maxBackoff the cap of the longest wait, in {@code unit}
   */
  public static RetryCounter usingExponentialJitter(long initialBackoff, int maxRetries, long maxBackoff, TimeUnit unit) {
    return new RetryCounter(unit.toMillis(initialBackoff), maxRetries, unit.toMillis(maxBackoff));
  }

  public void backoffAfterFailedAttempt() throws RetryCounterException {
    if (failedAttempts >= maxRetries) {
      throw new RetryCounterException(String.format("Giving up after %d retries", maxRetries));
    }
    long ceiling = Math.min(maxBackoffMs, initialBackoffMs << Math.min(failedAttempts, 30));
    failedAttempts++;
    try {
      Thread.sleep(ThreadLocalRandom.current().nextLong(ceiling + 1));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RetryCounterException("Interrupted while backing off");
    }
  }

  public void close() {
    failedAttempts = maxRetries;
  }

  public static class RetryCounterException extends Exception {
    public RetryCounterException(String message) {
      super(message);
    }
  }
}
