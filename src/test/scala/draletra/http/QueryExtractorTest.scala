/*
 * Tests QueryExtractor.extract, which builds the Search case class from query pairs. Valid pairs
 * fill every field kind, and absent Option and List fields come out empty. A missing or unparsable
 * value becomes a QueryError, carried as a Left, a failed Try or a failed Future depending on the
 * effect type chosen.
 */
package draletra.http

import draletra.http.QueryExtractor.Result
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Try}

object Color extends Enumeration {
  val Red, Green = Value
}

final case class Weight(value: Double) extends AnyVal

final case class Search(name: String, page: Int, id: Long, ratio: Float, weight: Weight, exact: Boolean,
                        limit: Option[Int], tags: List[Int], ids: Set[Long], color: Color.Value)

class QueryExtractorTest {
  /**
   * The repeated keys tags and ids give several values to one List or Set field, and every other
   * key appears once.
   */
  private val valid = Seq("name" -> "rex", "page" -> "2", "id" -> "3", "ratio" -> "0.5", "weight" -> "1.5",
    "exact" -> "true", "limit" -> "4", "tags" -> "1", "tags" -> "2", "ids" -> "7", "ids" -> "8", "color" -> "Green")

  // Query is not imported here, so the query object's extractor must name it in full.
  private def query(pairs: Seq[(String, String)]): client.Query =
    client.Query(pairs.map { case (key, value) => (client.Query.Key(key), client.Query.Value(value)) }.toSet)

  private def parse(pairs: Seq[(String, String)]): Result[Search] = QueryExtractor.extract[Search, Result](query(pairs))

  /**
   * Drops every pair with that key and appends one new pair, so the result holds exactly one value
   * for the key.
   */
  private def replaced(key: String, value: String): Seq[(String, String)] = valid.filterNot(_._1 == key) :+ (key -> value)

  private def assertWrongValue(key: String, value: String): Unit = parse(replaced(key, value)) match {
    // The backticks pin key and value to the arguments, so only a WrongValue naming that exact
    // pair matches; the third field is not checked.
    case Left(QueryError.WrongValue(`key`, `value`, _)) =>
    case other => fail(s"$key=$value gave $other")
  }

  @Test def everyFieldKindIsParsed(): Unit = {
    val Right(search) = parse(valid)
    // tags is taken from the result because a List built from a Set of pairs has no fixed order;
    // the next line checks its contents sorted.
    assertEquals(Search("rex", 2, 3L, 0.5f, Weight(1.5), exact = true, Some(4), search.tags, Set(7L, 8L), Color.Green), search)
    assertEquals(List(1, 2), search.tags.sorted)
  }

  @Test def absentOptionAndListAreEmpty(): Unit = {
    val Right(search) = parse(valid.filterNot(pair => pair._1 == "limit" || pair._1 == "tags"))
    assertEquals((None, Nil), (search.limit, search.tags))
  }

  @Test def missingOrBadValuesAreQueryErrors(): Unit = {
    assertEquals(Left(QueryError.NoValue("name")), parse(valid.filterNot(_._1 == "name")))
    assertWrongValue("page", "x")
    assertWrongValue("limit", "x")
    assertWrongValue("tags", "x")
    assertWrongValue("color", "green")
  }

  @Test def tryAndFutureCarryTheQueryError(): Unit = {
    val missing = query(valid.filterNot(_._1 == "name"))
    assertEquals(Failure(QueryError.NoValue("name")), QueryExtractor.extract[Search, Try](missing))
    val future = QueryExtractor.extract[Search, Future](missing)
    assertEquals(Some(Failure(QueryError.NoValue("name"))), Await.ready(future, 1.second).value)
  }
}
