/*
 * Sorts request failures into server and client branches wrapping a cause; an empty body and a
 * body parse error are client failures.
 */
package draletra.http

sealed abstract class RequestError(throwable: Throwable) extends Throwable(throwable)

object RequestError {
  abstract class Server(throwable: Throwable) extends RequestError(throwable)
  abstract class Client(throwable: Throwable) extends RequestError(throwable)
}

case object EmptyBody extends RequestError.Client(new Throwable("an empty body was supplied"))

case class BodyParseError(throwable: Throwable) extends RequestError.Client(throwable)
