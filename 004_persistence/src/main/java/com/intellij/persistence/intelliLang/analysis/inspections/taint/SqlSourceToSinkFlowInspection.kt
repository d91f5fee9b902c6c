/*
 * Reports String arguments that flow into SQL sinks when taint analysis cannot prove them
 * untainted. buildVisitor turns the option fields and the method matcher into an
 * UntaintedConfiguration inside a TaintValueFactory. It passes that factory to a visitor, along
 * with a map from method name to language and parameter pattern, and the visitor is hinted to call
 * expressions only. For each call the visitor filters arguments by String type and by a matching
 * sink parameter, runs a TaintAnalyzer on each remaining argument, and registers every result
 * other than UNTAINTED. The method matcher is persisted separately from the field-based options.
 */
package com.intellij.persistence.intelliLang.analysis.inspections.taint

import com.intellij.codeInsight.options.JavaClassValidator
import com.intellij.codeInspection.AbstractBaseUastLocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.codeInspection.options.OptPane.checkbox
import com.intellij.codeInspection.options.OptPane.pane
import com.intellij.codeInspection.options.OptPane.stringList
import com.intellij.codeInspection.registerUProblem
import com.intellij.codeInspection.sourceToSink.DeepTaintAnalyzerException
import com.intellij.codeInspection.sourceToSink.PropagateFix
import com.intellij.codeInspection.sourceToSink.TaintAnalyzer
import com.intellij.codeInspection.sourceToSink.TaintValue
import com.intellij.codeInspection.sourceToSink.TaintValueFactory
import com.intellij.codeInspection.sourceToSink.UntaintedConfiguration
import com.intellij.lang.Language
import com.intellij.patterns.ElementPattern
import com.intellij.persistence.intelliLang.analysis.PersistenceAnalysisBundle
import com.intellij.psi.CommonClassNames
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.uast.UastHintedVisitorAdapter
import com.intellij.util.containers.MultiMap
import com.siyeh.ig.psiutils.MethodMatcher
import kotlin.Pair
import org.jdom.Element
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UastCallKind
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.resolveToUElementOfType
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastNonRecursiveVisitor

class SqlSourceToSinkFlowInspection : AbstractBaseUastLocalInspectionTool() {
  /**
   * Lists Java and Kotlin spellings side by side, so an integer argument matches whether its type
   * appears as "int", "java.lang.Integer" or "kotlin.Int"; passed into UntaintedConfiguration by
   * buildVisitor.
   */
  @JvmField
  var skipClasses: MutableList<String> = mutableListOf(
    "java.lang.Boolean", "boolean", "kotlin.Boolean",
    "java.lang.Class", "kotlin.reflect.KClass",
    "char", "java.lang.Character", "kotlin.Char",
    "int", "java.lang.Integer", "kotlin.Int",
    "long", "java.lang.Long", "kotlin.Long",
  )

  private val myUntaintedMethodMatcher: MethodMatcher = MethodMatcher().finishDefault()

  @JvmField
  var untaintedAnnotations: MutableList<String> = mutableListOf(
    "javax.annotation.Untainted",
    "org.checkerframework.checker.tainting.qual.Untainted",
  )

  @JvmField
  var parameterOfPrivateMethodIsUntainted: Boolean = true
  
  @JvmField
  var privateOrFinalFieldSafe: Boolean = true

  @JvmField
  var warnIfComplex: Boolean = false

  /**
   * Checkboxes and lists are bound to fields by the string names given here, so renaming one of
   * those fields also requires changing its string.
   */
  override fun getOptionsPane(): OptPane {
    return pane(
      comment(checkbox("parameterOfPrivateMethodIsUntainted",
                       PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.check.private.methods")),
              PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.check.private.methods.comment")),
      comment(checkbox("privateOrFinalFieldSafe",
                       PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.check.private.final.field")),
              PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.check.private.final.field.comment")),
      comment(checkbox("warnIfComplex",
                       PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.check.warn.if.complex")),
              PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.check.warn.if.complex.comment")),
      comment(stringList("untaintedAnnotations", PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.untainted.annotations"),
                         JavaClassValidator().annotationsOnly()),
              PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.untainted.annotations.comment")),
      comment(stringList("skipClasses",
                         PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.safe.class")),
              PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.safe.class.comment")),
      comment(myUntaintedMethodMatcher.getTable(PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.untainted.methods"))
                .prefix("myUntaintedMethodMatcher"),
              PersistenceAnalysisBundle.message("jvm.inspections.sql.source.unsafe.to.sink.flow.untainted.methods.comment")))
  }

  override fun readSettings(element: Element) {
    super<AbstractBaseUastLocalInspectionTool>.readSettings(element)
    myUntaintedMethodMatcher.readSettings(element)
  }

  /**
   * Mirrors readSettings so that the matcher's entries are stored in the same element as the
   * field-based options.
   */
  override fun writeSettings(element: Element) {
    super<AbstractBaseUastLocalInspectionTool>.writeSettings(element)
    myUntaintedMethodMatcher.writeSettings(element)
  }

  /**
   * Kotlin scripts and Markdown files get the empty visitor, so nothing is reported there; the
   * configuration is rebuilt on every call, so option changes take effect at the next inspection
   * pass.
   */
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession): PsiElementVisitor =
    if (session.file.name.endsWith(".kts") || session.file.name.endsWith(".md")) PsiElementVisitor.EMPTY_VISITOR
    else UastHintedVisitorAdapter.create(
      holder.file.language,
      SqlSourceToSinkFlowVisitor(holder, TaintValueFactory(UntaintedConfiguration(
        emptyList(), untaintedAnnotations, null, myUntaintedMethodMatcher.classNames,
        myUntaintedMethodMatcher.methodNamePatterns, emptyList(), emptyList(), true, false,
        skipClasses, parameterOfPrivateMethodIsUntainted, privateOrFinalFieldSafe).copy()),
        xmlIndex(holder.project), warnIfComplex),
      arrayOf(UCallExpression::class.java),
      true
    )

  /**
   * cache maps a called method's name to pairs of language and pattern that identify SQL-accepting
   * parameters; isSql is its only reader.
   */
  private class SqlSourceToSinkFlowVisitor(
    private val holder: ProblemsHolder,
    private val factory: TaintValueFactory,
    private val cache: MultiMap<String, Pair<Language, ElementPattern<out PsiElement>>>,
    private val warnIfComplex: Boolean = false
  ) : AbstractUastNonRecursiveVisitor() {
    // Every argument of every call is checked, and analysis stops at the first failing filter in
    // processArgument.
    override fun visitCallExpression(node: UCallExpression): Boolean {
      for (argument in node.valueArguments) {
        processArgument(node, argument)
      }
      return super.visitCallExpression(node)
    }

    // A fresh TaintAnalyzer is created per argument, so nonMarkedElements reflects only that
    // argument's analysis when deciding on the fix.
    private fun processArgument(call: UCallExpression, argument: UExpression?) {
      if (argument == null) return
      val psiType = argument.getExpressionType()
      if (psiType == null || !psiType.equalsToText(CommonClassNames.JAVA_LANG_STRING)) return
      if (!isSql(call, argument)) return
      val analyzer = TaintAnalyzer(factory)
      // If the analysis is too deep, the argument is not reported as unsafe; at most a weak
      // warning appears, and only when warnIfComplex is on.
      val value = try {
        analyzer.analyzeExpression(argument, false, TaintValue.UNKNOWN)
      } catch (e : DeepTaintAnalyzerException) {
        if (warnIfComplex) {
          holder.registerUProblem(argument, PersistenceAnalysisBundle.message("jvm.inspections.sql.source.to.sink.flow.too.complex"), highlightType = ProblemHighlightType.WEAK_WARNING)
        }
        return
      } 
      // Only a proven UNTAINTED result is silent; UNKNOWN or any other value falls through to a
      // report.
      if (value == TaintValue.UNTAINTED) return
      // PropagateFix is offered only if some collected element has a non-null myNonMarked and the
      // argument has source PSI to anchor the fix.
      val fixes: Array<LocalQuickFix> = if (analyzer.nonMarkedElements.any{ it.myNonMarked != null} && argument.sourcePsi != null) {
        arrayOf(PropagateFix(argument.sourcePsi!!,factory,false))
      } else {
        LocalQuickFix.EMPTY_ARRAY
      }
      holder.registerUProblem(argument, PersistenceAnalysisBundle.message("jvm.inspections.sql.source.to.sink.flow.unsafe"), *fixes)
    }

    // Constructor calls have no methodName here, so the resolved UMethod's name is used; other
    // call kinds are never treated as SQL sinks.
    private fun isSql(call: UCallExpression, argument: UExpression): Boolean {
      val methodName = when (call.kind) {
        UastCallKind.METHOD_CALL -> call.methodName
        UastCallKind.CONSTRUCTOR_CALL -> call.resolveToUElementOfType<UMethod>()?.name
        else -> null
      } ?: return false
      // Lookup by name avoids pattern matching for calls with no registered sink, and an empty
      // entry returns false immediately.
      val elements = cache[methodName]
      if (elements.isEmpty()) return false
      val parameter = UastUtils.getParameterForArgument(call, argument) ?: return false
      for (pair in elements) {
        if (pair.second.accepts(parameter)) return true
        // The fallback below runs only for a Kotlin parameter checked against a pattern whose
        // language id equals "kotlin", ignoring case.
        if (parameter.language.id != "kotlin" || !pair.first.id.equals("kotlin",true)) {
          continue
        }
        // A parameter with source PSI was already tested directly above, so only compiled
        // parameters reach the overload search.
        if (parameter.toUElement()?.sourcePsi != null) continue
        //it seems only kotlin library code has such problems
        val resolvedMethod = call.resolve() ?: continue
        // For example, if the parameter is second in foo(String, String), then each UAST method
        // named foo with the same parameter types contributes its second parameter's source PSI,
        // which is tested against the same pattern.
        val parameterIndex = resolvedMethod.parameters.indexOf(parameter)
        if (parameterIndex == -1) continue
        val sourceParameters = resolvedMethod.parameters.map { it.type }
        val uClass = resolvedMethod.containingClass?.toUElement() as? UClass ?: continue
        // Overloads are matched by exact equality of parameter type lists, so a method with the
        // same name but different types is never used.
        val sourcePsis = uClass.methods.filter {it.name == methodName && it.uastParameters.map { p -> p.type } == sourceParameters }
          .map{it.uastParameters[parameterIndex].sourcePsi} 
        if (sourcePsis.any{pair.second.accepts(it)}) return true
      }
      return false
    }
  }
}
