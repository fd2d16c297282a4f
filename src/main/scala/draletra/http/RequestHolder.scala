/*
 * Holds a request's query and body as effect-wrapped values.
 */
package draletra.http

import draletra.http.client.Query

trait RequestHolder[M[_], Data] {
  def body: M[Data]

  def query: M[Query]
}

object RequestHolder {

  /**
   * By-name arguments back lazy vals, so each is evaluated once, on first access.
   */
  def apply[M[_], Data](pQuery: => M[Query], pBody: => M[Data]): RequestHolder[M, Data] =
    new RequestHolder[M, Data] {

      override lazy val body: M[Data] = pBody

      override lazy val query: M[Query] = pQuery
    }
}
