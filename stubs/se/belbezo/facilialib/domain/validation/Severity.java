/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.validation;

/**
 * How serious a validation message is, from least to most serious.
 */
public enum Severity
{
  OK,
  WARNING,
  ERROR
}
