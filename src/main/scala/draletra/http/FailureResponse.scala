/*
 * Pairs a failure payload of any type with an integer status code.
 */
package draletra.http

final case class FailureResponse[Data](data: Data, status: Int)
