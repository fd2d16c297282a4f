/*
 * Wraps an enumeration's values as an Iterable, derived implicitly from the singleton Witness of
 * the enumeration object.
 */
package draletra.http.internal

import shapeless.Witness

/**
 * All values of an Enumeration.
 */
final class CompleteSet[E](values: Iterable[E]) extends Iterable[E] {
  override def iterator: Iterator[E] = values.iterator
}

object CompleteSet {
  implicit def enumerationValues[E <: Enumeration](implicit enumeration: Witness.Aux[E]): CompleteSet[E#Value] =
    new CompleteSet(enumeration.value.values)
}
