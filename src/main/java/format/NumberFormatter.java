package format;

/**
 * Responsable to provide different implementations for Number formatting
 */
public abstract class NumberFormatter {

  /**
   * Subclasses decide the pattern used to turn a float into text.
   */
  public abstract String format(float number);
}
