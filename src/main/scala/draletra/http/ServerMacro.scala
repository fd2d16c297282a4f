/*
 * Expands a macro annotation on a class into a request router plus a companion of handler traits.
 * `impl` reads the mixed-in `ServerSpec` parent to learn the API type, the effect constructor and
 * the raw data type. It then walks the classes in the API's `Endpoint` companion and builds three
 * things for each one: a handler trait, a route case and an implicit constructor parameter. The
 * `summon*` helpers record each codec parameter in shared mutable maps, and `impl` reads those
 * maps at the end to build the constructor and the class body. Path shapes are read by
 * `pathUnapply`, which recurses over the endpoint's HList type.
 */
package draletra.http

import draletra.http.client.{MonadOps, Pickling, Query}
import scala.reflect.macros.whitebox.Context
import shapeless.HList

// $COVERAGE-OFF$
class ServerMacro(val c: Context) {

  import c.universe._

  /**
   * Aborts the expansion at the annotation's position. Its `Nothing` result lets it sit in
   * `getOrElse` branches of any type.
   */
  private def bail(msg: String): Nothing = {
    c.abort(c.enclosingPosition, msg)
  }

  /**
   * `ServerSpec` with every type argument replaced by a wildcard, so a parent applied to any
   * arguments can be tested with `<:<`. The `Id` type lambda only fills the higher-kinded slot so
   * that the constructor can be taken.
   */
  private lazy val wrapsType = {
    val base = typeOf[ServerSpec[_, ({ type Id[A] = A })#Id, _]]
    appliedType(base.typeConstructor, List.fill(base.typeParams.size)(WildcardType))
  }

  private lazy val endpointTpe = typeOf[ApiDef.Endpoint]

  private lazy val eitherTpeConstr = typeOf[Either[_, _]].typeConstructor

  // reads the name given by a @Named annotation on the type's symbol
  private object Named {
    /**
     * Takes the first annotation conforming to `Named` and reads its last child, the constructor
     * argument, only when that child is a string literal. Any other shape gives None, so a `val
     * Named(name) =` binding throws MatchError.
     */
    def unapply(arg: Type): Option[String] = {
      arg.typeSymbol.annotations
        .find(_.tree.tpe <:< typeOf[Named])
        .flatMap { ann =>
          for (Literal(Constant(name: String)) <- ann.tree.children.lastOption) yield name
        }
    }
  }

  // reads the path given by a @pathHint annotation on the type's symbol
  private object PathHint {
    def unapply(arg: Type): Option[String] = {
      arg.typeSymbol.annotations
        .find(_.tree.tpe <:< typeOf[draletra.http.internal.pathHint])
        .flatMap { ann =>
          for (Literal(Constant(name: String)) <- ann.tree.children.lastOption) yield name
        }
    }
  }

  /**
   * Parent trees are untyped, so each one is typechecked through a null-valued `val`. The `Try`
   * turns a typing error into "no match". The matching parent must be written with exactly three
   * type arguments, read as API, effect and data. The effect is applied to `String` and then
   * stripped back to its constructor. If no parent matches, or the parent has a different shape,
   * the expansion aborts.
   */
  private def wrappedTpeFromParents(parents: Seq[Tree]): (Type, Type, Type) = {
    parents
      .find { parent =>
        val tpe = c.typecheck(q"{ val t: $parent = null; t }").tpe
        scala.util.Try(tpe.etaExpand <:< wrapsType.etaExpand).getOrElse(false)
      }
      .collect {
        case AppliedTypeTree(_, t :: w :: d :: Nil) =>
          val mTpe = c.typecheck(q"{ val t: $w[String] = null; t }").tpe.typeConstructor
          val apiTpe = c.typecheck(q"{ val t: $t = null; t }").tpe
          val dataTpe = c.typecheck(q"{ val t: $d = null; t }").tpe
          (apiTpe, mTpe, dataTpe)
      }
      .getOrElse {
        c.abort(c.enclosingPosition, s"you have to mixin the ${wrapsType.typeSymbol.name.decodedName} trait")
      }
  }

  /**
   * Caches keyed by type, or by symbol for static parts, so that each distinct type yields one
   * constructor parameter however many endpoints need it. These maps are filled during the
   * endpoint walk and read only afterwards.
   */
  private lazy val staticPathPartExtractors = scala.collection.mutable.Map.empty[Symbol, ValDef]
  private lazy val dynamicPathPartExtractors = scala.collection.mutable.Map.empty[Type, ValDef]
  private lazy val responseSerializers = scala.collection.mutable.Map.empty[Type, ValDef]
  private lazy val failureSerializers = scala.collection.mutable.Map.empty[Type, ValDef]
  private lazy val queryExtractors = scala.collection.mutable.Map.empty[Type, ValDef]
  private lazy val bodyExtractors = scala.collection.mutable.Map.empty[Type, ValDef]

  private case class EndpointDef(classDef: ClassDef, caseDef: CaseDef, name: TermName)

  /**
   * Private implicit parameters let the codecs and handlers be resolved implicitly wherever the
   * generated class is constructed.
   */
  private lazy val ctorParamMods = Modifiers(Flag.PARAM | Flag.PRIVATE | Flag.IMPLICIT)

  private lazy val dynPathParamExtractorTpeCtor = typeOf[PathPartExtractor[_]].typeConstructor

  /**
   * The `lazy` default means a fresh name is drawn only when the type is not cached yet.
   */
  private def summonDynPathPartExtractor(forType: Type): ValDef = {
    lazy val tpe = appliedType(dynPathParamExtractorTpeCtor, forType)
    lazy val valDef = q"$ctorParamMods val ${TermName(c.freshName("DynamicPathParamExtractor"))}: $tpe"
    dynamicPathPartExtractors.getOrElseUpdate(forType, valDef)
  }

  /**
   * `name` is by-name because evaluating it can throw through the `Named` pattern; on a cache hit
   * it is never touched. The result is a class-body `lazy val` that calls
   * `PathPartExtractor.static`, not a constructor parameter.
   */
  private def summonStatPathPartExtractor(symbol: Symbol, name: => String): ValDef = {
    lazy val extractorName = TermName(c.freshName(s"StaticPathParamExtractor$name"))
    lazy val valDef = {
      // PathPartExtractor.static needs an implicit String extractor among the constructor parameters
      summonDynPathPartExtractor(typeOf[String]).name
      val staticMember = dynPathParamExtractorTpeCtor.companion.member(TermName("static")).asTerm
      q"private lazy val $extractorName = $staticMember($name)"
    }
    staticPathPartExtractors.getOrElseUpdate(symbol, valDef)
  }

  private def pathUnapply(tpe: Type): (List[ValDef], List[Tree], List[String]) = {
    tpe.typeArgs match {
      case pathPartTpe :: tail :: Nil =>
        // It is lazy so the `@Named` annotation is needed only when a branch uses it.
        lazy val Named(name) = pathPartTpe
        val currentSymbol = pathPartTpe.typeSymbol
        val ClassInfoType(parents, _, _) = currentSymbol.info
        val (currentValDefs, currentExtractors, currentNames) = parents
          .collectFirst {
            case dynamic if dynamic <:< typeOf[ApiDef.PathPart.Dynamic] =>
              dynamic.typeArgs.headOption
                .map { partTpe =>
                  val extractorDef = summonDynPathPartExtractor(partTpe)
                  val extractorPattern = pq"${extractorDef.name}(${TermName(name)} @ _)"
                  val paramVal = q"val ${TermName(name)}: $partTpe"
                  (List(paramVal), List(extractorPattern), List(s"_${partTpe.typeSymbol.name.decodedName.toString}_"))
                }
                .getOrElse {
                  bail("dynamic path part has no type parameter!")
                }
            case static if static <:< typeOf[ApiDef.PathPart.Static] =>
              val extractor = summonStatPathPartExtractor(currentSymbol, name)
              (List.empty[ValDef], List(pq"${extractor.name}(_)"), List(name))
          }
          .getOrElse((List.empty[ValDef], List.empty[Tree], List.empty[String]))

        val (childValDefs, childExtractors, childNames) = pathUnapply(tail)

        (currentValDefs ++ childValDefs, currentExtractors ++ childExtractors, currentNames ++ childNames)
      case _ =>
        (List.empty, List.empty, List.empty)
    }
  }

  /**
   * Expects the annotated class first, optionally followed by its companion.
   */
  def impl(annottees: c.Expr[Any]*): Tree = {
    annottees.map(_.tree) match {
      case (cd: ClassDef) :: companion =>
        lazy val queryExtractorTpeCtor =
          typeOf[QueryExtractor[_, ({ type Id[A] = A })#Id]].typeConstructor.typeSymbol
        val className = cd.name
        val (apiDefTpe, mType, dataType) = wrappedTpeFromParents(cd.impl.parents)

        // Wraps a type in the effect constructor read from the `ServerSpec` parent.
        def M(tpe: Type): Type = {
          appliedType(mType, tpe)
        }

        // The Pickling parameter uses the generated class's own `Extractor` and `Serializer` type
        // parameters, which are added at the end.
        val picklingParam = {
          val base = typeOf[Pickling[_, ({ type Id[A] = A })#Id, ({ type Id[A] = A })#Id, ({ type Id[A] = A })#Id]].typeConstructor.typeSymbol
          val name = TermName(c.freshName(base.name.decodedName.toString))
          val tpe = tq"$base[$dataType, Extractor, Serializer, $mType]"
          q"$ctorParamMods val $name: $tpe"
        }

        val monadOpsParam = {
          val base = typeOf[MonadOps[({ type Id[A] = A })#Id]].typeConstructor
          val name = TermName(c.freshName(base.typeSymbol.name.decodedName.toString))
          val tpe = appliedType(base, mType)
          q"$ctorParamMods val $name: $tpe"
        }

        // The type of `rH`, the request parameter that every route's handler lambda receives.
        val requestHolderTpe = {
          val base = typeOf[RequestHolder[({ type Id[A] = A })#Id, _]].typeConstructor
          appliedType(base, mType, dataType)
        }

        def summonQueryExtractor(forType: Type): ValDef = {
          lazy val tpe = appliedType(queryExtractorTpeCtor, forType, mType)
          lazy val valDef = q"$ctorParamMods val ${TermName(c.freshName("queryExtractor"))}: $tpe"
          queryExtractors.getOrElseUpdate(forType, valDef)
        }

        def summonBodyExtractor(forType: Type): ValDef = {
          lazy val valDef = q"$ctorParamMods val ${TermName(c.freshName("bodyExtractor"))}: Extractor[$forType]"
          bodyExtractors.getOrElseUpdate(forType, valDef)
        }

        def summonResponseSerializer(forType: Type): ValDef = {
          lazy val valDef = q"$ctorParamMods val ${TermName(c.freshName("responseSerializer"))}: Serializer[$forType]"
          responseSerializers.getOrElseUpdate(forType, valDef)
        }

        def summonFailureSerializer(forType: Type): ValDef = {
          lazy val valDef = q"$ctorParamMods val ${TermName(c.freshName("failureSerializer"))}: Serializer[$forType]"
          failureSerializers.getOrElseUpdate(forType, valDef)
        }

        // Endpoints are the classes declared in the companion of the API's member class named
        // `Endpoint`.
        val members = apiDefTpe.members
          .collectFirst {
            case sym: ClassSymbol if sym.name.decodedName.toString == "Endpoint" => sym.typeSignature.companion.members
          }
          .getOrElse(bail("no endpoints found!"))

        val endpointClasses = members.collect {
          // Only classes in that companion that conform to `ApiDef.Endpoint` are turned into
          // routes; others are skipped.
          case endpoint: ClassSymbol if c.typecheck(q"{ val tmp: $endpoint = null; tmp }").tpe <:< endpointTpe =>
            val ClassInfoType(parents, _, _) = endpoint.info
            parents
              .collectFirst {
                case api if api <:< endpointTpe =>
                  val path = api.typeArgs
                    .find(_ <:< typeOf[HList])
                    .getOrElse(bail(s"no path parameter (HList) found for ${endpoint.name.decodedName.toString}"))

                  val verb = api.typeArgs.collectFirst {
                    // The verb's simple name, lower-cased, becomes the string pattern of the
                    // route; a verb type named `Get` matches "get".
                    case t if t <:< typeOf[ApiDef.Verb] => t.typeSymbol.name.decodedName.toString.toLowerCase
                  }.getOrElse(bail(s"no verb found for ${endpoint.name.decodedName.toString}"))

                  // `Nothing` conforms to every bound, so it is excluded explicitly; a `Nothing`
                  // slot means the endpoint takes no query.
                  val queryOpt = api.typeArgs.find(h => h <:< typeOf[ApiDef.Query] && !(h =:= typeOf[Nothing]))
                  // Parses a dummy method to obtain a by-name parameter `query: => M[T]`.
                  val queryParam = queryOpt.map(tpe => q"def tmp(query: => ${M(tpe)}): Unit".vparamss.head.head)
                  val parsedQueryTree = queryOpt.map { tpe =>
                    summonQueryExtractor(tpe)
                    val queryExtractorModule = queryExtractorTpeCtor.companion.asTerm
                    val lhs = q"$queryExtractorModule.extract[$tpe, $mType](rawQuery)"
                    // Because `handle` takes the query by-name, this parse runs only if the
                    // handler uses the value.
                    q"lazy val parsedQuery = ${monadOpsParam.name}.flatMap(rH.query, (rawQuery: ${typeOf[Query]}) => $lhs)"
                  }.to[List]

                  val bodyOpt = api.typeArgs.find(h => h <:< typeOf[ApiDef.Body] && !(h =:= typeOf[Nothing]))
                  val bodyParam = bodyOpt.map(tpe => q"def tmp(body: => ${M(tpe)}): Unit".vparamss.head.head)
                  val parsedBodyTree = bodyOpt.map { tpe =>
                    summonBodyExtractor(tpe)
                    // A body parse failure is recovered into an effect error that wraps
                    // `BodyParseError`.
                    q"""
                       lazy val parsedBody = {
                         val base = ${monadOpsParam.name}.flatMap(rH.body, (rawBody: $dataType) => ${picklingParam.name}.extract[$tpe](rawBody))
                         ${monadOpsParam.name}.recover(base, bpErr => ${monadOpsParam.name}.error(draletra.http.BodyParseError(bpErr))())
                       }
                     """
                  }.to[List]

                  val response = api.typeArgs
                    .find(h => h <:< typeOf[ApiDef.Response] && !(h =:= typeOf[Nothing]))
                    .getOrElse(bail(s"no response found for ${endpoint.name.decodedName.toString}"))
                  summonResponseSerializer(response)

                  val failureOpt = api.typeArgs.find(h => h <:< typeOf[ApiDef.Failure] && !(h =:= typeOf[Nothing]))
                  // Each class in the failure type's companion that conforms to it gets a
                  // serializer and a `Left` case. Its status is the simple name of its failure
                  // parent's first type argument, parsed as an Int; a non-numeric name throws
                  // NumberFormatException during expansion.
                  val failureCases = failureOpt.map { tpe =>
                    tpe.erasure.companion.members
                      .collect {
                        case cs: ClassSymbol =>
                          c.typecheck(q"{ val tmp: $cs = null; tmp }").tpe
                      }
                      .collect {
                        case f if f <:< tpe =>
                          summonFailureSerializer(f)
                          f.typeSymbol.info match {
                            case info: ClassInfoType =>
                              val Some(status) = info.parents.collectFirst {
                                case p if p <:< tpe =>
                                  p.typeArgs.head.typeSymbol.name.decodedName.toString.toInt
                              }

                              cq"""Left(error: $f) =>
                                val data = ${picklingParam.name}.serialize(error)
                                val status = $status
                                Left(draletra.http.FailureResponse(data, status))
                              """
                          }
                      }
                  }
                  // The handler returns `Either[Failure, Response]` when a failure type is
                  // declared, and the plain response otherwise.
                  val finalResponseTpe = failureOpt.map(tpe => appliedType(eitherTpeConstr, tpe, response)).getOrElse(response)

                  val (pathPartParams, pathExtractors, pathNames) = pathUnapply(path)
                  // For the users/id example this gives "users._Int_".
                  val fullPathName = Literal(Constant(pathNames.mkString(".")))

                  val valName = TermName(c.freshName("endpoint"))

                  // Named arguments keep the call valid whatever order the `handle` parameters
                  // take.
                  val namedArgs = pathPartParams.map(v => q"${v.name} = ${v.name}") ++
                    bodyParam.map(_ => q"body = parsedBody") ++
                    queryParam.map(_ => q"query = parsedQuery")

                  // With failures declared, a success is serialized into `Right` and each failure
                  // class is mapped to a `FailureResponse` with its status. Without failures, the
                  // whole result is serialized as `Right`.
                  val rhs = failureCases
                    .map { cases =>
                      val successCase = cq"Right(success: $response) => Right(${picklingParam.name}.serialize(success))"
                      val allCases = List(successCase) ++ cases
                      q"res match { case ..$allCases }"
                    }
                    .getOrElse {
                      q"Right(${picklingParam.name}.serialize(res))"
                    }

                  // Declares the lazy parsed values, calls the endpoint's handler and maps its
                  // result into the serialized response inside the effect.
                  val handlerApply = q"""
                    (rH: $requestHolderTpe) => {
                      ..$parsedQueryTree
                      ..$parsedBodyTree
                      ${monadOpsParam.name}.flatMap($valName.handle(..$namedArgs), (res: $finalResponseTpe) => ${monadOpsParam.name}.pure($rhs))
                    }
                  """

                  // Matches a (verb, segments) pair; the `Seq(..)` pattern accepts only exactly as
                  // many segments as the path has parts.
                  val caseDef = cq"""
                    ($verb, Seq(..$pathExtractors)) =>
                      new draletra.http.Handler[$mType, $dataType]($handlerApply, $fullPathName)
                  """

                  val endpointParams = pathPartParams ++ queryParam ++ bodyParam
                  val endpointType = c.typecheck(q"{ val tmp: $endpoint = null; tmp }").tpe
                  // Every endpoint must carry `@pathHint`, or this binding throws MatchError; its
                  // value is used only in the error message.
                  val PathHint(verbPath) = endpointType
                  val epRawName = s"${endpoint.name.decodedName.toString}Handler"

                  val location = className.decodedName.toString + "." + epRawName

                  val message = s"No handler found for $verbPath, please provide an implementation of $location"

                  // `implicitNotFound` makes a missing handler implicit report the endpoint path
                  // and the trait to implement.
                  val mods = Modifiers(NoFlags, typeNames.EMPTY, List(q"new scala.annotation.implicitNotFound($message)"))

                  // Extending `Any` makes it a universal trait, so value classes may implement a
                  // handler.
                  val classDef = q"""
                    $mods trait ${TypeName(epRawName)} extends Any {
                      def handle(..$endpointParams): ${M(finalResponseTpe)}
                    }
                  """
                  EndpointDef(classDef, caseDef, valName)
              }
              .getOrElse {
                bail(s"no parent (endpoint) found for ${endpoint.name.decodedName.toString}")
              }
        }

        // Each endpoint becomes an implicit constructor parameter typed by its trait in the
        // companion.
        val (endpointParams, caseDefs, endpointClassDefs) = endpointClasses.map {
          case EndpointDef(ep, caseDef, name) =>
            val tpe = tq"${cd.name.toTermName}.${ep.name}"
            (q"$ctorParamMods val $name: $tpe", caseDef, ep)
        }.unzip3

        // Pickling and MonadOps come first, then the handlers, then the codecs cached during the
        // walk.
        val allCtorParams: List[ValDef] = {
          (List(picklingParam, monadOpsParam) ++ endpointParams ++ dynamicPathPartExtractors.values ++ responseSerializers.values ++ queryExtractors.values ++ bodyExtractors.values ++ failureSerializers.values)
        }

        // A companion written by the user keeps its modifiers, parents and members; the handler
        // traits are added to it.
        val q"$objMods object $objName extends { ..$objEarly } with ..$objParents { $objSelf => ..$objBody }" =
          // A companion written by the user is destructured here; if there is none, a bare object
          // with the class's name stands in.
          companion.headOption.getOrElse(q"object ${className.toTermName}")

        // The class gains `Extractor` and `Serializer` type parameters and overrides `routes` with
        // every endpoint's case.
        q"""
          class $className[Extractor[_], Serializer[_]](..$allCtorParams) extends ..${cd.impl.parents} {
            ..${staticPathPartExtractors.values.toList}
            override lazy val routes: PartialFunction[(String, Seq[String]), draletra.http.Handler[$mType, $dataType]] = {
              case ..${caseDefs.toList}
            }
          }
          $objMods object $objName extends { ..$objEarly } with ..$objParents { $objSelf =>
            ..$objBody
            ..${endpointClassDefs.toList}
          }
        """
    }
  }
}
// $COVERAGE-ON$
