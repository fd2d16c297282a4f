/*
 * Turns a parsed query string into typed values. QueryExtractor builds a whole object in some
 * effect M, while Field reads one named parameter into an Either of QueryError. Field instances
 * for primitives, enumerations, value classes and optional or repeated parameters are composed
 * from smaller ones by implicit resolution. The anyRef macro builds a Result extractor for a class
 * from one Field per parameter of its companion apply, and the Try and Future instances reuse that
 * extractor by lifting its error into a failure.
 */
package draletra.http

import draletra.http.client.Query
import draletra.http.internal.{As, CompleteSet, PrimitiveParsers}
import shapeless.Unwrapped

import scala.concurrent.Future
import scala.language.experimental.macros
import scala.language.higherKinds
import scala.util.{Failure, Success, Try}

trait QueryExtractor[A, M[_]] extends Any {
  def extract(query: Query): M[A]
}

object QueryExtractor {

  type Result[A] = Either[QueryError, A]

  def extract[A, M[_]](query: Query)(implicit queryExtractor: QueryExtractor[A, M]): M[A] = {
    queryExtractor.extract(query)
  }

  def instance[A, M[_]](f: Query => M[A]): QueryExtractor[A, M] = new QueryExtractor[A, M] {
    override def extract(query: Query): M[A] = f(query)
  }

  sealed trait Field[A] {
    def extract(fieldName: String, query: Query): Result[A]
  }

  object Field {
    def apply[A](implicit field: Field[A]): Field[A] = field

    def instance[A](f: (String, Query) => Result[A]): Field[A] = new Field[A] {
      override def extract(fieldName: String, query: Query): Result[A] = f(fieldName, query)
    }

    /**
     * Takes the first pair, in the query's iteration order, whose key equals the field name and
     * parses its value with the given As. A thrown parse error becomes WrongValue carrying the raw
     * text, and no matching key becomes NoValue.
     */
    private def primitive[A](implicit as: As[String, A]): Field[A] = {
      instance[A] {
        (fieldName: String, query: Query) =>
          query.value collectFirst {
            case (key, value) if key.value == fieldName =>
              Try(as(value.value)) match {
                case Success(a) => Right(a)
                case Failure(err) => Left(QueryError.WrongValue(fieldName, value.value, err))
              }
          } getOrElse Left(QueryError.NoValue(fieldName))
      }
    }

    /**
     * Being lazy, the shared parser object and all six instances are built together on first use
     * of any of them.
     */
    implicit lazy val (
      stringQueryExtractor,
      intQueryExtractor,
      longQueryExtractor,
      floatQueryExtractor,
      doubleQueryExtractor,
      booleanQueryExtractor
    ) = {
      object Primitives extends PrimitiveParsers
      (
        primitive[String],
        primitive(Primitives.intParser),
        primitive(Primitives.longParser),
        primitive(Primitives.floatParser),
        primitive(Primitives.doubleParser),
        primitive(Primitives.booleanParser)
      )
    }

    /**
     * An absent key yields Right(None) instead of NoValue, but a present key with an unparseable
     * value still fails with WrongValue.
     */
    implicit def optionQueryExtractor[A <: AnyVal](implicit ext: Field[A]): Field[Option[A]] = {
      instance[Option[A]] {
        (fieldName: String, query: Query) =>
          if (query.value.find { case (key, _) => key.value == fieldName }.isDefined) {
            ext.extract(fieldName, query).right.map(Option(_))
          }
          else {
            Right(Option.empty)
          }
      }
    }

    implicit def enumQueryExtractor[E <: Enumeration#Value](implicit set: CompleteSet[E]): Field[E] = {
      instance[E] {
        (fieldName: String, query: Query) =>
          // Compares the raw string with each member's toString, so matching is exact and
          // case-sensitive; a missing key stays NoValue.
          Field[String].extract(fieldName, query).right.flatMap {
            string =>
              set.collectFirst {
                case v if v.toString == string => Right(v)
              } getOrElse {
                Left(QueryError.WrongValue(fieldName, string, new Exception(s"not a valid value $string")))
              }
          }
      }
    }

    implicit def listQueryExtractor[A <: AnyVal](implicit ext: Field[A]): Field[List[A]] = {
      lazy val empty: Result[List[A]] = Right(List.empty)
      instance[List[A]] {
        (fieldName: String, query: Query) =>
          // Each matching pair is parsed alone through a one-pair Query, so the element Field
          // cannot pick another pair. Once one pair fails, flatMap keeps that Left for the rest of
          // the fold, so a=1 and a=x read as Int give WrongValue for x. No matching key gives an
          // empty list, never NoValue.
          query.value.filter { case (key, _) => key.value == fieldName }.foldLeft(empty) {
            (curr, tuple) =>
              curr.right.flatMap {
                list =>
                  ext.extract(fieldName, Query(Set(tuple))).right.map {
                    thisV =>
                      list :+ thisV
                  }
              }
          }
      }
    }

    implicit def setQueryExtractor[A <: AnyVal](implicit ext: Field[List[A]]): Field[Set[A]] = {
      instance[Set[A]] {
        (fieldName: String, query: Query) =>
          // Duplicates collapse, so a=1 and a=1 give Set(1).
          ext.extract(fieldName, query).right.map(_.to[Set])
      }
    }

    implicit def genericQueryExtractor[A <: AnyVal, Repr](implicit unwrap: Unwrapped.Aux[A, Repr], ext: Field[Repr]): Field[A] = {
      instance[A] {
        (fieldName: String, query: Query) =>
          ext.extract(fieldName, query).right.map {
            u =>
              unwrap.wrap(u)
          }
      }
    }
  }

  implicit def anyRef[A <: AnyRef]: QueryExtractor[A, Result] = macro anyRefExtractor[A]

  implicit def tryQueryExtractor[A](implicit underlying: QueryExtractor[A, Result]): QueryExtractor[A, Try] =
    instance { query =>
      // QueryError is a Throwable, so a Left becomes Failure and a Right becomes Success with the
      // same value.
      underlying.extract(query).fold(Failure.apply, Success.apply)
    }

  implicit def futureQueryExtractor[A](implicit underlying: QueryExtractor[A, Result]): QueryExtractor[A, Future] =
    instance { query =>
      // Lifts the same way as the Try instance, into an already completed Future.
      underlying.extract(query).fold(Future.failed, Future.successful)
    }

  def anyRefExtractor[A](c: scala.reflect.macros.blackbox.Context)
    (implicit tag: c.WeakTypeTag[A]): c.Expr[QueryExtractor[A, Result]] = {
    import c.universe._
    val T = tag.tpe

    val applyMethod = T.companion.decl(TermName("apply"))
    // one lazy extraction per parameter of the companion's apply
    val closures = applyMethod match {
      // Only an apply with exactly one parameter list qualifies; anything else aborts compilation.
      case m: MethodSymbol if m.paramLists.length == 1 =>
        m.paramLists.head.map { symbol: Symbol =>
          val lit = Literal(Constant(symbol.name.decodedName.toString))
          q"""lazy val ${TermName(c.freshName())} = implicitly[draletra.http.QueryExtractor.Field[${symbol.typeSignature}]].extract($lit, draletra.http.client.Query(query.value.filter { case (key, _) => key.value == ${lit} }))"""
        }
      case _ =>
        c.abort(c.enclosingPosition, "invalid queryStringObject")
    }
    // Folding from the first parameter wraps each later one outside it, so the last parameter is
    // checked first and its error is the one returned. Each pattern rebinds the lazy val's name to
    // its Right value, so the inner constructor sees plain values: for P(a: Int, b: String) with
    // fresh names x1 and x2 this gives x2.right.flatMap { case x2 => x1.right.flatMap { case x1 =>
    // Right(new P(x1, x2)) } }.
    val fold = closures.foldLeft(q"Right(new $T(..${closures.map(_.name)}))": Tree) { case (tree, valDef) =>
      q"${valDef.name}.right.flatMap { case ${valDef.name} =>  $tree }"
    }
    c.Expr[QueryExtractor[A, Result]] {
      q"""
      draletra.http.QueryExtractor.instance[$T, draletra.http.QueryExtractor.Result] { (query: draletra.http.client.Query) =>
                  ..$closures;
                  $fold;
          }
        """
    }
  }
}
