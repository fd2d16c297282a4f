/*
 * Pairs a function from request to failure-or-data with a path name, and can be called as that
 * function.
 */
package draletra.http

final class Handler[M[_], Data](f: RequestHolder[M, Data] => M[Either[FailureResponse[Data], Data]], val fullPathName: String)
    extends (RequestHolder[M, Data] => M[Either[FailureResponse[Data], Data]]) {

  /**
   * The function is called unchanged; fullPathName is only stored and plays no part here.
   */
  override def apply(v1: RequestHolder[M, Data]): M[Either[FailureResponse[Data], Data]] = {
    f(v1)
  }
}
