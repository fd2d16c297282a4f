/*
 * Client errors for query parameters: one for a field missing entirely, and one for a raw value
 * that failed to parse, which keeps the parse cause.
 */
package draletra.http

sealed abstract class QueryError(throwable: Throwable) extends RequestError.Client(throwable)

object QueryError {
  final case class NoValue(fieldName: String)
    extends QueryError(new Throwable(s"no value for $fieldName found"))
  final case class WrongValue(fieldName: String, rawValue: String, error: Throwable)
    extends QueryError(new Throwable(s"$rawValue is not valid for query parameter: $fieldName", error))
}
