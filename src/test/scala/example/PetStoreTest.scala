/*
 * Calls PetStore's routes directly, without the HTTP server. The tests cover route matching by
 * verb and segment, JSON success and failure bodies with their status, query and body parse
 * errors, and the compile error raised when a handler implicit is missing. Every test shares
 * PetStore's pets map, so a pet added in one test stays there for the rest.
 */
package example

import draletra.http._
import draletra.http.client.Query
import org.junit.Assert._
import org.junit.Test
import shapeless.test.illTyped
import upickle.default.{Reader, Writer, read}

import scala.util.{Failure, Success, Try}

class PetStoreTest {
  private val routes = PetStore.server.routes

  /**
   * Defaults to an empty query and a Failure(EmptyBody) body, so each test supplies only what its
   * route reads.
   */
  private def call(verb: String, segments: Seq[String], query: Try[Query] = Success(Query(Set.empty)),
                   body: Try[String] = Failure(EmptyBody)): Try[Either[FailureResponse[String], String]] =
    routes((verb, segments))(RequestHolder(query, body))

  @Test def routesMatchVerbAndEverySegment(): Unit = {
    // The dynamic segment appears in fullPathName as its type name between underscores.
    assertEquals("pets._PetId_", routes(("get", Seq("pets", "1"))).fullPathName)
    assertFalse(routes.isDefinedAt(("delete", Seq("pets", "1"))))
    assertFalse(routes.isDefinedAt(("get", Seq("cats", "1"))))
    // "x" does not parse as PetId, so no route is defined for it, rather than the handler failing.
    assertFalse(routes.isDefinedAt(("get", Seq("pets", "x"))))
    assertFalse(routes.isDefinedAt(("get", Seq("pets", "1", "2"))))
  }

  @Test def knownPetIsServedAndUnknownFailsWithItsStatus(): Unit = {
    assertEquals(Success(Right("""{"id":1,"name":"Rex","kind":"Dog"}""")), call("get", Seq("pets", "1")))
    assertEquals(Success(Left(FailureResponse("""{"$type":"example.PetFailure.NotFound","id":99}""", 404))),
      call("get", Seq("pets", "99")))
  }

  @Test def queryIsParsedIntoTheHandler(): Unit = {
    assertEquals(Success(Right("""{"pets":[{"id":1,"name":"Rex","kind":"Dog"}]}""")),
      call("get", Seq("pets"), Try(PetStore.query("kind=Dog&limit=1"))))
    // A missing kind fails the whole call, with the QueryError itself as the Try failure.
    assertEquals(Failure(QueryError.NoValue("kind")), call("get", Seq("pets"), Try(PetStore.query("limit=1"))))
    call("get", Seq("pets"), Try(PetStore.query("kind=Bird"))) match {
      case Failure(QueryError.WrongValue("kind", "Bird", _)) =>
      case other => fail(s"kind=Bird gave $other")
    }
  }

  @Test def bodyIsParsedAndStored(): Unit = {
    val Success(Right(json)) = call("post", Seq("pets"), body = Success("""{"name":"Kit","kind":"Cat"}"""))
    val pet = read[Pet](json)
    assertEquals(("Kit", Kind.Cat), (pet.name, pet.kind))
    // Reading the new id back returns the same JSON, which shows the post stored the pet in the
    // shared map.
    assertEquals(Success(Right(json)), call("get", Seq("pets", pet.id.toString)))
  }

  @Test def malformedOrEmptyBodyFailsWithBodyParseError(): Unit = {
    call("post", Seq("pets"), body = Success("""{"name":""")) match {
      case Failure(BodyParseError(_)) =>
      case other => fail(s"a malformed body gave $other")
    }
    // With no body given, the default Failure(EmptyBody) comes back wrapped in BodyParseError.
    assertEquals(Failure(BodyParseError(EmptyBody)), call("post", Seq("pets")))
  }

  @Test def missingHandlerIsReportedWithItsPathHint(): Unit = {
    // Hiding getPet from the import leaves no handler implicit, so building the server fails to
    // compile with a message naming the pathHint and the handler type.
    illTyped("""{ import PetStore.{getPet => _, _}; new PetServer[Reader, Writer] }""",
      "No handler found for GET /pets/:id, please provide an implementation of PetServer.GetPetHandler")
  }
}
