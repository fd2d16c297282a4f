/*
 * Checks that RequestHolder takes its query and body by name, evaluates neither on construction,
 * and evaluates each at most once however often it is read.
 */
package draletra.http

import draletra.http.client.Query
import org.junit.Assert._
import org.junit.Test

import scala.util.{Success, Try}

class RequestHolderTest {
  @Test def argumentsAreEvaluatedOnlyWhenAskedAndAtMostOnce(): Unit = {
    var queries, bodies = 0
    val holder = RequestHolder[Try, String]({ queries += 1; Success(Query(Set.empty)) }, { bodies += 1; Success("body") })
    assertEquals((0, 0), (queries, bodies))
    assertEquals(Success("body"), holder.body)
    holder.body
    assertEquals((0, 1), (queries, bodies))
    holder.query
    holder.query
    assertEquals((1, 1), (queries, bodies))
  }
}
