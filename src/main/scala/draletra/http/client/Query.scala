package draletra.http.client

/**
 * The raw pairs of a query string; a key may stand in several pairs.
 */
final case class Query(value: Set[(Query.Key, Query.Value)])

object Query {
  final case class Key(value: String) extends AnyVal

  final case class Value(value: String) extends AnyVal
}
