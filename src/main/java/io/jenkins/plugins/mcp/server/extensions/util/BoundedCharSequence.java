package io.jenkins.plugins.mcp.server.extensions.util;

/** A {@link CharSequence} that limits the number of {@link #charAt} reads, e.g. while a regex
 * engine matches against it; a {@link #subSequence} gets the remaining budget. */
public final class BoundedCharSequence implements CharSequence {
  /**
   * Thrown when the allotted character reads are exhausted.
   */
  public static class BudgetExceededException extends RuntimeException {
    private final long budget;

    public BudgetExceededException(long budget) {
      // No stack trace or suppression is recorded, so this is cheap to throw.
      super("Gave up matching after " + budget + " character reads", null, false, false);
      this.budget = budget;
    }

    public long getBudget() {
      return budget;
    }
  }

  private final CharSequence delegate;
  private final long budget;
  private long reads;

  public BoundedCharSequence(CharSequence delegate, long budget) {
    if (budget <= 0) {
      throw new IllegalArgumentException("budget must be positive, was " + budget);
    }
    this.delegate = delegate;
    this.budget = budget;
  }

  /** Number of {@link #charAt} calls performed so far. */
  public long getReads() {
    return reads;
  }

  @Override
  public char charAt(int index) {
    // With budget 3, the fourth call throws before touching the delegate.
    if (++reads > budget) {
      throw new BudgetExceededException(budget);
    }
    return delegate.charAt(index);
  }

  @Override
  public int length() {
    return delegate.length();
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    // The child starts its own count and its reads never add to this one's. Budget 100 with 40
    // reads gives 60; the floor of 1 keeps the constructor from rejecting a spent budget.
    return new BoundedCharSequence(delegate.subSequence(start, end), Math.max(1, budget - reads));
  }

  @Override
  public String toString() {
    // Not counted against the budget.
    return delegate.toString();
  }
}
