/*
 * Serves a pet store over the JDK HTTP server through PetServer, the class expanded by @router
 * from the PetApi definition. The handlers, the Try operations and the upickle pickling are
 * implicits in PetStore, and server is built from them. server.routes maps a lower-cased verb and
 * non-empty path segments to a handler. respond passes the request's query and body to that
 * handler in a RequestHolder, then turns the result into a status and JSON text. All handlers
 * share the pets map.
 */
package example

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import draletra.http.ApiDef.PathPart.{DynamicOf, Static}
import draletra.http.ApiDef.Verb.{Get, Post}
import draletra.http._
import draletra.http.client.{MonadOps, Pickling, Query}
import draletra.http.internal.pathHint
import shapeless.{::, HNil}
import upickle.default._

import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}

object Kind extends Enumeration {
  val Dog, Cat = Value

  /**
   * Values are written and read as their names; withName throws on an unknown name, which makes
   * the read fail.
   */
  implicit val rw: ReadWriter[Value] = readwriter[String].bimap[Value](_.toString, withName)
}

final case class PetId(value: Int) extends AnyVal

final case class Pet(id: Int, name: String, kind: Kind.Value) extends ApiDef.Response

object Pet {
  implicit val rw: ReadWriter[Pet] = macroRW
}

final case class Pets(pets: List[Pet]) extends ApiDef.Response

object Pets {
  implicit val rw: ReadWriter[Pets] = macroRW
}

final case class PetQuery(kind: Kind.Value, limit: Option[Int]) extends ApiDef.Query

final case class NewPet(name: String, kind: Kind.Value) extends ApiDef.Body

object NewPet {
  implicit val rw: ReadWriter[NewPet] = macroRW
}

/**
 * Each case's status is the name of its type argument.
 */
sealed trait PetFailure[+Status] extends ApiDef.Failure

object PetFailure {
  final class `404`

  final case class NotFound(id: Int) extends PetFailure[`404`]

  object NotFound {
    implicit val rw: ReadWriter[NotFound] = macroRW
  }
}

object PetApi extends ApiDef {
  @Named("pets") final class PetsPart extends Static

  @Named("id") final class IdPart extends DynamicOf[PetId]

  /**
   * The router takes the endpoints from this companion.
   */
  sealed trait Endpoint

  object Endpoint {
    @pathHint("GET /pets/:id")
    final class GetPet extends ApiDef.EndpointOf[PetsPart :: IdPart :: HNil, Get, Nothing, Nothing, Pet, PetFailure[Any]]

    @pathHint("GET /pets")
    final class ListPets extends ApiDef.EndpointOf[PetsPart :: HNil, Get, PetQuery, Nothing, Pets, Nothing]

    @pathHint("POST /pets")
    final class AddPet extends ApiDef.EndpointOf[PetsPart :: HNil, Post, Nothing, NewPet, Pet, Nothing]
  }
}

/**
 * The type arguments are the API object's type, Try as the effect and String as the wire data;
 * Reader and Writer are supplied when an instance is built.
 */
@router class PetServer extends ServerSpec[PetApi.type, Try, String]

/**
 * Serves the pet store on 127.0.0.1, port from the first argument (8080 by default).
 */
object PetStore {
  /**
   * Seeded with ids 1 to 3; the TrieMap lets concurrent handler calls read and insert.
   */
  private val pets = TrieMap(1 -> Pet(1, "Rex", Kind.Dog), 2 -> Pet(2, "Tom", Kind.Cat), 3 -> Pet(3, "Fido", Kind.Dog))
  /**
   * Starts at the seed count of 3, so the first added pet gets id 4.
   */
  private val lastId = new AtomicInteger(pets.size)

  implicit val tryOps: MonadOps[Try] = new MonadOps[Try] {
    override def pure[A](a: A): Try[A] = Success(a)

    override def flatMap[A, B](ma: Try[A], f: A => Try[B]): Try[B] = ma.flatMap(f)

    override def recover[A](ma: Try[A], f: Throwable => Try[A]): Try[A] = ma.recoverWith { case error => f(error) }

    override def error[A](throwable: Throwable)(): Try[A] = Failure(throwable)
  }

  implicit val pickling: Pickling[String, Reader, Writer, Try] = new Pickling[String, Reader, Writer, Try] {
    // Wraps read in Try, so malformed or mismatched JSON becomes a Failure instead of a thrown
    // exception.
    override def extract[A](data: String)(implicit extractor: Reader[A]): Try[A] = Try(read[A](data))

    override def serialize[A](a: A)(implicit serializer: Writer[A]): String = write(a)
  }

  implicit val getPet: PetServer.GetPetHandler = new PetServer.GetPetHandler {
    override def handle(id: PetId): Try[Either[PetFailure[Any], Pet]] =
      // An unknown id is a Left(NotFound) inside Success, not a failed Try, so respond sends it as
      // a failure response with its own status.
      Success(pets.get(id.value).toRight(PetFailure.NotFound(id.value)))
  }

  implicit val listPets: PetServer.ListPetsHandler = new PetServer.ListPetsHandler {
    // query is by-name, and a Failure from parsing the query passes through map unchanged.
    override def handle(query: => Try[PetQuery]): Try[Pets] = query.map { q =>
      // With no limit, take(pets.size) keeps every match, and sorting by id gives a fixed order;
      // for example kind=Dog with limit=1 gives only Rex.
      Pets(pets.values.filter(_.kind == q.kind).toList.sortBy(_.id).take(q.limit.getOrElse(pets.size)))
    }
  }

  implicit val addPet: PetServer.AddPetHandler = new PetServer.AddPetHandler {
    override def handle(body: => Try[NewPet]): Try[Pet] = body.map { newPet =>
      val pet = Pet(lastId.incrementAndGet(), newPet.name, newPet.kind)
      pets.put(pet.id, pet)
      pet
    }
  }

  lazy val server: PetServer[Reader, Writer] = new PetServer[Reader, Writer]

  def main(args: Array[String]): Unit = {
    // A non-numeric first argument makes toInt throw, so the server never starts.
    val port = args.headOption.fold(8080)(_.toInt)
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/", (exchange: HttpExchange) => respond(exchange))
    http.start()
    println(s"Pet store on http://127.0.0.1:$port/pets")
  }

  private def respond(exchange: HttpExchange): Unit = {
    val uri = exchange.getRequestURI
    // Empty segments are dropped, so "/pets/" and "/pets" both become Seq("pets").
    val route = (exchange.getRequestMethod.toLowerCase, uri.getPath.split('/').toSeq.filter(_.nonEmpty))
    // lift turns a path with no route into None, which is answered with 404 and an empty body.
    val (status, data) = server.routes.lift(route).fold((404, "")) { handler =>
      handler(RequestHolder(Try(query(uri.getRawQuery)), body(exchange))) match {
        case Success(Right(json)) => (200, json)
        case Success(Left(FailureResponse(json, failureStatus))) => (failureStatus, json)
        // String.valueOf turns a null message into the text "null" instead of throwing.
        case Failure(error: RequestError.Client) => (400, String.valueOf(error.getMessage))
        case Failure(error) => (500, String.valueOf(error.getMessage))
      }
    }
    val bytes = data.getBytes(UTF_8)
    // A length of -1 tells the JDK server there is no response body; otherwise the exact byte
    // count is sent.
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  /**
   * A null raw query gives an empty Query. Each pair splits at its first '=', a pair without '='
   * gets an empty value, and identical pairs collapse in the Set. For example "kind=Dog&limit=1"
   * gives (kind, Dog) and (limit, 1).
   */
  private[example] def query(raw: String): Query = Query {
    Option(raw).toSeq.flatMap(_.split('&')).filter(_.nonEmpty).map { pair =>
      val (key, value) = pair.span(_ != '=')
      (Query.Key(URLDecoder.decode(key, "UTF-8")), Query.Value(URLDecoder.decode(value.drop(1), "UTF-8")))
    }.toSet
  }

  private def body(exchange: HttpExchange): Try[String] = {
    val text = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
    // An empty body is Failure(EmptyBody), which the tests see as BodyParseError(EmptyBody).
    if (text.isEmpty) Failure(EmptyBody) else Success(text)
  }
}
